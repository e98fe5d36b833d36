// Stand-in for the Nexage ad service (not rebuilt here): never ready, shows no ad.
package com.zenvivex.TirumalaVenkateswara;

@SuppressWarnings("serial")
final class NexageNetwork extends EmptyAdNetwork
{
}
