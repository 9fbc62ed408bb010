/*
 * Swing form that moves the install between PostgreSQL and SQL Server. loadLive selects the live
 * type, and every type change refills all fields from ChangeDBServer.getDBDetails before
 * updateEnabled shows or hides the SQL Server rows. Test Connection sends the typed values to
 * isDBServerRunning. Save writes the PostgreSQL params before creating the database, but for SQL
 * Server creates the database first and writes files only on success; it then copies the params to
 * load-balancer secondaries.
 */
package com.adventnet.servicedesk.tools;

import com.manageengine.servicedesk.utils.FIPSUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The form opened by ChangeDBServer with no argument, or with one argument other than --console.
 * It shows the live database settings, lets the other type's saved settings be loaded, tests a
 * connection, and saves in the same order as the console wizard.
 */
public class ChangeDBServerGUI extends JFrame {
	/**
	 * Index-aligned with TYPE_LABELS: selectedType maps the combo's index to these names, so both
	 * arrays must keep the same order.
	 */
	private static final String[] TYPES = {"postgres", "mssql"};
	private static final String[] TYPE_LABELS = {"PostgreSQL", "SQL Server"};
	private static final String[] AUTH_LABELS = {"SQL Server Authentication", "Windows Authentication"};

	private final JComboBox<String> type = new JComboBox<>(TYPE_LABELS);
	private final JComboBox<String> windowsAuth = new JComboBox<>(AUTH_LABELS);
	private final JTextField host = new JTextField(25);
	private final JTextField port = new JTextField(25);
	private final JTextField database = new JTextField(25);
	private final JTextField user = new JTextField(25);
	private final JPasswordField password = new JPasswordField(25);
	private final JPasswordField masterKey = new JPasswordField(25);
	private final JButton test = new JButton("Test Connection");
	private final JButton save = new JButton("Save");
	private final JLabel authLabel = new JLabel("Authentication");
	private final JLabel masterKeyLabel = new JLabel("Master Key Password");
	/**
	 * Type that ChangeDBServer reports as live; null until loadLive reads it, and refreshed after
	 * each save.
	 */
	private String liveType;

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ChangeDBServerGUI frame = new ChangeDBServerGUI();
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
				// Fields are filled only after the frame is visible; loadLive may change the type
				// selection, whose listener then fills them.
				frame.loadLive();
			}
		});
	}

	private ChangeDBServerGUI() {
		super("Change DB Server");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// ChangeDBServerGUITest finds the fields by these component names, so renaming one breaks
		// those lookups.
		type.setName("type");
		windowsAuth.setName("windowsAuth");
		host.setName("host");
		port.setName("port");
		database.setName("database");
		user.setName("user");
		password.setName("password");
		masterKey.setName("masterKey");
		test.setName("test");
		save.setName("save");

		JPanel form = new JPanel(new GridBagLayout());
		form.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		addRow(form, 0, new JLabel("Database Server"), type);
		addRow(form, 1, authLabel, windowsAuth);
		addRow(form, 2, new JLabel("Host"), host);
		addRow(form, 3, new JLabel("Port"), port);
		addRow(form, 4, new JLabel("Database"), database);
		addRow(form, 5, new JLabel("User"), user);
		addRow(form, 6, new JLabel("Password"), password);
		addRow(form, 7, masterKeyLabel, masterKey);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(test);
		buttons.add(save);
		JPanel content = new JPanel(new BorderLayout());
		content.add(form, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);

		// filled after the list of the choice has closed
		type.addActionListener(e -> SwingUtilities.invokeLater(() -> fill(selectedType(), true)));
		windowsAuth.addActionListener(e -> updateEnabled());
		test.addActionListener(e -> testConnection());
		save.addActionListener(e -> saveSettings());
		// Run once before pack so the default PostgreSQL selection starts with the master key and
		// authentication rows hidden.
		updateEnabled();
		pack();
	}

	/**
	 * Puts the label in column 0 and the field in column 1 of the given row; only the field
	 * stretches horizontally.
	 */
	private static void addRow(JPanel panel, int row, JLabel label, JComponent field) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		panel.add(label, c);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		panel.add(field, c);
	}

	private String selectedType() {
		return TYPES[type.getSelectedIndex()];
	}

	private boolean isWindowsAuth() {
		// Windows authentication counts only for SQL Server on a Windows host with index 1 chosen;
		// otherwise the typed user and password are used.
		return "mssql".equals(selectedType()) && ChangeDBServer.getIsWindowsOS() && windowsAuth.getSelectedIndex() == 1;
	}

	/** Shows the settings of the type that is live now. */
	private void loadLive() {
		try {
			liveType = ChangeDBServer.getActiveDBName();
		} catch (Exception e) {
			showError("Could not read the live database settings.", e);
			return;
		}
		// When PostgreSQL, the starting selection, is live, the fields are filled directly with
		// isSelectAction false.
		if (selectedType().equals(liveType)) {
			fill(liveType, false);
		} else {
			// the listener fills the fields; for the live type the saved copy is the live file
			type.setSelectedIndex("mssql".equals(liveType) ? 1 : 0);
		}
	}

	/** Clears the fields, then fills them from getDBDetails; a missing copy leaves them empty. */
	private void fill(String stype, boolean isSelectAction) {
		// Emptied first so nothing of the previous type remains if the read fails or a key is
		// missing.
		for (JTextField field : new JTextField[] {host, port, database, user, password, masterKey}) {
			field.setText("");
		}
		windowsAuth.setSelectedIndex(0);
		HashMap details;
		try {
			details = ChangeDBServer.getDBDetails(stype, isSelectAction);
		} catch (Exception e) {
			// Names the file that was read: the live file for the live type, else its saved copy;
			// e.g. postgres while mssql is live gives database_params.conf_pgsql.
			String file = "database_params.conf" + (stype.equals(liveType) ? "" : "postgres".equals(stype) ? "_pgsql" : "_mssql");
			showError("Could not read the " + TYPE_LABELS[type.getSelectedIndex()] + " settings from conf/" + file + ".", e);
			updateEnabled();
			return;
		}
		host.setText(text(details.get("HOST")));
		port.setText(text(details.get("PORT")));
		database.setText(text(details.get("DATABASE")));
		user.setText(text(details.get("USER")));
		password.setText(text(details.get("PASSWORD")));
		if ("mssql".equals(stype)) {
			// Only Boolean.TRUE selects Windows; a missing key or a string value leaves SQL Server
			// Authentication.
			windowsAuth.setSelectedIndex(Boolean.TRUE.equals(details.get("windowsAuth")) ? 1 : 0);
			try {
				// When SQL Server is live the key comes with its details, otherwise the default
				// SQL Server key is loaded; a failure here keeps the other fields filled.
				masterKey.setText("mssql".equals(liveType) ? text(details.get("masterKey")) : ChangeDBServer.loadDefaultMasterKeyfrom_mssql());
			} catch (Exception e) {
				showError("Could not read the SQL Server master key.", e);
			}
		}
		updateEnabled();
	}

	private static String text(Object value) {
		return value == null ? "" : value.toString();
	}

	/** SQL Server shows the master key, and on Windows the authentication choice. */
	private void updateEnabled() {
		boolean mssql = "mssql".equals(selectedType());
		masterKeyLabel.setVisible(mssql);
		masterKey.setVisible(mssql);
		authLabel.setVisible(mssql && ChangeDBServer.getIsWindowsOS());
		windowsAuth.setVisible(mssql && ChangeDBServer.getIsWindowsOS());
		user.setEnabled(!isWindowsAuth());
		password.setEnabled(!isWindowsAuth());
		pack();
	}

	private void testConnection() {
		// The check runs on the event thread and blocks it; the cursor is reset in finally even
		// when the call throws.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			String running = ChangeDBServer.isDBServerRunning(selectedType(), host.getText().trim(), port.getText().trim(),
					database.getText().trim(), userText(), passwordText(), isWindowsAuth());
			// isDBServerRunning answers yes on success, otherwise with the reason text, which is
			// shown as a warning.
			if ("yes".equals(running)) {
				JOptionPane.showMessageDialog(this, "The database server is available.", "Test Connection", JOptionPane.INFORMATION_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(this, running, "Test Connection", JOptionPane.WARNING_MESSAGE);
			}
		} catch (Exception e) {
			showError("Could not test the connection.", e);
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	private String userText() {
		// Under Windows authentication the user and password are sent empty, whatever the disabled
		// fields hold.
		return isWindowsAuth() ? "" : user.getText().trim();
	}

	private String passwordText() {
		return isWindowsAuth() ? "" : new String(password.getPassword());
	}

	/** Same order as the console wizard. */
	private void saveSettings() {
		String stype = selectedType();
		String hostName = host.getText().trim();
		String portNo = port.getText().trim();
		String dbName = database.getText().trim();
		String userName = userText();
		String pwd = passwordText();
		boolean winAuth = isWindowsAuth();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			// Checked before any file is written: under FIPS a PostgreSQL password of 15
			// characters stops the save here.
			if (FIPSUtil.isFIPSModeEnabled() && "postgres".equals(stype) && pwd.length() < 16) {
				JOptionPane.showMessageDialog(this, "FIPS Error :: The Password Provided needs to be at least 16 characters, when FIPS Mode Enabled.", "Save", JOptionPane.ERROR_MESSAGE);
				return;
			}
			String message;
			boolean failed;
			if ("postgres".equals(stype)) {
				// The PostgreSQL params are written before createDB runs, so they stay changed
				// even when createDB reports failure.
				new ChangeDBServer().updateDBConfigFile("postgres", hostName, portNo, userName, pwd, dbName, false);
				message = ChangeDBServer.createDB(stype, hostName, portNo, userName, pwd, dbName);
				// createDB reports failure only in its returned text, so failure is detected by
				// substring.
				failed = message.indexOf("Database server not configured") >= 0;
			} else {
				// createDB decrypts the master key, so it is encrypted first
				CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
				// An EnDecryptAES256Impl is installed in CryptoUtil first; the same encrypted
				// value goes to createDB and is later saved as the master key password.
				String key = CryptoUtil.encrypt(new String(masterKey.getPassword()));
				message = ChangeDBServer.createDB(stype, hostName, portNo, userName, pwd, dbName, key, winAuth);
				failed = message.indexOf("Database server not configured") >= 0 || message.indexOf("Microsoft SQL Server versions prior to 2016") >= 0;
				if (failed) {
					// as in the console, a failed SQL Server setup leaves every file untouched
					JOptionPane.showMessageDialog(this, message.trim(), "Save", JOptionPane.ERROR_MESSAGE);
					return;
				}
				new ChangeDBServer().updateDBConfigFile("mssql", hostName, portNo, userName, pwd, dbName, winAuth);
				new ChangeDBServer().saveMasterKeyPassword(key);
			}
			// Runs for both types, including a PostgreSQL save whose createDB failed, copying the
			// now-live params to secondaries.
			new ChangeDBServer().updateDBConfigInLB();
			liveType = ChangeDBServer.getActiveDBName();
			JOptionPane.showMessageDialog(this, message.trim(), "Save", failed ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			showError("Could not save the database settings.", e);
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	private void showError(String what, Exception e) {
		String reason = e.getMessage() != null ? e.getMessage() : e.toString();
		JOptionPane.showMessageDialog(this, what + "\n" + reason, "Change DB Server", JOptionPane.ERROR_MESSAGE);
	}
}
