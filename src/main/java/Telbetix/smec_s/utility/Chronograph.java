/*
 * Times work with one static stopwatch shared by all callers. Reset marks now, and each partial
 * print logs the milliseconds since the last mark and since the start, then moves the mark. Stop
 * logs the total.
 */
package Telbetix.smec_s.utility;

/** One stopwatch for timing traces. */
public class Chronograph {

	private static long iStart = System.currentTimeMillis();
	private static long iLast = iStart;

	public static void start() {
		reset();
	}

	public static void reset() {
		iStart = System.currentTimeMillis();
		iLast = iStart;
	}

	public static void stop() {
		LogManager.logSYSOUT("Tempo totale: " + (System.currentTimeMillis() - iStart) + " ms");
	}

	public static void printPartialTime(String aText) {
		printPartialTime("", aText);
	}

	public static void printPartialTime(String aArea, String aText) {
		long vNow = System.currentTimeMillis();
		LogManager.logSYSOUT(aArea + " " + aText + ": " + (vNow - iLast) + " ms (" + (vNow - iStart) + " ms)");
		iLast = vNow;
	}
}
