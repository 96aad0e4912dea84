/*
 * Maps each acc_tax_filing_index row that matches the caller's conditions, such as pkid = 1, to a
 * TaxFilingIndexObject; no match gives an empty Vector.
 */
package com.vlee.ejb.accounting;

import com.vlee.util.QueryObject;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.TreeMap;
import java.util.Vector;

public class TaxFilingIndexNut {
	public static Collection getObjects(QueryObject query) {
		Vector result = new Vector();
		for (Object row : query.query("SELECT * FROM acc_tax_filing_index")) {
			TreeMap columns = (TreeMap) row;
			TaxFilingIndexObject obj = new TaxFilingIndexObject();
			obj.pkid = (Integer) columns.get("pkid");
			obj.name = (String) columns.get("name");
			obj.dateStart = (Timestamp) columns.get("date_start");
			obj.dateEnd = (Timestamp) columns.get("date_end");
			result.add(obj);
		}
		return result;
	}
}
