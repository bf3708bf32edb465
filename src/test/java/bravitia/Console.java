package bravitia;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Test helper: what a piece of code prints to System.out. */
class Console {
	static String capture(Runnable code) {
		PrintStream original = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			code.run();
		} finally {
			System.setOut(original);
		}
		return buffer.toString();
	}
}
