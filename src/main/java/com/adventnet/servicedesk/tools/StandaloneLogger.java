/*
 * Per-run log for standalone tools built on java.util.logging, writing to a file under the
 * install's logs folder. Text meant for the user goes to a Swing dialog or to the console,
 * depending on the GUI flag, which setGUI can switch during a run.
 */
package com.adventnet.servicedesk.tools;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JOptionPane;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.servicedesk.server.utils.SDDataManager;

/**
 * Log of a standalone tool run: a file under the install's logs/ named by the prefix and the
 * start time. Messages meant for the user go to a dialog once setGUI(true), else to the console.
 */
public class StandaloneLogger {
	/**
	 * An anonymous logger is not shared with any named logger, so each instance has its own
	 * handlers.
	 */
	private final Logger logger = Logger.getAnonymousLogger();
	private boolean isGUI;

	/** Throws when the log file can't be opened. */
	public StandaloneLogger(String prefix, boolean isGUI, boolean withTime) throws IOException {
		this.isGUI = isGUI;
		File logs = new File(SDDataManager.getInstance().getRootDir() + "logs");
		logs.mkdirs();
		// With withTime the name is the prefix, then the start time as yyyy-MM-dd_HH-mm-ss, then
		// .txt; without it the name is prefix.txt, reused across runs.
		String name = prefix + (withTime ? new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) : "") + ".txt";
		// Append mode keeps earlier records when the same name is opened again.
		FileHandler handler = new FileHandler(new File(logs, name).getPath(), true);
		handler.setFormatter(new SimpleFormatter());
		// Keeps records off the root logger's console handler, so they reach only the file.
		logger.setUseParentHandlers(false);
		logger.addHandler(handler);
	}

	public void setGUI(boolean isGUI) {
		this.isGUI = isGUI;
	}

	/** Logs the line, as a warning when isWarning, and prints it on the console. */
	public void recordAndDisplayinfo(String text, boolean isWarning) {
		logger.log(isWarning ? Level.WARNING : Level.INFO, text);
		ConsoleOut.println(text);
	}

	/**
	 * record writes the level, text and any stack trace to the log; display shows the text to the
	 * user (a dialog in GUI mode, else the console); console prints it on the console.
	 */
	public void recordAndDisplayMessage(Level level, String text, boolean display, boolean record, Throwable thrown, boolean console) {
		if (record) {
			logger.log(level, text, thrown);
		}
		if (display && isGUI) {
			JOptionPane.showMessageDialog(null, text, "ChangeDBServer", level.intValue() >= Level.SEVERE.intValue() ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
		} else if (display || console) {
			ConsoleOut.println(text);
		}
	}
}
