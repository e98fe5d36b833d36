// Stand-in for the AdBuddiz ad service (not rebuilt here): never ready, shows no ad.
package com.zenvivex.TirumalaVenkateswara;

@SuppressWarnings("serial")
final class AdBuddizNetwork extends EmptyAdNetwork
{
}
