// Stand-in for the persistence framework's relational API, which no registry serves: it hands
// out the adapter of the database that PersistenceInitializer opened.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;

public class RelationalAPI {
	private static final RelationalAPI INSTANCE = new RelationalAPI();
	private DBAdapter dbAdapter;

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	public DBAdapter getDBAdapter() {
		return dbAdapter;
	}

	public void setDBAdapter(DBAdapter dbAdapter) {
		this.dbAdapter = dbAdapter;
	}
}
