/*
 * Marks on which side of a form a wildcard star applies, maps SPSSML scope strings onto those
 * sides, and wraps a form with stars to match.
 */
package com.ibm.spss.textanalytics;

public enum AStar
{
	RIGHT,
	LEFT,
	BOTH,
	NEITHER;
	
	public static AStar fromSPSSML(String star)
	{
		if (star.isEmpty()) return NEITHER;
		if (star.equals("START")) return LEFT;
		if (star.equals("END")) return RIGHT;
		if (star.equals("START_AND_END")) return BOTH;
		// Any other string gives null rather than NEITHER.
		return null;
	}
	
	public static String wrap(AStar scope, String form)
	{
		StringBuilder sb = new StringBuilder();
		if (scope==AStar.LEFT||scope==AStar.BOTH) sb.append("*");			// add star in front
		sb.append(form);
		if (scope==AStar.RIGHT||scope==AStar.BOTH) sb.append("*");			// add star at the end
		return sb.toString();
	}
	
}
