// Stand-in for the framework's console writer, which no registry serves: standard output.
package com.adventnet.mfw;

public class ConsoleOut {
	public static void print(String text) {
		System.out.print(text);
		System.out.flush();
	}

	public static void println(String text) {
		System.out.println(text);
	}
}
