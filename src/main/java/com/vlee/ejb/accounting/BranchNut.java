/*
 * Resolves a branch code to a Branch holding its pkid, or to null when no row matches.
 */
package com.vlee.ejb.accounting;

public class BranchNut {
	public static Branch getObjectByCode(String code) {
		Integer pkid = ProfitCostCenterNut.getPkidByCode("acc_branch_index", code);
		if (pkid == null) {
			return null;
		}
		Branch branch = new Branch();
		branch.pkid = pkid;
		return branch;
	}
}
