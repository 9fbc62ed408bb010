/*
 * UI tests that drive the real ChangeDBServerGUI through its named components on the event thread.
 * Each test resets the test install, launches main, waits for the frame and disposes it
 * afterwards. Buttons are clicked asynchronously, and the message of the option dialog that opens
 * is returned for assertions.
 */
package com.adventnet.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The window of ChangeDBServerGUI.main, in this JVM, on the install of TestInstall.HOME. */
class ChangeDBServerGUITest {
	private Window frame;

	@BeforeEach
	void open() throws Exception {
		TestInstall.reset();
		ChangeDBServerGUI.main(new String[0]);
		// main only queues the frame on the event thread, so the test polls until it is showing.
		frame = await(() -> showing(ChangeDBServerGUI.class), "no window");
	}

	@AfterEach
	void close() throws Exception {
		if (frame != null) {
			onEdt(() -> {
				frame.dispose();
				return null;
			});
		}
	}

	@Test
	void opensShowingTheLivePostgresSettings() throws Exception {
		Properties live = TestInstall.props(TestInstall.HOME, "database_params.conf");
		assertEquals("PostgreSQL", onEdt(() -> ((JComboBox<?>) named("type")).getSelectedItem()));
		// The live url must equal the one rebuilt from host, port and database, so the fields must
		// hold exactly its parts.
		assertEquals(live.getProperty("url"), "jdbc:postgresql://" + text("host") + ":" + text("port") + "/" + text("database"));
		assertEquals(live.getProperty("username"), text("user"));
		// PostgreSQL is live, so the master key row stays hidden.
		assertFalse(onEdt(() -> named("masterKey").isVisible()));
	}

	@Test
	void testingAPortWhereNothingListensShowsTheReason() throws Exception {
		int port;
		// Port 0 lets the system choose a free port; closing the socket at once leaves nothing
		// listening there.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		setText("port", String.valueOf(port));
		String message = click("test");
		assertTrue(message.contains("PostgreSQL server is running or not"), message);
	}

	@Test
	void savingWritesTheNewSettingsIntoTheParams() throws Exception {
		// The save creates the database and rewrites the live params with localhost:5432 and the
		// new name.
		String db = InstallWizardTest.databaseOfBuild("14300");
		setText("database", db);
		setText("user", TestInstall.USER);
		setText("password", TestInstall.PASSWORD);
		String message = click("save");
		Properties params = TestInstall.props(TestInstall.HOME, "database_params.conf");
		assertTrue(message.contains("Database created"), message);
		assertEquals("jdbc:postgresql://localhost:5432/" + db, params.getProperty("url"), message);
		assertEquals(TestInstall.USER, params.getProperty("username"), message);
	}

	/** Clicks the button and returns the message of the dialog it opens, which is then closed. */
	private String click(String button) throws Exception {
		// invokeLater, not invokeAndWait: the click opens a modal dialog, which would block the
		// waiting call until it closed.
		SwingUtilities.invokeLater(((AbstractButton) onEdt(() -> named(button)))::doClick);
		Window dialog = await(() -> showing(JDialog.class), "no dialog after " + button);
		return onEdt(() -> {
			String message = String.valueOf(((JOptionPane) find(dialog, c -> c instanceof JOptionPane)).getMessage());
			dialog.dispose();
			return message;
		});
	}

	private static Window showing(Class<?> kind) {
		for (Window w : Window.getWindows()) {
			if (kind.isInstance(w) && w.isShowing()) {
				return w;
			}
		}
		return null;
	}

	private static <T> T await(Callable<T> poll, String failure) throws Exception {
		// Polls on the event thread every 100 ms for up to 60 s; a null result means not yet.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			T found = onEdt(poll);
			if (found != null) {
				return found;
			}
		}
		throw new AssertionError(failure);
	}

	private Component named(String name) {
		return find((Container) frame, c -> name.equals(c.getName()));
	}

	private static Component find(Container parent, Predicate<Component> test) {
		for (Component c : parent.getComponents()) {
			// Depth-first: a component that matches is returned before its children are searched.
			Component found = test.test(c) ? c : c instanceof Container ? find((Container) c, test) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private String text(String name) throws Exception {
		return onEdt(() -> ((JTextField) named(name)).getText());
	}

	private void setText(String name, String value) throws Exception {
		onEdt(() -> {
			((JTextField) named(name)).setText(value);
			return null;
		});
	}

	private static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				// Checked exceptions are wrapped, so invokeAndWait reports them as
				// InvocationTargetException.
				throw new RuntimeException(e);
			}
		});
		// The AtomicReference carries the result back from the event thread; invokeAndWait has
		// returned, so the result is set.
		return result.get();
	}
}
