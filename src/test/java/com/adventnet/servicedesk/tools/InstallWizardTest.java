/*
 * Runs the tool in a child JVM in its non-interactive mode, with key=value arguments for a
 * PostgreSQL target, and checks the exit status, the output and the conf files of a fresh install
 * copy. Exit codes tell the outcomes apart. A database whose GLOBALCONFIG holds build 14300 gives
 * 0, with database_params.conf rewritten. A different build, a FIPS password refusal, a secondary
 * node or a declined bundled warning gives 1, and an unreachable server gives 2. The guard tests
 * snapshot conf files before the run and compare them after, so they show that a refusal writes
 * nothing. Databases come from the local PostgreSQL under unique names.
 */
package com.adventnet.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.postgresql.PGConnection;

import com.zoho.framework.utils.crypto.CryptoUtil;

/** The install-wizard mode and the guards before any change, each run as the start runs it. */
class InstallWizardTest {

	/**
	 * None of these arguments starts with -D, so TestInstall passes them all to the tool, with the
	 * password given in plain text.
	 */
	private static String[] wizard(String db, String port, String password) {
		return new String[] {"type=postgres", "host=localhost", "port=" + port, "user=" + TestInstall.USER, "password=" + password, "db=" + db, "--skipPgPwdMessage"};
	}

	/** An existing database of the given build. */
	static String databaseOfBuild(String build) throws Exception {
		// A new database owned by TestInstall.USER, the login the tool is given.
		String db = TestInstall.database(true);
		try (Connection conn = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + db, TestInstall.USER, TestInstall.PASSWORD); Statement stmt = conn.createStatement()) {
			// Only the one row the tests vary is stored: category BuildNumber, parameter
			// NEW_BUILD_NO, with the build as its value.
			stmt.execute("CREATE TABLE GLOBALCONFIG (CATEGORY VARCHAR(50), PARAMETER VARCHAR(50), PARAMVALUE VARCHAR(50))");
			try (PreparedStatement insert = conn.prepareStatement("INSERT INTO GLOBALCONFIG VALUES ('BuildNumber', 'NEW_BUILD_NO', ?)")) {
				insert.setString(1, build);
				insert.executeUpdate();
			}
		}
		return db;
	}

	/**
	 * Binding port 0 lets the system pick a free port. The socket closes on return, so nothing
	 * listens there when the tool tries it moments later.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void existingDatabaseOfTheInstalledBuildExits0WithTheParamsRewritten() throws Exception {
		Path home = TestInstall.copy();
		// An old URL is set first, so the check below proves the tool replaced it.
		TestInstall.set(home, "database_params.conf", "url", "jdbc:postgresql://oldhost:5433/olddb");
		String db = databaseOfBuild("14300");
		TestInstall.Result result = TestInstall.run(home, "", wizard(db, "5432", TestInstall.PASSWORD));
		assertEquals(0, result.exit, result.output);
		Properties params = TestInstall.props(home, "database_params.conf");
		assertEquals("jdbc:postgresql://localhost:5432/" + db, params.getProperty("url"));
		assertEquals(TestInstall.USER, params.getProperty("username"));
		// The password is stored encrypted and must decrypt to the one passed in.
		assertEquals(TestInstall.PASSWORD, CryptoUtil.decrypt(params.getProperty("password")));
	}

	@Test
	void buildMismatchExits1AndUnreachableServerExits2() throws Exception {
		// With build 99999 in GLOBALCONFIG the tool exits with 1.
		TestInstall.Result mismatch = TestInstall.run(TestInstall.copy(), "", wizard(databaseOfBuild("99999"), "5432", TestInstall.PASSWORD));
		assertEquals(1, mismatch.exit, mismatch.output);
		// A database name that was never created and a port with no listener, so the server cannot
		// be reached at all and the tool exits with 2.
		TestInstall.Result unreachable = TestInstall.run(TestInstall.copy(), "", wizard(TestInstall.database(false), String.valueOf(freePort()), TestInstall.PASSWORD));
		assertEquals(2, unreachable.exit, unreachable.output);
	}

	@Test
	void fipsRefusesAShortPostgresPasswordBeforeAnyFileChanges() throws Exception {
		Path home = TestInstall.copy();
		// Turns on FIPS mode in install.conf, under which the five-character password below is
		// refused.
		TestInstall.set(home, "install.conf", "fips.enabled", "true");
		// Snapshot taken before the run and compared after it, to show the refusal wrote nothing.
		String before = TestInstall.read(home, "database_params.conf");
		TestInstall.Result result = TestInstall.run(home, "", wizard(TestInstall.database(false), "5432", "short"));
		assertEquals(1, result.exit, result.output);
		assertTrue(result.output.contains("FIPS Error"), result.output);
		assertEquals(before, TestInstall.read(home, "database_params.conf"));
	}

	@Test
	void aSecondaryExits1AndARunningServerIsRefused() throws Exception {
		Path secondary = TestInstall.copy();
		// These two keys mark the install as a secondary node of a load-balanced setup.
		TestInstall.set(secondary, "loadbalancer.conf", "enabled", "true");
		TestInstall.set(secondary, "loadbalancer.conf", "primary", "false");
		TestInstall.Result result = TestInstall.run(secondary, "", wizard(TestInstall.database(false), "5432", TestInstall.PASSWORD));
		assertEquals(1, result.exit, result.output);
		assertTrue(result.output.contains("primary instance only"), result.output);

		Path running = TestInstall.copy();
		// Holding a socket on the configured web.port for the whole run makes the install look as
		// if it is already running.
		try (ServerSocket server = new ServerSocket(0)) {
			TestInstall.set(running, "install.conf", "web.port", String.valueOf(server.getLocalPort()));
			String before = TestInstall.read(running, "database_params.conf");
			result = TestInstall.run(running, "", wizard(TestInstall.database(false), "5432", TestInstall.PASSWORD));
			// Only the message and the unchanged params are checked here, not the exit status.
			assertTrue(result.output.contains("Server is running please shutdown and try again"), result.output);
			assertEquals(before, TestInstall.read(running, "database_params.conf"));
		}
	}

	@Test
	void bundledSetupWithTheDefaultPasswordReplacesIt() throws Exception {
		Path home = TestInstall.copy();
		// Turns every "false" attribute value in customer-config.xml into "true", not just one
		// setting.
		String bundled = TestInstall.read(home, "customer-config.xml").replace("\"false\"", "\"true\"");
		// Written to the same conf path that TestInstall.read uses.
		Files.writeString(home.resolve("conf/customer-config.xml"), bundled);
		String db = databaseOfBuild("14300");
		try {
			TestInstall.Result result = TestInstall.run(home, "", wizard(db, "5432", TestInstall.PASSWORD));
			assertEquals(0, result.exit, result.output);
			String url = "jdbc:postgresql://localhost:5432/" + db;
			// The old password no longer logs in, so the tool changed the database user's
			// password.
			assertThrows(SQLException.class, () -> DriverManager.getConnection(url, TestInstall.USER, TestInstall.PASSWORD).close());
			String rotated = CryptoUtil.decrypt(TestInstall.props(home, "database_params.conf").getProperty("password"));
			// The new password, decrypted from database_params.conf, does log in.
			DriverManager.getConnection(url, TestInstall.USER, rotated).close();
		} finally {
			// Always restores the user's password as superuser, since later tests log in as
			// TestInstall.USER with TestInstall.PASSWORD.
			try (Connection conn = TestInstall.admin("postgres")) {
				conn.unwrap(PGConnection.class).alterUserPassword(TestInstall.USER, TestInstall.PASSWORD.toCharArray(), null);
			}
		}
	}

	@Test
	void bundledWarningAnsweredNoExits1WithNoFileChanged() throws Exception {
		Path home = TestInstall.copy();
		String bundled = TestInstall.read(home, "customer-config.xml").replace("\"false\"", "\"true\"");
		Files.writeString(home.resolve("conf/customer-config.xml"), bundled);
		String before = TestInstall.read(home, "database_params.conf");
		// No database arguments are given; the single answer n to the bundled warning is the only
		// input.
		TestInstall.Result result = TestInstall.console(home, "n\n", "--console");
		assertEquals(1, result.exit, result.output);
		assertTrue(result.output.contains("cannot be retrieved"), result.output);
		assertEquals(before, TestInstall.read(home, "database_params.conf"));
		// The comparison is against the test's own rewritten customer-config.xml, not the shipped
		// one.
		assertEquals(bundled, TestInstall.read(home, "customer-config.xml"));
	}
}
