/*
 * Splits a string into paragraph-like segments and walks them with the standard BreakIterator
 * navigation calls. setText copies the string and calls findBreaks, which fills an ascending list
 * of break offsets that starts at 0 and normally ends at the text length. Every navigation method
 * then moves a shared cursor: an index into that list plus the offset it holds. setText must run
 * before any navigation, since the list starts empty.
 */
package com.ibm.spss.textanalytics;

import java.text.BreakIterator;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.List;

public class ExtendedBreakIterator extends BreakIterator {
	/**
	 * Same value as BreakIterator.DONE, returned when a move would leave the break list.
	 */
	public final static int DONE = -1;
	private String				text				= null;
	private int					lastCharIndex	= 0;
	private List<Integer>		breaks			= new ArrayList<Integer>();
	/**
	 * currentArrayIndex and currentPosition form the cursor, and the navigation methods update
	 * both so that currentPosition normally equals breaks.get(currentArrayIndex).
	 */
	private int					currentArrayIndex	= -1;
	private int					lastArrayIndex	= -1;	// convenience: index of last break in array
	private int					currentPosition	= -1;

	/**
	 * Bounds on the characters counted since the last break, line-break characters included. A
	 * segment at or past the maximum may end after a period or semicolon. A segment no longer than
	 * the minimum when text resumes after a line break is merged instead of split.
	 */
	private int					iMinCharInParagraph = 1, iMaxCharInParagraph = 300;

	public static BreakIterator getParagraphInstance() {
		return new ExtendedBreakIterator();
	}

	public static BreakIterator getParagraphInstance(int minCharPerParagraph, int maxCharPerParagraph) {
		return new ExtendedBreakIterator(minCharPerParagraph, maxCharPerParagraph);
	}
	public ExtendedBreakIterator()
	{}

	public ExtendedBreakIterator(int minCharPerParagraph, int maxCharPerParagraph)
	{
		this.iMinCharInParagraph = minCharPerParagraph;
		this.iMaxCharInParagraph = maxCharPerParagraph;
	}

	@Override
	public int current() {
		return currentPosition;
	}

	@Override
	public int first() {
		currentPosition = 0;
		currentArrayIndex = 0;
		return currentPosition;
	}

	@Override
	public int following(int offset) {
		if (offset > lastCharIndex) {
			currentArrayIndex = lastArrayIndex; // don't allow moving beyond end
			currentPosition = breaks.get(currentArrayIndex);
			return DONE;
		}
		for (int i = 0; i <= lastArrayIndex; i++) {
			currentArrayIndex = i;
			currentPosition = breaks.get(i);
			if (currentPosition > offset)
				return currentPosition;
		}
		return DONE;
	}

	@Override
	public CharacterIterator getText() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public int last() {
		currentArrayIndex = breaks.size() - 1; // position at final break list element
		currentPosition = lastCharIndex;
		return currentPosition;
	}

	@Override
	public int next() {
		// Steps one entry forward. Past the end, the index is pulled back to the final entry and
		// the position set to lastCharIndex, so repeated calls keep returning DONE.
		if (++currentArrayIndex >= breaks.size()) {
			currentPosition = lastCharIndex;
			currentArrayIndex--;
			return DONE;
		}
		currentPosition = breaks.get(currentArrayIndex);
		return currentPosition;
	}

	@Override
	public int next(int n) {
		// Moves n entries in either direction. When that leaves the list, the index is clamped to
		// the nearest end and DONE is returned without changing currentPosition.
		currentArrayIndex = currentArrayIndex + n;
		if (currentArrayIndex > lastArrayIndex) {
			currentArrayIndex = lastArrayIndex;
			return DONE;
		}
		if (currentArrayIndex < 0) {
			currentArrayIndex = 0;
			return DONE;
		}
		currentPosition = breaks.get(currentArrayIndex);
		return currentPosition;
	}

	@Override
	public int previous() {
		// Stops only at offset 0; otherwise it steps back one entry from the current index.
		if (currentPosition == 0)
			return DONE;
		currentPosition = breaks.get(--currentArrayIndex);
		return currentPosition;
	}

	@Override
	public int preceding(int offset) {
		// Scans from the final break toward the start and returns the last break strictly before
		// offset, so with breaks [0, 4, 6] preceding(5) gives 4; offset 0 has none.
		if (offset == 0)
			return DONE;
		for (int i = lastArrayIndex; i >= 0; i--) {
			currentArrayIndex = i;
			currentPosition = breaks.get(currentArrayIndex);
			if (currentPosition < offset)
				return currentPosition;
		}
		return DONE;
	}

	@Override
	public void setText(CharacterIterator newText) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void setText(String newText) {
		// Recomputes everything for the new string. An empty string gives lastCharIndex -1, no
		// loop passes, and breaks [0, 0].
		text = newText;
		lastCharIndex = text.length() - 1;
		currentArrayIndex = 0;
		currentPosition = 0;
		breaks = new ArrayList<Integer>();
		findBreaks();
	}

	private void findBreaks() {
		// ppc counts the characters since the last break. A run of \n or \r only sets inLineBreak,
		// and the break lands on the first character after the run. For "ab\n\ncd" the 'c' at 4
		// arrives with ppc 5, above the minimum of 1, so breaks become [0, 4], and the closing add
		// gives [0, 4, 6].
		breaks.add(0);
		boolean inLineBreak = false, addedLast = false;
		int ppc = 0;
		for (int i = 0; i <= lastCharIndex; i++) {
			ppc++;
			char c = text.charAt(i);
			// Once the count reaches the maximum, the break goes just after the next period or
			// semicolon, at i + 1, and the count restarts.
			if (ppc >= iMaxCharInParagraph) // para too long. Check period, semicolon
			{
				if (c == '.' || c == ';') {
					breaks.add(i + 1);
					if (i == lastCharIndex)
						addedLast = true;
					inLineBreak = false;
					ppc = 0;
				}
			}
			if (c == '\n' || c == '\r') // new para/line candidate
			{
				if (!inLineBreak)
					inLineBreak = true;
			} else { // NOT new para/line candidate
				if (inLineBreak) { // possible new para/line
					// A segment that is too short moves the most recent break to i instead of
					// adding one, so it joins the segment before it.
					if (ppc <= iMinCharInParagraph) {
						breaks.set(breaks.size() - 1, i);
					} // para EITHER too short
					else {
						breaks.add(i);
					} // OR long enough to add as new break
					// addedLast marks a break made on the final character, which stops the closing
					// break at the text length from being added after the loop.
					if (i == lastCharIndex)
						addedLast = true;
					inLineBreak = false;
					ppc = 0;
				}
			}
		}
		if (!addedLast)
			breaks.add(lastCharIndex + 1);
		// Kept for the scans in following, preceding and next(n).
		lastArrayIndex = breaks.size() - 1;
	}

	public static void printEachForward(BreakIterator boundary, String source) {
		int start = boundary.first();
		// Pairs each boundary with the next one as start-inclusive, end-exclusive substrings until
		// next returns DONE.
		for (int end = boundary.next(); end != DONE; start = end, end = boundary.next()) {
			System.out.println(source.substring(start, end));
		}
	}

	public static void printLast(BreakIterator boundary, String source) {
		int end = boundary.last();
		// Prints the text between the cursor left by last() and the break before it.
		int start = boundary.previous();
		System.out.println(source.substring(start, end));
	}

	public static void main(String[] args) {
		// With the default bounds, breaks fall at 0, at the 'F' after the blank line, and at the
		// text length. Two segments are printed, the first ending with both newlines.
		String text = "hello! Hello! What awful weather we have had recently.\n\nFinally summer is on its way. At last.";
		BreakIterator sentenceBreakIterator = BreakIterator.getSentenceInstance();
		sentenceBreakIterator.setText(text);
		BreakIterator paraBreakIterator = ExtendedBreakIterator.getParagraphInstance();
		paraBreakIterator.setText(text);
		printEachForward(paraBreakIterator, text);
	}
}
