/*
 * Carries only the key of a branch row, as BranchNut fills it.
 */
package com.vlee.ejb.accounting;

public class Branch {
	public Integer pkid;

	public Integer getPkid() {
		return pkid;
	}
}
