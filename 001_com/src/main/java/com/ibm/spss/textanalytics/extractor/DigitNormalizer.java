package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DigitNormalizer extends NonLingEntityNormalizer {

	private static final Logger	log	= LogManager.getLogger(DigitNormalizer.class.getName());

	/**
	 * These fields are the state of one convert call. They are reset at its start, and normalize
	 * reads iTempPower afterwards.
	 */
	public long					lTotal;
	public long					lMult;
	public long					lOldPre;
	public long					lNewMult;
	public long					lSuffix;
	public int					iTempPower;

	/**
	 * When initialised the resource file is read and loaded in memory. When a number is encountered we iterate on the
	 * map from the longest piece to the shortest one and find out if there is an entry for this one. If there is an
	 * entry, the information is stored in a Litteral object.
	 *
	 */

	public enum Action {
		NUM, PREFIX, POWPREFIX, SUFFIX, INVERT, SUPPRESS, REPLACE
	};

	class Litteral {
		public String	sString;
		public Action	action;
		public long			lValue;
	}

	/**
	 * Keys are sorted from longest to shortest, and findLitteral relies on this to prefer the
	 * longest matching entry.
	 */
	Map<Integer, List<Litteral>>	m_dico	= new TreeMap<Integer, List<Litteral>>(Collections.reverseOrder());

	DigitNormalizer(String name, NonLingEntityNormalizers root, SPSSMLRawBean rawBean) {
		super(name, root, rawBean);
	}

	@Override
	public int initialize(Language language) {

		int ret = 0;

		// If already initialized, does nothing.
		if (m_bInitialized) {
			if (m_language == language) {
				return 0;
			}
		}

		// Clears the previous language's entries so they do not mix with the new ones. The
		// instance stays uninitialized when loading fails.
		m_dico.clear();
		if ((ret = loadResource(language, m_sName)) >= 0) {
			m_bInitialized = true;
			m_language = language;
		}

		return ret;
	}

	@Override
	String normalize(String sString) throws NonLingNormalizerException {
		return (normalize(sString, false));
	}

	public String normalize(String sString, boolean bWithoutAmbiguity) throws NonLingNormalizerException {

		String sLitteral = sString;
		String sNormalizedNumber;
		int pos;

		// The text is treated as words when it is empty, a single non-digit, or contains any
		// character other than digits, comma, dot, space, plus or minus.
		if ((sString.length() < 1)
				|| ((sString.length() == 1) && (StringUtil.find_first_not_of(sString, "0123456789") != -1))
				|| (StringUtil.find_first_not_of(sString, "0123456789,. +-") != -1)) {
			// If it is not a number the part of the string composed
			// only with digits is looked for.

			// --------------
			// Converts a litteral to a string number
			// --------------
			long lValue = convert(sLitteral, bWithoutAmbiguity);
			if (lValue == -1) {
				// Japanese input must convert or fail; other languages give back the text
				// unchanged apart from trimming.
				if (m_language == Language.ja) {
					throw (new NonLingNormalizerException("Digit can't be normalized: " + sLitteral));
				}
				else {
					return (sString.trim());
				}
			}

			String value = Long.toString(lValue);

			// Powers counted while no total existed are added here as zeros. This keeps the long
			// value small.
			for (int ii = 0; ii < iTempPower; ii++)
				value = value + "0";

			sNormalizedNumber = value;

		}
		else {
			/*
			 * The string we are normalizing is already a string of digits possibly mixed with the other characters
			 * (space, plus, minus comma and dot). We have to :
			 *
			 * Remove the space and plus characters and the last minus (a dash may indicate a range of numbers).
			 * Manage the commas and dots. Remove the preceeding zeros, possibly keeping a zero in front of the
			 * decimal point.
			 *
			 * Finally return a normalized number.
			 */
			sString = StringUtil.stringRemoveChars(sString, " +");

			if (sString.charAt(sString.length() - 1) == '-') {
				sString = StringUtil.erase(sString, sString.length() - 1);
			}

			// -------------------------------------------------------------
			// Manages comma and dots that can separate decimals or thousands
			// -------------------------------------------------------------
			sString = manageDotComma(sString, bWithoutAmbiguity);

			pos = 0;

			// -------------------------------------------------
			// Removes preceding zeros
			// -------------------------------------------------
			pos = StringUtil.find_first_not_of(sString, "0");

			// Case of number only composed with zeros
			if ((pos == 0) || (pos == -1)) {
				if (pos == -1) {
					sString = "0";
				}
			}
			else {
				// ---------------------------------------------------------
				// Case when the number should start with a zero (0.xxxx)
				// ---------------------------------------------------------
				if ((sString.charAt(pos) == '.') || (sString.charAt(pos) == ',')) {
					pos--;
				}

				if (pos != 0) {
					sString = StringUtil.erase(sString, 0, pos);
				}

			}

			sNormalizedNumber = sString;

		}

		sString = "";

		if (sNormalizedNumber == ".") {
			sString = "0";
			return (sString);
		}

		sString = sNormalizedNumber;

		return (sString);

	}

	@Override
	int manageResourceLine(String sLine) {
		// ------------------------------------------
		// Fields are separated by colons: string, action and value
		// ------------------------------------------
		String[] elems = sLine.split(":");

		if (elems.length == 3) {
			String str = elems[0], action = elems[1];
			// A value that is not a whole number makes Long.parseLong throw.
			long lValue = Long.parseLong(elems[2].trim());
			String sStr = str;

			sStr = StringUtil.stringRemoveChars(sStr, " ");
			// Keys are stored without spaces or a trailing dot so that they match text after
			// convert strips spaces and manageDotComma strips a final separator.
			if (sStr.charAt(sStr.length() - 1) == '.') {
				sStr = StringUtil.erase(sStr, sStr.length() - 1);
			}

			addLitteral(sStr, action, lValue);

		}
		else {
			log.warn("Badly formatted line: " + sLine + " in normalization initialization file: ");
		}

		return (0);
	}

	private int act(Litteral litteral) {
		int ret = 0;

		switch (litteral.action) {
		case NUM:
			ret = num(litteral.lValue);
			break;
		case PREFIX:
			ret = prefix(litteral.lValue);
			break;
		case POWPREFIX:
			ret = powprefix(litteral.lValue);
			break;
		case SUFFIX:
			ret = suffix(litteral.lValue);
			break;
		case INVERT:
			ret = invert();
			break;
		// SUPPRESS and REPLACE entries change no value; their text is only erased by convert.
		default:
			break;
		}

		return (ret);
	}

	/**
	 * Add the last record if any with the Prefix logic and add the number to the total.
	 *
	 * @param lValue
	 */
	private int num(long lValue, int iDecimal) {
		long val = lValue;

		// A power count left by powprefix is turned into a 10^n prefix before this number is
		// added. Only the part not already kept as trailing zeros in iTempPower is used, and more
		// than 9 fails.
		if (lNewMult != 0) {
			if (lNewMult - iTempPower > 9) {
				return (-1);
			}
			if ((prefix(power(10, (int) (lNewMult - iTempPower)))) < -1) {
				return (-1);
			}
		}

		if (lSuffix != 0) {
			val += lSuffix;
			lSuffix = 0;
		}

		if (iTempPower > iDecimal) {
			iTempPower -= iDecimal;
			iDecimal = 0;
		}

		// Worked example for "1.5 million" with million as powprefix 6: digits give val 15 and
		// iDecimal 1. iTempPower drops from 6 to 5, lAdd is 15, and normalize appends five zeros
		// to give 1500000.
		long lAdd = (val * lMult) / power(10, iDecimal);
		if ((Long.MAX_VALUE - lAdd) < lTotal) {
			return (-1);
		}

		// In English, a value no larger than the running total multiplies it instead of adding.
		// Because words are read right to left, 3 followed by 20 adds to 23, but 20 followed by 3
		// multiplies to 60.
		if ((lAdd <= lTotal) && (m_language == Language.en)) {
			lTotal *= lAdd;
		}
		else {
			lTotal += lAdd;
		}
		lNewMult = 0;

		return (0);
	}

	private int num(long lValue) {
		return (num(lValue, 0));
	}

	/**
	 * Register the suffix to be added to the next number.
	 *
	 * @param lValue
	 */
	private int suffix(long lValue) {
		lSuffix = lValue;

		return (0);
	};

	/**
	 * each a prefix is detected, the current value of the multiplicator is taken into account and the new prefix is
	 * stored for it becomes the current one and so on.
	 *
	 * @param lValue
	 */
	private int prefix(long lValue) {

		long pre = lValue;

		// A larger scale word starts a new multiplier, and a smaller one scales the current one.
		// Read right to left, "hundred thousand" gives 1000 and then 100 times 1000.
		if (pre > lOldPre) {
			lMult = 1;
		}

		// This is checked by division so the check cannot itself overflow.
		if (Long.MAX_VALUE / lMult < pre) {
			return (-1);
		}

		lMult *= pre;
		lOldPre = pre;
		lNewMult = lValue;

		return (0);
	}

	private int powprefix(long lValue) {

		// A smaller pending power is flushed as a count of one before a larger power is taken.
		if ((lNewMult != 0) && (lNewMult < lValue)) {
			num(1);
		}

		//
		// While nothing has been totalled yet, the temporary power is updated in order to know in the end of the
		// analysis how many zeros are to be added at the end of the result
		//
		if (lTotal == 0) {
			lNewMult += lValue;
			iTempPower += lValue;
		}
		else {
			lNewMult += lValue;
		}

		return (0);
	}

	private int invert() {
		lTotal *= -1;
		return (0);
	}

	private Litteral findLitteral(String sString) {
		Litteral litteral;
		List<Litteral> lLitterals;
		int pos;

		//
		// For all lengths of pieces of the string let's see if we have an entry in the dictionary.
		// Note that the lengths are sorted from biggest to smaller.
		//
		for (Integer val : m_dico.keySet()) {
			//
			// All the entries of the same size are tested
			//
			lLitterals = m_dico.get(val);
			for (Litteral litteral2 : lLitterals) {
				litteral = litteral2;

				//
				// If the entry is located at the end of the string we keep it
				//
				if ((pos = sString.lastIndexOf(litteral.sString)) != -1) {
					// An entry counts only when it ends the string, because convert consumes the
					// text from the end.
					if (pos + litteral.sString.length() == sString.length()) {
						return (litteral);
					}
				}

			}
		}

		return (null);
	}

	private void addLitteral(String sString, String sAction, long lValue) {

		Litteral litteral = new Litteral();

		litteral.sString = sString;

		if (sAction.equalsIgnoreCase("num")) {
			litteral.action = Action.NUM;
		}
		else if (sAction.equalsIgnoreCase("prefix")) {
			litteral.action = Action.PREFIX;
		}
		else if (sAction.equalsIgnoreCase("powprefix")) {
			litteral.action = Action.POWPREFIX;
		}
		else if (sAction.equalsIgnoreCase("suffix")) {
			litteral.action = Action.SUFFIX;
		}
		else if (sAction.equalsIgnoreCase("invert")) {
			litteral.action = Action.INVERT;
		}
		else if (sAction.equalsIgnoreCase("sub")) {
			litteral.action = Action.SUPPRESS;
		}

		litteral.lValue = lValue;

		//
		// Copy of the litteral in the map is done according to the length of the expression of the litteral
		//
		if (!m_dico.containsKey(sString.length())) {
			List<Litteral> lnewLiteral = new ArrayList<Litteral>();
			m_dico.put(sString.length(), lnewLiteral);
		}

		List<Litteral> lLiteral = m_dico.get(sString.length());
		lLiteral.add(litteral);

		return;

	}

	private String manageDotComma(String sNumber, boolean bWithoutAmbiguity) {

		//
		// Corrects bad spaces in numbers
		//
		sNumber = sNumber.replaceAll("\\. ", " ");

		//
		// Last comma separates decimals or thousands
		//
		int pos1, pos2;
		if ((pos1 = StringUtil.find_last_of(sNumber, ",.")) != -1) {
			char car1 = sNumber.charAt(pos1);
			if ((pos1 != 0) && ((pos2 = StringUtil.find_last_of(sNumber, ",.", pos1 - 1)) != -1)) {
				//
				// if dots and comma are different.
				// last is decimal
				//
				// Here the comma or the dot is the decimal point
				// All the other are removed
				char car2 = sNumber.charAt(pos2);
				// Repeated identical separators are thousands separators: "1.234.567" becomes
				// "1234567".
				if (car1 == car2) {
					sNumber = StringUtil.stringRemoveChars(sNumber, ".,");
				}
				else {
					// With mixed separators, the last one is the decimal point: "1.234,50" becomes
					// "1234.5".
					switch (car1) {
						case ',':
							sNumber = StringUtil.stringRemoveChars(sNumber, ".");
							sNumber = sNumber.replaceAll(",", ".");
							break;
						case '.':
							sNumber = StringUtil.stringRemoveChars(sNumber, ",");
							break;
					}

					while (sNumber.charAt(sNumber.length() - 1) == '0') {
						sNumber = StringUtil.erase(sNumber, sNumber.length() - 1);
					}
				}

			}
			else {

				// The last comma or dot is  the unique one
				switch (car1) {
					case ',':
						// With a single separator and exactly three digits after it, only "000" is
						// taken as thousands. "1,250" is kept as is unless the comma is forced to
						// be decimal.
						if (sNumber.length() - pos1 - 1 == 3) {
							if (bWithoutAmbiguity) {
								// In strong ambiguity resolution mode the comma is taken as the decimal point
								sNumber = sNumber.replaceAll(",", ".");
							}
							else {
								// we check if the last three digits are zeros.
								// This reveals an ambiguity, either the comma is for 3 decimals or 3 digits for
								// thousands
								// At the moment we set the policy thousands separators.
								String sPossibleDecimalPart = sNumber.substring(pos1 + 1);
								if (sPossibleDecimalPart.equalsIgnoreCase("000")) {
									// Remove thousand
									sNumber = StringUtil.stringRemoveChars(sNumber, ",");
								}
							}
						}
						else {
							//
							// Change comma to dot
							//
							sNumber = sNumber.replaceAll(",", ".");
							while (sNumber.charAt(sNumber.length() - 1) == '0') {
								sNumber = StringUtil.erase(sNumber, sNumber.length() - 1);
							}
							if (sNumber.charAt(sNumber.length() - 1) == '.') {
								sNumber = StringUtil.erase(sNumber, sNumber.length() - 1);
							}
						}

						break;

					case '.':
						if (sNumber.length() - pos1 - 1 == 3) {
							String sPossibleDecimalPart = sNumber.substring(pos1 + 1);
							if (sPossibleDecimalPart.equalsIgnoreCase("000")) {
								// Remove thousand
								sNumber = StringUtil.stringRemoveChars(sNumber, ".");
							}
						}
						else {
							//
							// Remove final zeros
							//
							while (sNumber.charAt(sNumber.length() - 1) == '0') {
								sNumber = StringUtil.erase(sNumber, sNumber.length() - 1);
							}
							if (sNumber.charAt(sNumber.length() - 1) == '.') {
								sNumber = StringUtil.erase(sNumber, sNumber.length() - 1);
							}
						}

						break;
				}
			}

		}

		if (sNumber.length() != 0) {
			//
			// Remove possible dot or comma if at the end
			//
			if ((sNumber.charAt(sNumber.length() - 1) == ',')
					|| (sNumber.charAt(sNumber.length() - 1) == '.')) {
				sNumber = StringUtil.erase(sNumber, sNumber.length() - 1);
			}

			//
			// Put a zero if comma is at the beginning
			//
			if ((sNumber.charAt(0) == ',') || (sNumber.charAt(0) == '.')) {
				sNumber = "0" + sNumber;
			}
		}

		return (sNumber);
	}

	/**
	 * There is no overflow check here; num limits its exponent to 9.
	 */
	static long power(long lValue, int iExp) {
		long lResult = 1;

		for (int ii = 0; ii < iExp; ii++) {
			lResult *= lValue;
		}

		return (lResult);
	}

	long convert(String sLitteral, boolean bWithoutAmbiguity) {
		String sTemp;
		int pos, ii;
		long lValue;

		sTemp = sLitteral;

		//
		// No uppercase
		//
		sTemp = sTemp.toLowerCase();
		//
		// Hypens, space specials and puntuation
		//
		sTemp = manageDotComma(sTemp, bWithoutAmbiguity);

		// If all the characters are digits, dots, commas, spaces, plus and minus there is no litteral to convert.

		if (StringUtil.find_first_not_of(sTemp, "0123456789,. +-") == -1) {
			return (-1);
		}

		//
		// Remove determiners and articles.
		//
		sTemp = sTemp.replaceAll(" and ", "");
		sTemp = sTemp.replaceAll(" a ", "");
		sTemp = sTemp.replaceAll(" of ", "");
		sTemp = sTemp.replaceAll(" und ", "");
		sTemp = sTemp.replaceAll(" de ", "");
		sTemp = sTemp.replaceAll(" d' ", "");
		sTemp = sTemp.replaceAll(" d'", "");
		sTemp = sTemp.replaceAll(" et ", "");
		sTemp = sTemp.replaceAll(" y ", "");
		sTemp = sTemp.replaceAll(" e ", "");
		sTemp = sTemp.replaceAll(" di ", "");
		sTemp = sTemp.replaceAll(" en ", "");

		sTemp = sTemp.replaceAll("-en-", "");

		sTemp = sTemp.replaceAll("tweeen", "twee");
		sTemp = sTemp.replaceAll("drieen", "drie");

		//
		// Remove spaces and dashes
		//
		sTemp = StringUtil.stringRemoveChars(sTemp, " -");

		if (sTemp.isEmpty()) {
			return (-1);
		}

		// ------------------------------------------------------------------------------
		// Scan from the end of the sTempring to the beginning looking for the biggest
		// piece of sLitteral found in the dictionary the piece is erased from the
		// expression and the values for the algebra way computation are updated
		// accordingly.
		// ------------------------------------------------------------------------------
		lNewMult = 0L;
		lSuffix = 0L;
		lOldPre = 0L;
		lTotal = 0L;
		lMult = 1;
		iTempPower = 0;
		Litteral litteral = new Litteral();
		while ((pos = sTemp.length()) != 0) {
			// Search a dictionary entry
			if ((litteral = findLitteral(sTemp)) != null) {
				if (act(litteral) < 0) {
					return (-1);
				}
				// Drops the matched tail and scans the rest again.
				sTemp = StringUtil.erase(sTemp, pos - litteral.sString.length());
				continue; // Start over
			}

			// ----------------------------------------------------------------
			// If the numbers are of ordinal type (1st, 4th, 12nd), we remove
			// the last two characters
			// ----------------------------------------------------------------
			pos = sTemp.length();
			// Ordinal endings are stripped only when no dictionary entry matched the end.
			if (pos >= 2) {
				String sSuffix = sTemp.substring(pos - 2);
				if (sSuffix.equals("st") || sSuffix.equals("nd") || sSuffix.equals("rd") || sSuffix.equals("th")) {
					sTemp = StringUtil.erase(sTemp, pos - 2);
					pos = sTemp.length();
				}
			}

			ii = 0;

			// ---------------------------------------------------------------------------------
			// Numbers are converted to real values. A dot splits the number in whole and
			// decimals.
			// ---------------------------------------------------------------------------------
			int decimal = 0;

			lValue = 0;
			while ((pos != 0)
					&& (((sTemp.charAt(pos - 1) >= '0') && (sTemp.charAt(pos - 1) <= '9')) || (sTemp.charAt(pos - 1) == '.'))) {
				if (sTemp.charAt(pos - 1) == '.') {
					decimal = ii;
				}
				else {
					// Digits are read right to left. Once the dot has been passed, the exponent
					// skips its position. For "1.5", 5 counts as 5 and 1 counts as 10, giving
					// lValue 15 and decimal 1.
					lValue += ((sTemp.charAt(pos - 1) - '0') * power(10, decimal != 0 ? ii - 1 : ii));
				}
				ii++;
				pos--;
			}

			// This also stops the scan when the end of the string is neither a dictionary entry
			// nor a digit. In that case ii is 0 and nothing would be erased, so the loop would
			// never end. A literal zero fails here too.
			if (lValue == 0) {
				return (-1);
			}

			// ---------------------------------------------------------------
			// Make the addition of this number to the general computation
			// ---------------------------------------------------------------
			if (num(lValue, decimal) < 0) {
				return (-1);
			}
			sTemp = StringUtil.erase(sTemp, sTemp.length() - ii);
		}

		// A power word at the far left, with no number before it, applies to 1.
		if (lNewMult != 0) {
			num(1);
		}

		return (lTotal);
	}

}
