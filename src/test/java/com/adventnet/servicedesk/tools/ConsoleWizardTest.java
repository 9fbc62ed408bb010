/*
 * Runs the tool's console wizard through TestInstall.console, in a child JVM on a pseudo-terminal,
 * typing the answers to its prompts one line at a time. It then checks the messages the wizard
 * prints, the conf files it rewrites in a fresh install copy, and the SQL Server database it
 * leaves behind. Answer 1 at the first prompt targets the local PostgreSQL, and answer 2 targets
 * SQL Server through the SQLServerDriver on the class path. That driver keeps its databases in one
 * folder, made once by the @BeforeAll step and shared by this JVM and every child run, so a
 * database made by one test stays visible to the others.
 */
package com.adventnet.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zoho.framework.utils.crypto.CryptoUtil;

/** The console wizard, on a terminal as a user runs it: PostgreSQL, and SQL Server on its stand-in. */
class ConsoleWizardTest {
	/**
	 * These must match a login the SQLServerDriver accepts. No mssql.standin.logins is set, so its
	 * default list applies, and any mismatch fails each connect with error 18456.
	 */
	private static final String SA = "sa", SA_PASSWORD = "Standin#2026";
	private static Path standin;

	@BeforeAll
	static void standin() throws Exception {
		// A new empty folder for each test-class run, so names such as sdold do not exist yet; a
		// second CREATE DATABASE of the same name would fail with error 1801.
		standin = Files.createTempDirectory("mssql-standin");
		// The driver reads this at each connect in this JVM, and child JVMs get the same folder
		// through the -D argument that mssql adds.
		System.setProperty("mssql.standin.dir", standin.toString());
		// Loading the class runs its static block, which registers it with DriverManager before
		// the tests connect directly.
		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
	}

	/**
	 * Builds the answer script: 2 picks SQL Server, followed by host, port, login, password,
	 * database name and master key. Each answer ends in a newline so TestInstall types one per
	 * line, which means mssql(home, "sdnew", key) sends seven lines.
	 */
	private static TestInstall.Result mssql(Path home, String db, String masterKey, String... jvmArgs) throws Exception {
		String[] args = new String[jvmArgs.length + 2];
		args[0] = "--console";
		args[1] = "-Dmssql.standin.dir=" + standin;
		// Extra -D arguments follow the two fixed ones, and TestInstall.start moves every -D
		// argument onto the child's JVM command line while --console goes to the tool.
		System.arraycopy(jvmArgs, 0, args, 2, jvmArgs.length);
		return TestInstall.console(home, "2\nlocalhost\n1433\n" + SA + "\n" + SA_PASSWORD + "\n" + db + "\n" + masterKey + "\n", args);
	}

	@Test
	void option1SetsUpPostgresAndReportsAServerNotAvailable() throws Exception {
		Path home = TestInstall.copy();
		// Build 14300 is the value with which the install-wizard test ends in exit 0, where 99999
		// ends in exit 1.
		String db = InstallWizardTest.databaseOfBuild("14300");
		TestInstall.Result result = TestInstall.console(home, "1\nlocalhost\n5432\n" + TestInstall.USER + "\n" + TestInstall.PASSWORD + "\n" + db + "\n", "--console");
		assertTrue(result.output.contains("Database created") && result.output.contains("PostgreSQL Sever configuration added successfully."), result.output);
		// The URL is assembled from the typed host, port and database name.
		assertEquals("jdbc:postgresql://localhost:5432/" + db, TestInstall.props(home, "database_params.conf").getProperty("url"));

		// The same answers on a fresh copy but with port 1, where the local PostgreSQL does not
		// listen, so the wizard reports the server as not available.
		result = TestInstall.console(TestInstall.copy(), "1\nlocalhost\n1\n" + TestInstall.USER + "\n" + TestInstall.PASSWORD + "\n" + db + "\n", "--console");
		assertTrue(result.output.contains("DB Server status : [ Not Available ]"), result.output);
	}

	@Test
	void option2CreatesAndPreparesTheDatabaseThenMakesSqlServerLive() throws Exception {
		Path home = TestInstall.copy();
		TestInstall.Result result = mssql(home, "sdnew", "Master#Key1");
		assertTrue(result.output.contains("Database created  and prepared."), result.output);
		Properties params = TestInstall.props(home, "database_params.conf");
		// The trailing semicolon shows that further connection properties follow the database
		// name.
		assertTrue(params.getProperty("url").startsWith("jdbc:sqlserver://localhost:1433;databaseName=sdnew;"), params.getProperty("url"));
		// The earlier PostgreSQL parameters are kept aside in database_params.conf_pgsql.
		assertTrue(TestInstall.read(home, "database_params.conf_pgsql").contains("postgresql"));
		String config = TestInstall.read(home, "customer-config.xml");
		// Takes the value attribute of the masterkey.password configuration, and (?s) lets .*
		// cross line breaks. If the attribute is missing, replaceAll returns the whole file, which
		// cannot decrypt to the typed key.
		String saved = config.replaceAll("(?s).*name=\"masterkey.password\" value=\"([^\"]*)\".*", "$1");
		// The key is stored encrypted and must decrypt to exactly what was typed.
		assertEquals("Master#Key1", CryptoUtil.decrypt(saved));
		// A row in sys.certificates shows the wizard got past the master key, because the driver
		// refuses CREATE CERTIFICATE with error 15581 while the database has no master key.
		try (Connection conn = DriverManager.getConnection("jdbc:sqlserver://localhost:1433;databaseName=sdnew", SA, SA_PASSWORD);
				Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT name FROM sys.certificates")) {
			assertTrue(rs.next());
		}
	}

	@Test
	void aWrongMasterKeyIsReportedAndNoFileIsWritten() throws Exception {
		// Made directly, so the database already exists before the wizard runs.
		try (Connection conn = DriverManager.getConnection("jdbc:sqlserver://localhost:1433", SA, SA_PASSWORD); Statement stmt = conn.createStatement()) {
			stmt.execute("CREATE DATABASE sdold");
		}
		try (Connection conn = DriverManager.getConnection("jdbc:sqlserver://localhost:1433;databaseName=sdold", SA, SA_PASSWORD); Statement stmt = conn.createStatement()) {
			// This master key is under a different password from the one typed to the wizard, so
			// the typed key cannot open it.
			stmt.execute("CREATE MASTER KEY ENCRYPTION BY PASSWORD = 'Another#Key1'");
		}
		Path home = TestInstall.copy();
		// One snapshot of both files the wizard writes; the equality below shows it changed
		// neither.
		String before = TestInstall.read(home, "database_params.conf") + TestInstall.read(home, "customer-config.xml");
		TestInstall.Result result = mssql(home, "sdold", "Master#Key1");
		assertTrue(result.output.contains("The entered Master Key password is invalid to access the database."), result.output);
		assertEquals(before, TestInstall.read(home, "database_params.conf") + TestInstall.read(home, "customer-config.xml"));
	}

	@Test
	void aServerBefore2016IsRefused() throws Exception {
		Path home = TestInstall.copy();
		// Passed to the child JVM, this makes the driver's
		// DatabaseMetaData.getDatabaseMajorVersion report 12.
		TestInstall.Result result = mssql(home, "sdold2014", "Master#Key1", "-Dmssql.standin.version=12");
		assertTrue(result.output.contains("Microsoft SQL Server versions prior to 2016 is not supported."), result.output);
		// No sqlserver URL was written, so the refusal came before database_params.conf changed.
		assertFalse(TestInstall.read(home, "database_params.conf").contains("sqlserver"));
	}
}
