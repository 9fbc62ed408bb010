// Stand-in for a SQL Server and its JDBC driver, since none can be had here. It runs in-process,
// keeps storage in H2 (one file database per SQL Server database) and emulates only what H2
// lacks: connecting and logging in, the server catalog, CREATE DATABASE, the database master key,
// certificates and symmetric keys, SERVERPROPERTY and the server version. Every other statement
// goes to H2 unchanged, so what H2 does not know fails.
//
// Settings (system properties, read at each connect):
//   mssql.standin.dir            state folder shared by JVM runs (default ${java.io.tmpdir}/mssql-standin)
//   mssql.standin.port           port the server listens on (default 1433)
//   mssql.standin.logins         comma-separated user:password list (default sa:Standin#2026)
//   mssql.standin.version        major version of the server (default 15)
//   mssql.standin.edition        SERVERPROPERTY('EngineEdition'), 5 is Azure (default 3)
//   mssql.standin.compatibility  compatibility level of new databases (default 150)
package com.microsoft.sqlserver.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.*;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.*;
import java.util.*;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import org.h2.tools.SimpleResultSet;

public class SQLServerDriver implements Driver {
	private static final String PREFIX = "jdbc:sqlserver://";
	private static final String CATALOG = "databases.properties";
	private static final String MASTER_KEY = "##MS_DatabaseMasterKey##";
	private static final String NO_MASTER_KEY = "Please create a master key in the database or open the master key in the session before performing this operation.";

	// Statements done here; names may be [bracketed], literals double their quotes.
	private static final String NAME = "(\\[[^\\]]+\\]|[A-Za-z_#@][\\w#@$]*)";
	private static final String LIT = "N?'((?:[^']|'')*)'";
	private static final String END = "\\s*;?\\s*$";
	private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
	private static final Pattern CREATE_DATABASE = Pattern.compile("^\\s*CREATE\\s+DATABASE\\s+" + NAME + END, FLAGS);
	private static final Pattern CREATE_MASTER_KEY = Pattern.compile("^\\s*CREATE\\s+MASTER\\s+KEY\\s+ENCRYPTION\\s+BY\\s+PASSWORD\\s*=\\s*" + LIT + END, FLAGS);
	private static final Pattern OPEN_MASTER_KEY = Pattern.compile("^\\s*OPEN\\s+MASTER\\s+KEY\\s+DECRYPTION\\s+BY\\s+PASSWORD\\s*=\\s*" + LIT + END, FLAGS);
	private static final Pattern ALTER_MASTER_KEY = Pattern.compile("^\\s*ALTER\\s+MASTER\\s+KEY\\s+ADD\\s+ENCRYPTION\\s+BY\\s+SERVICE\\s+MASTER\\s+KEY" + END, FLAGS);
	private static final Pattern CREATE_CERTIFICATE = Pattern.compile("^\\s*CREATE\\s+CERTIFICATE\\s+" + NAME + "\\s+WITH\\s+SUBJECT\\s*=\\s*" + LIT + END, FLAGS);
	private static final Pattern CREATE_SYMMETRIC_KEY = Pattern.compile("^\\s*CREATE\\s+SYMMETRIC\\s+KEY\\s+" + NAME
			+ "\\s+WITH\\s+ALGORITHM\\s*=\\s*AES_256\\s+ENCRYPTION\\s+BY\\s+CERTIFICATE\\s+" + NAME + END, FLAGS);

	// Objects made in every database: SYS catalog tables, the hidden master key table, functions.
	// Names compare ignoring case, as under SQL Server's default collation.
	private static final String[] SETUP = {
		"CREATE SCHEMA IF NOT EXISTS SYS",
		"CREATE SCHEMA IF NOT EXISTS STANDIN",
		"CREATE TABLE IF NOT EXISTS SYS.SYMMETRIC_KEYS(NAME VARCHAR_IGNORECASE(128) PRIMARY KEY)",
		"CREATE TABLE IF NOT EXISTS SYS.CERTIFICATES(NAME VARCHAR_IGNORECASE(128) PRIMARY KEY)",
		"CREATE TABLE IF NOT EXISTS STANDIN.MASTER_KEY(ID INT PRIMARY KEY, SALT VARBINARY(16), HASH VARBINARY(32))",
		"CREATE ALIAS IF NOT EXISTS PUBLIC.SERVERPROPERTY FOR \"com.microsoft.sqlserver.jdbc.SQLServerDriver.serverProperty\"",
		"CREATE ALIAS IF NOT EXISTS STANDIN.DATABASES FOR \"com.microsoft.sqlserver.jdbc.SQLServerDriver.databases\"",
		"CREATE VIEW IF NOT EXISTS SYS.DATABASES AS SELECT CAST(NAME AS VARCHAR_IGNORECASE(128)) NAME, COMPATIBILITY_LEVEL FROM STANDIN.DATABASES()"
	};

	static {
		try {
			DriverManager.registerDriver(new SQLServerDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
	}

	/**
	 * The SQL Server JDBC driver opens a TCP connection to a server, whereas this only resolves
	 * the host, compares the port with mssql.standin.port and opens an H2 file database in this
	 * JVM.
	 */
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		// host[:port][;key=value]... with case-insensitive keys
		String[] parts = url.substring(PREFIX.length()).split(";");
		Map<String, String> opts = new HashMap<>();
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq > 0) {
				opts.put(parts[i].substring(0, eq).trim().toLowerCase(Locale.ROOT), parts[i].substring(eq + 1).trim());
			}
		}
		if (info != null) {
			for (String key : info.stringPropertyNames()) {
				opts.put(key.toLowerCase(Locale.ROOT), info.getProperty(key));
			}
		}
		String host = parts[0].trim(), portText = "1433";
		int colon = host.lastIndexOf(':');
		if (colon >= 0) {
			portText = host.substring(colon + 1);
			host = host.substring(0, colon);
		}
		int port = portText.trim().matches("\\d{1,5}") ? Integer.parseInt(portText.trim()) : -1;
		if (port < 0 || port > 65535) {
			throw new SQLException("The port number " + portText + " is not valid.", "08S01");
		}
		String failed = "The TCP/IP connection to the host " + host + ", port " + port + " has failed. Error: \"";
		try {
			InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			throw new SQLException(failed + e + ". Verify the connection properties.\"", "08S01", e);
		}
		if (port != intSetting("mssql.standin.port", 1433)) {
			throw new SQLException(failed + "Connection refused. Verify the connection properties. Make sure that an instance of SQL Server is running on the host and accepting TCP/IP connections at the port.\"", "08S01");
		}
		// login
		String user = opts.get("user");
		// integratedSecurity=true skips the login check altogether here, whereas the SQL Server
		// driver would authenticate with the operating system's credentials.
		if (!"true".equalsIgnoreCase(opts.get("integratedsecurity")) && !loginOk(user, opts.get("password"))) {
			throw new SQLException("Login failed for user '" + (user == null ? "" : user) + "'.", "28000", 18456);
		}
		String db = opts.getOrDefault("databasename", "").trim().toLowerCase(Locale.ROOT);
		if (db.isEmpty()) {
			db = "master";
		}
		Path dir = stateDir();
		if (!catalog(dir).containsKey(db)) {
			throw new SQLException("Cannot open database \"" + db + "\" requested by the login. The login failed.", "S0001", 4060);
		}
		return wrap(open(dir, db));
	}

	private static boolean loginOk(String user, String password) {
		for (String login : System.getProperty("mssql.standin.logins", "sa:Standin#2026").split(",")) {
			int colon = login.indexOf(':');
			if (colon > 0 && login.substring(0, colon).trim().equalsIgnoreCase(user) && login.substring(colon + 1).equals(password)) {
				return true;
			}
		}
		return false;
	}

	private static int intSetting(String name, int def) throws SQLException {
		String value = System.getProperty(name);
		try {
			return value == null ? def : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new SQLException("Setting " + name + " is not a number: " + value, "08001");
		}
	}

	private static Path stateDir() throws SQLException {
		Path dir = Paths.get(System.getProperty("mssql.standin.dir", Paths.get(System.getProperty("java.io.tmpdir"), "mssql-standin").toString())).toAbsolutePath();
		try {
			Files.createDirectories(dir);
		} catch (IOException e) {
			throw new SQLException("Cannot create state folder " + dir + ": " + e, "08001", e);
		}
		return dir;
	}

	// The server catalog: database name (lower-case) = compatibility level, master always there.
	private static synchronized Properties catalog(Path dir) throws SQLException {
		Properties cat = new Properties();
		Path file = dir.resolve(CATALOG);
		try {
			if (Files.exists(file)) {
				try (InputStream in = Files.newInputStream(file)) {
					cat.load(in);
				}
			}
			if (!cat.containsKey("master")) {
				cat.setProperty("master", String.valueOf(intSetting("mssql.standin.compatibility", 150)));
				saveCatalog(dir, cat);
			}
		} catch (IOException e) {
			throw new SQLException("Cannot read " + file + ": " + e, "S0001", e);
		}
		return cat;
	}

	private static synchronized void saveCatalog(Path dir, Properties cat) throws IOException {
		Path tmp = dir.resolve(CATALOG + ".tmp");
		try (OutputStream out = Files.newOutputStream(tmp)) {
			cat.store(out, "SQL Server stand-in databases: name=compatibility level");
		}
		Files.move(tmp, dir.resolve(CATALOG), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private static Connection open(Path dir, String db) throws SQLException {
		Connection h2 = DriverManager.getConnection("jdbc:h2:file:" + dir.resolve(db) + ";MODE=MSSQLServer", "sa", "");
		try (Statement st = h2.createStatement()) {
			for (String sql : SETUP) {
				st.execute(sql);
			}
		} catch (SQLException e) {
			h2.close();
			throw e;
		}
		return h2;
	}

	// H2 function behind sys.databases: every database of the folder holding the calling database.
	public static ResultSet databases(Connection conn) throws SQLException {
		// sys.databases here has only NAME and COMPATIBILITY_LEVEL, far fewer columns than SQL
		// Server's view.
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("NAME", Types.VARCHAR, 128, 0);
		rs.addColumn("COMPATIBILITY_LEVEL", Types.INTEGER, 10, 0);
		if (conn.getMetaData().getURL().startsWith("jdbc:columnlist:")) {
			return rs;
		}
		try (Statement st = conn.createStatement(); ResultSet path = st.executeQuery("SELECT DATABASE_PATH()")) {
			path.next();
			Properties cat = catalog(Paths.get(path.getString(1)).getParent());
			for (String name : new TreeSet<>(cat.stringPropertyNames())) {
				rs.addRow(name, Integer.valueOf(cat.getProperty(name).trim()));
			}
		}
		return rs;
	}

	// H2 function behind SERVERPROPERTY(name); names it does not know give NULL as on SQL Server.
	public static Integer serverProperty(String name) throws SQLException {
		// Only EngineEdition has a value here; names SQL Server does answer, such as
		// ProductVersion, give NULL.
		return "EngineEdition".equalsIgnoreCase(name) ? Integer.valueOf(intSetting("mssql.standin.edition", 3)) : null;
	}

	private static Connection wrap(Connection h2) throws SQLException {
		int version = intSetting("mssql.standin.version", 15);
		Connection[] self = new Connection[1];
		// Only statements from createStatement are intercepted. prepareStatement and prepareCall
		// return plain H2 statements, so the SQL Server statements emulated here fail when
		// prepared, unlike on SQL Server.
		self[0] = (Connection) proxy(Connection.class, (m, args) -> {
			Object result = m.invoke(h2, args);
			if (result instanceof Statement && m.getName().equals("createStatement")) {
				Statement st = (Statement) result;
				return proxy(Statement.class, (sm, sargs) -> {
					if (sm.getName().equals("getConnection")) {
						return self[0];
					}
					if (sargs != null && sargs.length > 0 && sargs[0] instanceof String
							&& sm.getName().matches("execute|executeUpdate|executeQuery")
							&& emulate(h2, (String) sargs[0])) {
						if (sm.getName().equals("executeQuery")) {
							throw new SQLException("The statement did not return a result set.", "S0001");
						}
						return sm.getName().equals("execute") ? Boolean.FALSE : Integer.valueOf(0);
					}
					return sm.invoke(st, sargs);
				});
			}
			if (result instanceof DatabaseMetaData) {
				DatabaseMetaData md = (DatabaseMetaData) result;
				return proxy(DatabaseMetaData.class, (dm, dargs) -> {
					switch (dm.getName()) {
						case "getDatabaseMajorVersion": return version;
						case "getDatabaseProductName": return "Microsoft SQL Server";
						case "getConnection": return self[0];
						default: return dm.invoke(md, dargs);
					}
				});
			}
			return result;
		});
		return self[0];
	}

	private interface Call {
		Object call(Method m, Object[] args) throws Throwable;
	}

	// Proxy whose methods run call (equals and hashCode are its own), with reflection wrappers
	// taken off the exceptions.
	private static Object proxy(Class<?> type, Call call) {
		InvocationHandler h = (p, m, args) -> {
			if (m.getName().equals("equals") && m.getParameterCount() == 1) {
				return p == args[0];
			}
			if (m.getName().equals("hashCode") && m.getParameterCount() == 0) {
				return System.identityHashCode(p);
			}
			try {
				return call.call(m, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		};
		return Proxy.newProxyInstance(SQLServerDriver.class.getClassLoader(), new Class<?>[] { type }, h);
	}

	// Does the statement if it is one H2 lacks; false means H2 should run it.
	private static boolean emulate(Connection h2, String sql) throws SQLException {
		Matcher m;
		// CREATE DATABASE is accepted only in its bare form. With options such as ON or COLLATE it
		// goes to H2 and fails, where SQL Server accepts them.
		if ((m = CREATE_DATABASE.matcher(sql)).matches()) {
			createDatabase(name(m.group(1)));
		} else if ((m = CREATE_MASTER_KEY.matcher(sql)).matches()) {
			if (masterKey(h2) != null) {
				throw error(15578, "There is already a master key in the database. Please drop it before performing this statement.");
			}
			// Only an empty password is refused here, whereas SQL Server also checks the password
			// against the operating system's policy.
			if (literal(m.group(1)).isEmpty()) {
				throw error(15118, "Password validation failed. The password does not meet the operating system policy requirements because it is too short.");
			}
			byte[] salt = new byte[16];
			new SecureRandom().nextBytes(salt);
			// Only a salted hash is kept and nothing is encrypted; certificates and symmetric keys
			// below are just stored names, with no key material behind them.
			sql(h2, "INSERT INTO STANDIN.MASTER_KEY(ID, SALT, HASH) VALUES (1, ?, ?)", salt, hash(literal(m.group(1)), salt));
			sql(h2, "INSERT INTO SYS.SYMMETRIC_KEYS(NAME) VALUES (?)", MASTER_KEY);
		} else if ((m = OPEN_MASTER_KEY.matcher(sql)).matches()) {
			byte[][] key = masterKey(h2);
			if (key == null) {
				throw error(15581, NO_MASTER_KEY);
			}
			if (!MessageDigest.isEqual(key[1], hash(literal(m.group(1)), key[0]))) {
				throw error(15313, "The key is not encrypted using the specified decryptor.");
			}
		} else if (ALTER_MASTER_KEY.matcher(sql).matches()) {
			// This only checks that a master key exists and changes nothing, whereas SQL Server
			// adds encryption by the service master key.
			if (masterKey(h2) == null) {
				throw error(15581, NO_MASTER_KEY);
			}
		} else if ((m = CREATE_CERTIFICATE.matcher(sql)).matches()) {
			String cert = name(m.group(1));
			// This needs only that a master key exists. SQL Server also needs the key open, either
			// opened in the session or opened automatically through the service master key.
			if (masterKey(h2) == null) {
				throw error(15581, NO_MASTER_KEY);
			}
			if (sql(h2, "SELECT 1 FROM SYS.CERTIFICATES WHERE NAME = ?", cert)) {
				throw error(15232, "A certificate with name '" + cert + "' already exists or this certificate already has been added to the database.");
			}
			sql(h2, "INSERT INTO SYS.CERTIFICATES(NAME) VALUES (?)", cert);
		} else if ((m = CREATE_SYMMETRIC_KEY.matcher(sql)).matches()) {
			String key = name(m.group(1)), cert = name(m.group(2));
			if (!sql(h2, "SELECT 1 FROM SYS.CERTIFICATES WHERE NAME = ?", cert)) {
				throw error(15151, "Cannot find the certificate '" + cert + "', because it does not exist or you do not have permission.");
			}
			if (sql(h2, "SELECT 1 FROM SYS.SYMMETRIC_KEYS WHERE NAME = ?", key)) {
				throw error(15282, "A key with name '" + key + "' or user defined unique identifier already exists or you do not have permissions to create it.");
			}
			sql(h2, "INSERT INTO SYS.SYMMETRIC_KEYS(NAME) VALUES (?)", key);
		} else {
			return false;
		}
		return true;
	}

	private static void createDatabase(String name) throws SQLException {
		String db = name.toLowerCase(Locale.ROOT);
		// Names are limited to letters, digits and _@#$- and are compared in lower case, whereas
		// SQL Server accepts other characters in bracketed names.
		if (!db.matches("[\\w@#$-]+")) {
			throw error(102, "This stand-in keeps a database in files, so its name may only hold letters, digits and _@#$-: '" + name + "'.");
		}
		Path dir = stateDir();
		synchronized (SQLServerDriver.class) {
			Properties cat = catalog(dir);
			if (cat.containsKey(db)) {
				throw error(1801, "Database '" + name + "' already exists. Choose a different database name.");
			}
			open(dir, db).close();
			cat.setProperty(db, String.valueOf(intSetting("mssql.standin.compatibility", 150)));
			try {
				saveCatalog(dir, cat);
			} catch (IOException e) {
				throw new SQLException("Cannot write the catalog: " + e, "S0001", e);
			}
		}
	}

	// {salt, hash} of the database master key, or null when there is none.
	private static byte[][] masterKey(Connection h2) throws SQLException {
		try (Statement st = h2.createStatement(); ResultSet rs = st.executeQuery("SELECT SALT, HASH FROM STANDIN.MASTER_KEY WHERE ID = 1")) {
			return rs.next() ? new byte[][] { rs.getBytes(1), rs.getBytes(2) } : null;
		}
	}

	private static byte[] hash(String password, byte[] salt) throws SQLException {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 20000, 256);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new SQLException("Cannot hash the password: " + e, "S0001", e);
		}
	}

	// Runs sql on H2 with parameters: a SELECT tells whether it found a row, others update.
	private static boolean sql(Connection h2, String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = h2.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			if (!sql.startsWith("SELECT")) {
				return ps.executeUpdate() > 0;
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	private static String name(String raw) {
		return raw.startsWith("[") ? raw.substring(1, raw.length() - 1) : raw;
	}

	private static String literal(String raw) {
		return raw.replace("''", "'");
	}

	private static SQLException error(int code, String message) {
		return new SQLException(message, "S0001", code);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
	/**
	 * A fixed driver version of 1.0, not the SQL Server driver's own release numbers.
	 */
	public int getMajorVersion() { return 1; }
	public int getMinorVersion() { return 0; }
	public boolean jdbcCompliant() { return false; }
	public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}
