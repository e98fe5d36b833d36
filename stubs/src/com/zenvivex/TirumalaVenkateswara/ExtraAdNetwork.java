// Stand-in for one more outside ad service (not rebuilt here): never ready, shows no ad.
package com.zenvivex.TirumalaVenkateswara;

@SuppressWarnings("serial")
final class ExtraAdNetwork extends EmptyAdNetwork
{
}
