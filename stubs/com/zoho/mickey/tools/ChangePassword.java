// Stand-in for the persistence framework's password tool, which no registry serves: it changes a
// PostgreSQL role's password on the server and stores the new one, encrypted, in the install's
// live database_params.conf.
package com.zoho.mickey.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.postgresql.PGConnection;

import com.adventnet.db.adapter.DBAdapter;
import com.zoho.conf.Configuration;
import com.zoho.framework.utils.crypto.CryptoUtil;

public class ChangePassword {
	public static void changePassword(DBAdapter dbAdapter, String user, String oldPassword, String newPassword) throws Exception {
		dbAdapter.getConnection().unwrap(PGConnection.class).alterUserPassword(user, newPassword.toCharArray(), null);
		File dbParams = new File(Configuration.getString("app.home") + File.separator + "conf" + File.separator + "database_params.conf");
		Properties dbProps = new Properties();
		try (FileInputStream in = new FileInputStream(dbParams)) {
			dbProps.load(in);
		}
		dbProps.setProperty("password", CryptoUtil.encrypt(newPassword));
		try (FileOutputStream out = new FileOutputStream(dbParams)) {
			dbProps.store(out, "Password changed");
		}
	}
}
