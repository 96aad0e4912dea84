/*
 * Runs SQL with optional WHERE conditions and trailing order text, and returns each result row as
 * a TreeMap from column label to value.
 */
package com.vlee.util;

import com.vlee.bean.application.AppConfigManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.TreeMap;
import java.util.Vector;

public class QueryObject {
	String[] conditions;
	String order = "";

	public QueryObject(String[] conditions) {
		this.conditions = conditions;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	/** The rows of sql with the conditions and order, each a TreeMap */
	public Collection query(String sql) {
		// Conditions are appended after sql, so sql must end where a WHERE can follow. Blank
		// conditions are skipped: {"a = 1", "", "b = 2"} adds " WHERE a = 1 AND b = 2".
		String where = " WHERE ";
		for (String cond : conditions) {
			if (!cond.trim().isEmpty()) {
				sql += where + cond;
				where = " AND ";
			}
		}
		Vector rows = new Vector();
		// Each call opens and closes its own connection from the configured URL and credentials;
		// any SQLException is rethrown unchecked.
		try (Connection con = DriverManager.getConnection(AppConfigManager.getProperty("DB-URL"),
				AppConfigManager.getProperty("DB-USER"), AppConfigManager.getProperty("DB-PASSWORD"));
				ResultSet rs = con.createStatement().executeQuery(sql + order)) {
			while (rs.next()) {
				TreeMap columns = new TreeMap();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					columns.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
				}
				rows.add(columns);
			}
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
		return rows;
	}
}
