package com.manageengine.db.adapter.mssql;

import com.zoho.mickey.exception.DataBaseException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Prepares a new SQL Server database for encrypted columns: a database master key, the
 * certificate ZOHO_CERT and a symmetric key encrypted by that certificate. Failures are
 * DataBaseExceptions whose codes ChangeDBServer.errorMessages names.
 */
public class SDMssqlDBAdapter {
	// Name SQL Server gives the database master key in sys.symmetric_keys.
	private static final String MASTER_KEY_NAME = "##MS_DatabaseMasterKey##";
	// Certificate that decryptbykeyautocert(cert_id('ZOHO_CERT'), ...) reads with.
	private static final String CERT_NAME = "ZOHO_CERT";
	private static final String SYMMETRIC_KEY_NAME = "SCHAR_SYMMETRIC_KEY";

	private static final String KEY_QUERY = "SELECT name FROM sys.symmetric_keys WHERE name = ?";
	private static final String CERT_QUERY = "SELECT name FROM sys.certificates WHERE name = ?";

	private Properties props = new Properties();

	/**
	 * Keeps the properties createDB builds: masterkey.password, masterkey.open,
	 * SQLGeneratorName and sqlgenerator.
	 */
	public void initialize(Properties props) {
		this.props = props == null ? new Properties() : props;
	}

	/**
	 * Creates what is missing of the master key, the certificate and the symmetric key. An
	 * existing master key is left alone, so its password is checked later by OPEN MASTER KEY.
	 */
	public void prepareDatabase(Connection conn) throws DataBaseException {
		Statement stmt;
		try {
			stmt = conn.createStatement();
		} catch (SQLException e) {
			throw new DataBaseException(1016, e.getMessage());
		}
		try {
			boolean hasMasterKey, hasCert, hasSymmetricKey;
			try {
				hasMasterKey = exists(conn, KEY_QUERY, MASTER_KEY_NAME);
				hasCert = exists(conn, CERT_QUERY, CERT_NAME);
				hasSymmetricKey = exists(conn, KEY_QUERY, SYMMETRIC_KEY_NAME);
			} catch (SQLException e) {
				throw new DataBaseException(1015, e.getMessage());
			}

			if (!hasMasterKey) {
				String password = props.getProperty("masterkey.password");
				if (password == null) {
					throw new DataBaseException(1003, "No master key password given");
				}
				// a password cannot be a parameter in T-SQL DDL, so quotes are doubled
				try {
					execute(stmt, "CREATE MASTER KEY ENCRYPTION BY PASSWORD = '" + password.replace("'", "''") + "'");
				} catch (SQLException e) {
					throw new DataBaseException(1003, e.getMessage());
				}
				try {
					hasMasterKey = exists(conn, KEY_QUERY, MASTER_KEY_NAME);
				} catch (SQLException e) {
					throw new DataBaseException(1015, e.getMessage());
				}
				if (!hasMasterKey) {
					throw new DataBaseException(1002, "Master key not found after creating it");
				}
				try {
					execute(stmt, "ALTER MASTER KEY ADD ENCRYPTION BY SERVICE MASTER KEY");
				} catch (SQLException e) {
					throw new DataBaseException(1005, e.getMessage());
				}
			}

			if (!hasCert) {
				try {
					execute(stmt, "CREATE CERTIFICATE " + CERT_NAME + " WITH SUBJECT = 'Certificate for encrypted columns'");
				} catch (SQLException e) {
					throw new DataBaseException(1007, e.getMessage());
				}
				try {
					hasCert = exists(conn, CERT_QUERY, CERT_NAME);
				} catch (SQLException e) {
					throw new DataBaseException(1015, e.getMessage());
				}
				if (!hasCert) {
					throw new DataBaseException(1006, "Certificate " + CERT_NAME + " not found after creating it");
				}
			}

			if (!hasSymmetricKey) {
				try {
					execute(stmt, "CREATE SYMMETRIC KEY " + SYMMETRIC_KEY_NAME + " WITH ALGORITHM = AES_256 ENCRYPTION BY CERTIFICATE " + CERT_NAME);
				} catch (SQLException e) {
					throw new DataBaseException(1010, e.getMessage());
				}
			}
		} finally {
			try {
				stmt.close();
			} catch (SQLException e) {
				// nothing left to do with it
			}
		}
	}

	/**
	 * Runs one statement; its SQLException reaches the caller.
	 */
	public void execute(Statement stmt, String sql) throws SQLException {
		stmt.execute(sql);
	}

	// True when the catalog query finds a row for name.
	private static boolean exists(Connection conn, String query, String name) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(query)) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}
}
