/*
 * Enumerates four ways a match can be anchored: exact, containing, at the start, or at the end.
 */
package com.ibm.spss.textanalytics;

public enum Anchor
{
	EXACT,
	CONTAINS,
	STARTWITH,
	ENDWITH
}
