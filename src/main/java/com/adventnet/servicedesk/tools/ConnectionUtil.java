/*
 * Small JDBC helpers: two SQL Server catalog checks on an open connection, and opening a
 * connection to the configured database with details from ChangeDBServer.
 */
package com.adventnet.servicedesk.tools;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;

import com.adventnet.servicedesk.server.utils.SDDataManager;

/** Connection helpers for the tool's database checks. */
public class ConnectionUtil {

	/** True on Azure SQL Database, whose engine edition is 5. */
	public static boolean checkAzureSQL(Connection conn) throws Exception {
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT SERVERPROPERTY('EngineEdition')")) {
			return rs.next() && rs.getInt(1) == 5;
		}
	}

	/** True when the database's compatibility level is 130 (SQL Server 2016) or above. */
	public static boolean checkMssqlCompatibilityLevel(Connection conn, String dbName) throws Exception {
		try (PreparedStatement stmt = conn.prepareStatement("SELECT compatibility_level FROM sys.databases WHERE name = ?")) {
			stmt.setString(1, dbName);
			try (ResultSet rs = stmt.executeQuery()) {
				// A database name with no row in sys.databases also gives false; e.g. level 120
				// fails, while 130 or 150 passes.
				return rs.next() && rs.getInt(1) >= 130;
			}
		}
	}

	public static String getActiveDBServer() throws Exception {
		return ChangeDBServer.getActiveDBName();
	}

	/** Opens the live database_params.conf's database. */
	public static Connection getConnection(String dbServer) throws Exception {
		Properties dbProps = new Properties();
		try (FileInputStream in = new FileInputStream(SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "database_params.conf")) {
			dbProps.load(in);
		}
		// The driver class always comes from the live database_params.conf, whatever dbServer
		// names; a missing drivername makes forName throw.
		Class.forName(dbProps.getProperty("drivername"));
		// Details are read with isSelectAction false; their url, USER and PASSWORD keys become the
		// DriverManager arguments.
		HashMap details = ChangeDBServer.getDBDetails(dbServer, false);
		return DriverManager.getConnection((String) details.get("url"), (String) details.get("USER"), (String) details.get("PASSWORD"));
	}
}
