// Stand-in for the InMobi ad service (not rebuilt here): never ready, shows no ad.
package com.zenvivex.TirumalaVenkateswara;

@SuppressWarnings("serial")
final class InMobiNetwork extends EmptyAdNetwork
{
}
