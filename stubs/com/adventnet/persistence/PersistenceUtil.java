// Stand-in for the persistence framework's utilities, which no registry serves: random passwords,
// and a PostgreSQL user's password changed through the superuser of database_params.conf.
package com.adventnet.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import com.adventnet.db.adapter.DBAdapter;
import com.zoho.conf.Configuration;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.mickey.tools.ChangePassword;

public class PersistenceUtil {
	private static final String CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String generateRandomPassword() {
		StringBuilder password = new StringBuilder();
		for (int i = 0; i < 20; i++) {
			password.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
		}
		return password.toString();
	}

	/** Gives the user a random password as the superuser "postgres", whose password is superuser_pass. */
	public static void updatePasswordInDBConf(String user) throws Exception {
		Properties dbProps = new Properties();
		try (FileInputStream in = new FileInputStream(Configuration.getString("app.home") + File.separator + "conf" + File.separator + "database_params.conf")) {
			dbProps.load(in);
		}
		Class.forName(dbProps.getProperty("drivername"));
		try (Connection conn = DriverManager.getConnection(dbProps.getProperty("url"), "postgres", CryptoUtil.decrypt(dbProps.getProperty("superuser_pass")))) {
			ChangePassword.changePassword(new DBAdapter(conn), user, null, generateRandomPassword());
		}
	}
}
