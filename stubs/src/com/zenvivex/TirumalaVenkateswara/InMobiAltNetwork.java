// Stand-in for the InMobi ad service, the second InMobi network (not rebuilt here): never ready, shows no ad.
package com.zenvivex.TirumalaVenkateswara;

@SuppressWarnings("serial")
final class InMobiAltNetwork extends EmptyAdNetwork
{
}
