/*
 * Carries only the key of a profit center row, as ProfitCostCenterNut fills it.
 */
package com.vlee.ejb.accounting;

public class ProfitCostCenter {
	public Integer pkid;

	public Integer getPkid() {
		return pkid;
	}
}
