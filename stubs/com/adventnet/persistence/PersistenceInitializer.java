// Stand-in for the persistence framework's start-up, which no registry serves. It loads the
// install's per-database persistence configuration with the live customer-config.xml laid over
// it, and opens (it starts no database server) the database that a conf folder's
// database_params.conf names.
package com.adventnet.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.zoho.framework.utils.crypto.CryptoUtil;

public class PersistenceInitializer {
	private static HashMap<String, Object> configurations = new HashMap<>();

	public static void loadPersistenceConfigurations() throws Exception {
		String conf = System.getProperty("server.home") + File.separator + "conf" + File.separator;
		HashMap<String, Object> loaded = new ConfigurationParser(conf + "Persistence" + File.separator + "persistence-configurations.xml").getConfigurationValues();
		for (Map.Entry<String, Object> entry : new ConfigurationParser(conf + "customer-config.xml").getConfigurationValues().entrySet()) {
			if (entry.getValue() instanceof Properties && loaded.get(entry.getKey()) instanceof Properties) {
				((Properties) loaded.get(entry.getKey())).putAll((Properties) entry.getValue());
			} else {
				loaded.put(entry.getKey(), entry.getValue());
			}
		}
		configurations = loaded;
	}

	/** The properties of the named configuration, or null when it has none. */
	public static Properties getConfigurationProps(String name) {
		Object value = configurations.get(name);
		return value instanceof Properties ? (Properties) value : null;
	}

	public static void initializeDBAndPers(String confPath) throws Exception {
		Properties dbProps = new Properties();
		try (FileInputStream in = new FileInputStream(new File(confPath, "database_params.conf"))) {
			dbProps.load(in);
		}
		Class.forName(dbProps.getProperty("drivername"));
		Connection conn = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), CryptoUtil.decrypt(dbProps.getProperty("password")));
		RelationalAPI.getInstance().setDBAdapter(new DBAdapter(conn));
	}

	public static void stopDB() throws Exception {
		DBAdapter adapter = RelationalAPI.getInstance().getDBAdapter();
		if (adapter != null) {
			adapter.getConnection().close();
			RelationalAPI.getInstance().setDBAdapter(null);
		}
	}
}
