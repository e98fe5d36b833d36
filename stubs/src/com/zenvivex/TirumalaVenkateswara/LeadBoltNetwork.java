// Stand-in for the LeadBolt ad service (not rebuilt here): never ready, shows no ad.
package com.zenvivex.TirumalaVenkateswara;

@SuppressWarnings("serial")
final class LeadBoltNetwork extends EmptyAdNetwork
{
}
