/*
 * Builds fresh install folders from the shipped conf/ tree in the working directory, reads and
 * writes their conf files, runs ChangeDBServer.main in a child JVM with scripted input, and
 * connects to the local PostgreSQL on port 5432. The core is start. It moves -D arguments onto the
 * child's JVM command line and, for console runs, wraps the command in script to give it a
 * pseudo-terminal. It then types the input, waits for the child, and returns the exit code with
 * stdout and stderr combined. Each test works on its own copy, so conf changes never leak between
 * tests, while reset lays the shipped conf back into HOME.
 */
package com.adventnet.servicedesk.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Test support: copies of the shipped install, the local PostgreSQL that .ci/run starts, and
 * ChangeDBServer.main run in a child JVM.
 */
final class TestInstall {
	static final String ADMIN = "postgres", ADMIN_PASSWORD = "postgres";
	static final String USER = "sdpadmin", PASSWORD = "sdp@123";
	/** The install of in-process tests: server.home, set by the build. */
	static final Path HOME = Paths.get(System.getProperty("server.home"));

	/** Output and exit status of a child run. */
	static final class Result {
		/**
		 * The child JVM's exit status, which under script is the tool's own status because -e
		 * passes it on.
		 */
		final int exit;
		/**
		 * Standard output and standard error merged, decoded as UTF-8.
		 */
		final String output;

		Result(int exit, String output) {
			this.exit = exit;
			this.output = output;
		}
	}

	/** Lays the shipped conf/ anew in HOME. */
	static void reset() throws Exception {
		copyConf(HOME);
	}

	/** A new install folder holding a copy of the shipped conf/. */
	static Path copy() throws Exception {
		Path home = Files.createTempDirectory("changedb");
		copyConf(home);
		return home;
	}

	private static void copyConf(Path home) throws Exception {
		Path conf = home.resolve("conf");
		// Any old conf/ is removed first, because Files.copy below fails on paths that already
		// exist. Paths are deleted deepest first, so each folder is empty when File.delete reaches
		// it.
		if (Files.exists(conf)) {
			try (Stream<Path> files = Files.walk(conf)) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		// Only home is created here; conf itself comes from copying the walk's first entry, the
		// shipped folder, whose relative path is empty.
		Files.createDirectories(home);
		// This path is relative to the working directory, so tests must run where the shipped
		// conf/ folder lies.
		Path shipped = Paths.get("conf");
		try (Stream<Path> files = Files.walk(shipped)) {
			// Files.walk lists a folder before its contents, so each target folder exists before
			// its files are copied into it.
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, conf.resolve(shipped.relativize(file).toString()));
			}
		}
	}

	static String read(Path home, String confFile) throws Exception {
		return Files.readString(home.resolve("conf").resolve(confFile));
	}

	static Properties props(Path home, String confFile) throws Exception {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(home.resolve("conf").resolve(confFile).toFile())) {
			props.load(in);
		}
		return props;
	}

	/** Sets a key of a properties file in the install's conf/. */
	static void set(Path home, String confFile, String key, String value) throws Exception {
		Properties props = props(home, confFile);
		props.setProperty(key, value);
		try (FileOutputStream out = new FileOutputStream(home.resolve("conf").resolve(confFile).toFile())) {
			props.store(out, null);
		}
	}

	/** Runs ChangeDBServer.main on the install with the input typed; arguments starting with -D go to the JVM. */
	static Result run(Path home, String input, String... args) throws Exception {
		return start(home, input, false, args);
	}

	/** As run, on a terminal (script's pseudo-terminal), as the console wizard needs. */
	static Result console(Path home, String input, String... args) throws Exception {
		return start(home, input, true, args);
	}

	private static Result start(Path home, String input, boolean terminal, String... args) throws Exception {
		// The child uses this JVM's java binary and class path, with server.home and app.home both
		// set to the install copy.
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-Dserver.home=" + home, "-Dapp.home=" + home, "-cp", System.getProperty("java.class.path")));
		List<String> toolArgs = new ArrayList<>();
		// -D arguments go before the main class so they become system properties of the child. For
		// example, -Dmssql.standin.version=12 reaches the JVM while --console reaches the tool.
		for (String arg : args) {
			(arg.startsWith("-D") ? command : toolArgs).add(arg);
		}
		command.add(ChangeDBServer.class.getName());
		command.addAll(toolArgs);
		if (terminal) {
			// Each part is single-quoted for the shell that script runs, and each embedded quote
			// becomes '\'' (close the quote, an escaped quote, reopen), so every argument arrives
			// intact.
			StringBuilder line = new StringBuilder();
			for (String part : command) {
				line.append('\'').append(part.replace("'", "'\\''")).append("' ");
			}
			// script -q keeps quiet, -e returns the tool's exit status, -c runs the quoted line,
			// and /dev/null discards the transcript.
			command = List.of("script", "-qec", line.toString(), "/dev/null");
		}
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		try (OutputStream in = process.getOutputStream()) {
			// typed a line at a time, as the tool reads the terminal through two readers
			for (String line : input.split("(?<=\n)")) {
				in.write(line.getBytes(StandardCharsets.UTF_8));
				in.flush();
				// A 400 ms pause after each line on a terminal, and none otherwise.
				Thread.sleep(terminal ? 400 : 0);
			}
			// script ends with its input, so the input stays open until the tool has ended
			for (ProcessHandle child : process.descendants().toArray(ProcessHandle[]::new)) {
				// Each descendant gets at most 60 seconds, and a TimeoutException ends start with
				// an exception instead of a Result.
				child.onExit().get(60, TimeUnit.SECONDS);
			}
		}
		// A child still alive 60 seconds after its input closes is killed, and waitFor then
		// returns its exit status.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		return new Result(process.waitFor(), new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	static Connection admin(String database) throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + database, ADMIN, ADMIN_PASSWORD);
	}

	/** A database name not used yet; created, owned by USER, when create is true. */
	static String database(boolean create) throws Exception {
		// nanoTime keeps names unique within a run, and a name made only of lower-case letters,
		// digits and an underscore needs no quoting in the SQL below.
		String name = "cdb_" + System.nanoTime();
		if (create) {
			try (Connection conn = admin("postgres"); Statement stmt = conn.createStatement()) {
				// Owned by USER so the tool, logging in as USER, can create tables in it.
				stmt.execute("CREATE DATABASE " + name + " OWNER " + USER);
			}
		}
		return name;
	}
}
