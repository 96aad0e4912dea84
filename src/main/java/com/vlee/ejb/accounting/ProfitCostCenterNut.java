/*
 * Resolves codes to pkids for profit centers and, through the package-level helper, for branches
 * too.
 */
package com.vlee.ejb.accounting;

import com.vlee.util.QueryObject;

import java.util.TreeMap;

public class ProfitCostCenterNut {
	public static ProfitCostCenter getObjectByCode(String code) {
		Integer pkid = getPkidByCode("acc_pccenter_index", code);
		if (pkid == null) {
			return null;
		}
		ProfitCostCenter pcc = new ProfitCostCenter();
		pcc.pkid = pkid;
		return pcc;
	}

	/** null where there is none */
	static Integer getPkidByCode(String table, String code) {
		// Quotes are doubled so the code stays inside its literal, and a null code becomes the
		// text null. Only the first row's pkid is returned.
		for (Object row : new QueryObject(new String[] { "code = '" + String.valueOf(code).replace("'", "''") + "'" })
				.query("SELECT pkid FROM " + table)) {
			return (Integer) ((TreeMap) row).get("pkid");
		}
		return null;
	}
}
