// Stand-in for the Tapit ad service (not rebuilt here): never ready, shows no ad.
package com.zenvivex.TirumalaVenkateswara;

@SuppressWarnings("serial")
final class TapitNetwork extends EmptyAdNetwork
{
}
