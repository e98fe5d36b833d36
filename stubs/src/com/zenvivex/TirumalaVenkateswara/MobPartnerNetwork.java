// Stand-in for the MobPartner ad service (not rebuilt here): never ready, shows no ad.
package com.zenvivex.TirumalaVenkateswara;

@SuppressWarnings("serial")
final class MobPartnerNetwork extends EmptyAdNetwork
{
}
