// Stand-in for the Smaato ad service (not rebuilt here): never ready, shows no ad.
package com.zenvivex.TirumalaVenkateswara;

@SuppressWarnings("serial")
final class SmaatoNetwork extends EmptyAdNetwork
{
}
