CREATE TABLE acc_pccenter_index (pkid SERIAL PRIMARY KEY, code TEXT UNIQUE);
CREATE TABLE acc_branch_index (pkid SERIAL PRIMARY KEY, code TEXT UNIQUE, acc_pccenterid INTEGER);
CREATE TABLE acc_tax_filing_index (pkid SERIAL PRIMARY KEY, pc_center INTEGER, name TEXT, date_start TIMESTAMP,
	date_end TIMESTAMP, status TEXT);
CREATE TABLE cust_credit_memo_index (pkid SERIAL PRIMARY KEY, branch INTEGER, invoice_id INTEGER, category TEXT,
	amount NUMERIC(16,2), tax_amount NUMERIC(16,2), doc_date TIMESTAMP, userid INTEGER, remarks TEXT);
CREATE TABLE acc_doclink (pkid SERIAL PRIMARY KEY, receipt_id INTEGER, invoice_id INTEGER, amount NUMERIC(16,2),
	doc_date TIMESTAMP);
