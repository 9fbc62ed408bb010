/*
 * Creates, in order, a database master key, a certificate protected by it and a symmetric key
 * protected by the certificate, each only when the catalog lacks it, so a rerun on a prepared
 * database changes nothing. Every failure maps to its own DataBaseException code.
 */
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

	/**
	 * Empty until initialize, so preparing a database without a master key fails with 1003.
	 */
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
			// The certificate and symmetric key are looked up before the master key is created, so
			// these flags reflect the database as found.
			boolean hasCert = exists(conn, CERT_QUERY, CERT_NAME);
			boolean hasSymmetricKey = exists(conn, KEY_QUERY, SYMMETRIC_KEY_NAME);
			if (!exists(conn, KEY_QUERY, MASTER_KEY_NAME)) {
				String password = props.getProperty("masterkey.password");
				if (password == null) {
					throw new DataBaseException(1003, "No master key password given");
				}
				// a password cannot be a parameter in T-SQL DDL, so quotes are doubled
				run(stmt, "CREATE MASTER KEY ENCRYPTION BY PASSWORD = '" + password.replace("'", "''") + "'", 1003);
				if (!exists(conn, KEY_QUERY, MASTER_KEY_NAME)) {
					throw new DataBaseException(1002, "Master key not found after creating it");
				}
				// Lets SQL Server open the master key automatically through the service master
				// key, which the certificate steps rely on.
				run(stmt, "ALTER MASTER KEY ADD ENCRYPTION BY SERVICE MASTER KEY", 1005);
			}
			if (!hasCert) {
				// Without a password clause the certificate's private key is protected by the
				// database master key, so this step must follow the master key step.
				run(stmt, "CREATE CERTIFICATE " + CERT_NAME + " WITH SUBJECT = 'Certificate for encrypted columns'", 1007);
				if (!exists(conn, CERT_QUERY, CERT_NAME)) {
					throw new DataBaseException(1006, "Certificate " + CERT_NAME + " not found after creating it");
				}
			}
			if (!hasSymmetricKey) {
				// Must follow the certificate, which encrypts it; a missing symmetric key is
				// created alone even when the other two already existed.
				run(stmt, "CREATE SYMMETRIC KEY " + SYMMETRIC_KEY_NAME + " WITH ALGORITHM = AES_256 ENCRYPTION BY CERTIFICATE " + CERT_NAME, 1010);
			}
		} finally {
			// A close failure is ignored so it cannot replace an exception already on its way out.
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

	// Runs a preparation statement; its failure carries the given error code.
	private void run(Statement stmt, String sql, int errorCode) throws DataBaseException {
		try {
			execute(stmt, sql);
		} catch (SQLException e) {
			throw new DataBaseException(errorCode, e.getMessage());
		}
	}

	// True when the catalog query finds a row for name; a failed lookup is error 1015.
	private static boolean exists(Connection conn, String query, String name) throws DataBaseException {
		try (PreparedStatement ps = conn.prepareStatement(query)) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		} catch (SQLException e) {
			throw new DataBaseException(1015, e.getMessage());
		}
	}
}
