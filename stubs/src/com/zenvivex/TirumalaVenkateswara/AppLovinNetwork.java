// Stand-in for the AppLovin ad service (not rebuilt here): never ready, shows no ad.
package com.zenvivex.TirumalaVenkateswara;

@SuppressWarnings("serial")
final class AppLovinNetwork extends EmptyAdNetwork
{
}
