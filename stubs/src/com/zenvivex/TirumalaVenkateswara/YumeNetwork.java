// Stand-in for the YuMe ad service (not rebuilt here): never ready, shows no ad.
package com.zenvivex.TirumalaVenkateswara;

@SuppressWarnings("serial")
final class YumeNetwork extends EmptyAdNetwork
{
}
