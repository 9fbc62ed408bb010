/*
 * Integration tests that call ChangeDBServer directly against a real PostgreSQL server and the
 * test install's files. They cover swapping the live params and customer configuration between
 * types, copying params to load-balancer secondaries, the reachability messages, and SQL Server
 * failures reported as text rather than as exceptions.
 */
package com.adventnet.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ChangeDBServer's public calls, in this JVM, on the install of TestInstall.HOME. */
class ChangeDBServerTest {
	private static final Path HOME = TestInstall.HOME;

	@BeforeEach
	void reset() throws Exception {
		TestInstall.reset();
	}

	@Test
	void switchingTheTypeMakesItsParamsAndConfigurationLiveAndSavesTheOther() throws Exception {
		// Kept to prove that switching back to PostgreSQL restores the configuration file exactly.
		String pgsqlConfig = TestInstall.read(HOME, "customer-config.xml");
		new ChangeDBServer().updateDBConfigFile("mssql", "localhost", "1433", "sa", "pass", "sdx", false);
		assertEquals("mssql", ChangeDBServer.getActiveDBName());
		// SQL Server's url carries the name as databaseName=sdx;, and its configuration gains
		// masterkey.password, while the PostgreSQL params move to database_params.conf_pgsql.
		assertTrue(TestInstall.props(HOME, "database_params.conf").getProperty("url").contains("databaseName=sdx;"));
		assertTrue(TestInstall.read(HOME, "customer-config.xml").contains("masterkey.password"));
		assertEquals("jdbc:postgresql://localhost:5432/servicedesk", TestInstall.props(HOME, "database_params.conf_pgsql").getProperty("url"));

		new ChangeDBServer().updateDBConfigFile("postgres", "localhost", "5432", TestInstall.USER, TestInstall.PASSWORD, "sdy", false);
		assertEquals("postgres", ChangeDBServer.getActiveDBName());
		assertEquals("jdbc:postgresql://localhost:5432/sdy", TestInstall.props(HOME, "database_params.conf").getProperty("url"));
		// Switching back restores PostgreSQL's configuration and saves the SQL Server params to
		// database_params.conf_mssql.
		assertEquals(pgsqlConfig, TestInstall.read(HOME, "customer-config.xml"));
		assertTrue(TestInstall.props(HOME, "database_params.conf_mssql").getProperty("url").contains("databaseName=sdx;"));

		// only the database name is replaced, not the same text inside the new host name
		new ChangeDBServer().updateDBConfigFile("postgres", "sdy-db", "5432", TestInstall.USER, TestInstall.PASSWORD, "sdz", false);
		assertEquals("jdbc:postgresql://sdy-db:5432/sdz", TestInstall.props(HOME, "database_params.conf").getProperty("url"));
	}

	@Test
	void loadBalancerCopiesTheParamsToActiveSecondariesOnly() throws Exception {
		// The database made here holds the tables updateDBConfigInLB reads: status names, and app
		// servers with their ids encrypted through pgcrypto.
		String db = TestInstall.database(true);
		try (Connection conn = TestInstall.admin(db); Statement stmt = conn.createStatement()) {
			stmt.execute("CREATE EXTENSION pgcrypto");
			stmt.execute("CREATE TABLE LoadbalancerStatusDefinition (ID INT, NAME VARCHAR(50))");
			stmt.execute("INSERT INTO LoadbalancerStatusDefinition VALUES (1, 'ACTIVE'), (2, 'DELETED')");
			stmt.execute("CREATE TABLE LoadbalancerAppServerDetails (NAME VARCHAR(50), APPSERVER_ID BYTEA, ISPRIMARY VARCHAR(5), STATUSID INT)");
			stmt.execute("GRANT SELECT ON ALL TABLES IN SCHEMA public TO " + TestInstall.USER);
			try (PreparedStatement insert = conn.prepareStatement("INSERT INTO LoadbalancerAppServerDetails VALUES (?, pgp_sym_encrypt(?, '<SCHAR_ENCRYPTION_KEY>', 'cipher-algo=aes256'), ?, ?)")) {
				// Three rows: an active secondary, a deleted secondary and the active primary;
				// only the first should receive files.
				for (Object[] row : new Object[][] {{"active", "id-1", "false", 1}, {"deleted", "id-2", "false", 2}, {"primary", "id-3", "true", 1}}) {
					for (int i = 0; i < row.length; i++) {
						insert.setObject(i + 1, row[i]);
					}
					insert.executeUpdate();
				}
			}
		}
		Path active = Files.createTempDirectory("active"), deleted = Files.createTempDirectory("deleted");
		// The live params point at the new database, and the load balancer is enabled with homes
		// set only for the two secondaries; the primary has none.
		TestInstall.set(HOME, "database_params.conf", "url", "jdbc:postgresql://localhost:5432/" + db);
		TestInstall.set(HOME, "loadbalancer.conf", "enabled", "true");
		TestInstall.set(HOME, "loadbalancer.conf", "appserver.active.home", active.toString());
		TestInstall.set(HOME, "loadbalancer.conf", "appserver.deleted.home", deleted.toString());

		new ChangeDBServer().updateDBConfigInLB();
		assertEquals(TestInstall.read(HOME, "database_params.conf"), TestInstall.read(active, "database_params.conf"));
		// The deleted server's home gets no conf folder, so nothing was copied there.
		assertFalse(Files.exists(deleted.resolve("conf")));
	}

	@Test
	void reachabilityGivesYesOrTheReason() throws Exception {
		assertEquals("yes", ChangeDBServer.isDBServerRunning("postgres", "localhost", "5432", "postgres", TestInstall.USER, TestInstall.PASSWORD, false));
		assertTrue(ChangeDBServer.isDBServerRunning("postgres", "localhost", "1", "postgres", TestInstall.USER, TestInstall.PASSWORD, false).contains("Please check the PostgreSQL server is running or not"));
		// Port 1 has nothing listening, so SQL Server's answer starts with the refusal text; the
		// database name may be null here.
		assertTrue(ChangeDBServer.isDBServerRunning("mssql", "localhost", "1", null, "sa", "pass", false).startsWith("Connection refused"));
		// The .invalid top-level domain never resolves, so the unknown-host path is taken.
		assertTrue(ChangeDBServer.isDBServerRunning("mssql", "no-such-host.invalid", "1433", null, "sa", "pass", false).startsWith("Unknown Host no-such-host.invalid"));
		assertTrue(ChangeDBServer.isDBServerRunning("postgres", "localhost", "5432", "postgres", TestInstall.USER, "wrong", false).contains("password authentication failed"));
	}

	@Test
	void sqlServerRefusalsComeBackAsMessages() throws Exception {
		System.setProperty("mssql.standin.dir", Files.createTempDirectory("mssql-standin").toString());
		// With compatibility 120, createDB must answer with a message naming the 130 threshold
		// rather than throw.
		System.setProperty("mssql.standin.compatibility", "120");
		try {
			String message = ChangeDBServer.createDB("mssql", "localhost", "1433", "sa", "Standin#2026", "sdold", null, false);
			assertTrue(message.contains("compatibility level is less than 130"), message);
		} finally {
			// Only the compatibility setting is cleared; the directory property stays set for the
			// second call.
			System.clearProperty("mssql.standin.compatibility");
		}
		// the server refuses an empty master key password: the adapter's failure code is named
		String message = ChangeDBServer.createDB("mssql", "localhost", "1433", "sa", "Standin#2026", "sdnokey", "", false);
		assertTrue(message.contains("Database server not configured. CREATE_MASTER_KEY_FAILED"), message);
	}
}
