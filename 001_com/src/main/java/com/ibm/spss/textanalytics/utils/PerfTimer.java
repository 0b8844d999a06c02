package com.ibm.spss.textanalytics.utils;

/**
 * Measures laps for performance traces; it starts when created.
 */
public class PerfTimer {

	private long start;
	private long lap;

	public PerfTimer() {
		start();
	}

	public void start() {
		start = System.currentTimeMillis();
		lap = start;
	}

	/** msg followed by the seconds since the previous lap (or the start); begins a new lap. */
	public String secs(String msg) {
		long now = System.currentTimeMillis();
		String result = msg + " " + (now - lap) / 1000.0 + " s";
		lap = now;
		return result;
	}

	public void printSecs(String msg) {
		System.out.println(secs(msg));
	}

	/** Prints the seconds since the start. */
	public void printCumulSecs() {
		System.out.println("Total: " + (System.currentTimeMillis() - start) / 1000.0 + " s");
	}
}
