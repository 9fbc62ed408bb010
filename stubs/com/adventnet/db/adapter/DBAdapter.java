// Stand-in for the persistence framework's database adapter, which no registry serves: it holds
// the connection that PersistenceInitializer opened.
package com.adventnet.db.adapter;

import java.sql.Connection;

public class DBAdapter {
	private final Connection connection;

	public DBAdapter(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}
}
