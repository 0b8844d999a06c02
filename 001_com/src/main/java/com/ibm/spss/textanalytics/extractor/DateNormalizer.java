/*
 * Turns a date expression into a numeric or month-name form. It splits the text into fields, gives
 * each field the role of day, month or year, and formats the result for the current language. A
 * first pass classifies the clear cases: month names from the resource, number words through the
 * shared "Digit" normalizer, numbers with a suffix as days, and numbers above 31 as years. A
 * second pass assigns the leftover numbers by language and, for English, by the US or European
 * setting read from the resource. When the roles conflict, the input is returned unchanged; a
 * second month name or an unreadable word throws NonLingNormalizerException.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DateNormalizer extends NonLingEntityNormalizer {
	
	// bean to store date fields (day, month, year)
	class DateField {
		public String sValue;
		public int lValue;
		public boolean bAnalyzed;
	}
	
	/**
	 * Set from a "format" resource line. Any value other than "US" selects day-before-month
	 * reading and year-first English output.
	 */
	boolean m_bEuropeanFormat;
	/**
	 * Maps every name and alias to its month number. The first key in descending order that starts
	 * with a field's text is the one that wins.
	 */
	Map<String, Integer> m_mapMonths = new TreeMap<String, Integer>(Collections.reverseOrder());
	/**
	 * Holds the first name given for each month, used whenever the output spells out the month.
	 */
	String [] m_lMonths = new String[12];
	
	public DateNormalizer(String name, NonLingEntityNormalizers normalizers, SPSSMLRawBean bean) {
		super(name,normalizers,bean);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.extractor.NonLingEntityNormalizer#initialize(com.ibm.spss.textanalytics.Language)
	 */
	@Override
	public int initialize(Language language) {
		int ret = 0;
		if (m_bInitialized && m_language == language) {
			return 0;
		}
		m_mapMonths.clear();
		if ((ret=loadResource(language,m_sName))>=0) {
			m_bInitialized = true;
			m_language = language;
		}
		return ret;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.extractor.NonLingEntityNormalizer#normalize(java.lang.String)
	 */
	@Override
	String normalize(String sString) throws NonLingNormalizerException {
		
		List<DateField> dateFields = new ArrayList<DateField>();
		
		String sTempString = sString;
		sTempString = sTempString.replace("of", "");
		sTempString = sTempString.replace("de ", "");
		
		//
		// Count the number of analyzed fields
		int nbAnalyzed = 0;
		
		
		//
		// month value
		int iMonth = 0;
		//
		// day value
		int iDay = 0;
		//
		// year value
		int iYear = -1;
		
		DateField dateField = new DateField();
		
		int pos_numeric = -1;
		int pos_begin = 0;
		int pos_end = -1;
		
		boolean bYear = false;
		
		// Removes dots that act as thousands separators, so "2.015" becomes "2015". All-numeric
		// input such as "12.03.2015" skips this step, so its dots still split the day, month and
		// year.
		if (StringUtil.find_first_not_of(sTempString,"0123456789.",pos_begin) != -1) {
			while ((pos_end = sTempString.indexOf(".", pos_begin)) != -1) {
				
				if ((pos_end == 0 || Character.isDigit(sTempString.charAt(pos_end-1))) && 
						(pos_end == (sTempString.length() - 4) || (pos_end + 3 < sTempString.length() && Character.isDigit(sTempString.charAt(pos_end+1)) && Character.isDigit(sTempString.charAt(pos_end+2)) && Character.isDigit(sTempString.charAt(pos_end+3))))) {
					sTempString = StringUtil.erase(sTempString,pos_end,pos_end+1);
				}
				pos_begin = pos_end + 1;
			}
		}
		
		String delimiters = " ./-,";
		
		pos_begin = 0;
		pos_end = -1;
		
		// Splits on space, dot, slash, hyphen and comma. A token like "jan15" yields "jan" first,
		// and because pos_begin moves only up to the digit, "15" is taken on the next round.
		while ((pos_end = StringUtil.find_first_of(sTempString,delimiters,pos_begin)) != -1) {
			if (pos_end == pos_begin) {
				// skip consecutive delimiters
				pos_begin++;
			} else {
				String sValue = sTempString.substring(pos_begin, pos_end);
				if ((pos_numeric = StringUtil.find_first_of(sValue,"0123456789.")) != 0 && pos_numeric != -1) {
					dateField = new DateField();
					dateField.sValue = sValue.substring(0,pos_numeric);
					dateField.lValue = 0;
					dateField.bAnalyzed = false;
					dateFields.add(dateField);
					pos_begin += pos_numeric;
				} else {
					dateField = new DateField();
					dateField.sValue = sTempString.substring(pos_begin,pos_end);
					dateField.lValue = 0;
					dateField.bAnalyzed = false;
					dateFields.add(dateField);
					pos_begin = pos_end + 1;
					if (sTempString.charAt(pos_end) == ',') {
						// the field is followed by a comma => the next one could be a year
						bYear = true;
					}
				}
			}
		}
		
		// The last token gets the same letter/digit split. After a comma it is taken as the year
		// if it parses to a non-zero number, as in "May 5, 2015".
		if (pos_begin != sTempString.length()) {
			String sValue = sTempString.substring(pos_begin);
			dateField = new DateField();
			if ((pos_numeric = StringUtil.find_first_of(sValue,"0123456789.")) != 0 && pos_numeric != -1) {
				dateField.sValue = sValue.substring(0, pos_numeric);
				dateField.bAnalyzed = false;
				dateFields.add(dateField);
				pos_begin += pos_numeric;
				dateField = new DateField();
			}
			
			dateField.sValue = sTempString.substring(pos_begin);
			dateField.lValue = 0;
			if (bYear && (dateField.lValue = StringUtil.atoi(dateField.sValue)) != 0) {
				dateField.bAnalyzed = true;
				nbAnalyzed++;
				iYear = dateField.lValue;
			} else {
				dateField.bAnalyzed = false;
			}
			dateFields.add(dateField);
		}
		
		Iterator<DateField> itDateField = dateFields.iterator();
		boolean bYearInLastPosition = false;
		// pos counts only the fields not fixed by the step above, so a year found as the third
		// such field marks year-last order.
		int pos = 1;
		while (itDateField.hasNext()) {
			dateField = itDateField.next();
			if (dateField.bAnalyzed) {
				continue;
			}
			dateField.sValue = dateField.sValue.replace(".", "");
			// An atoi result of 0 means the field is read as text: first as a prefix of any month
			// name in the resource, then as a number written in words.
			if ((dateField.lValue = StringUtil.atoi(dateField.sValue)) == 0) {
				Iterator<String> itMonths = m_mapMonths.keySet().iterator();
				while (itMonths.hasNext()) {
					String key = itMonths.next();
					if (key.startsWith(dateField.sValue.toLowerCase())) {
						dateField.lValue = m_mapMonths.get(key);
						dateField.bAnalyzed = true;
						nbAnalyzed++;
						if (iMonth != 0) {
							throw new NonLingNormalizerException("Time can't be normalized");
						}
						iMonth = m_mapMonths.get(key);
						break;
					}
				}
				if (dateField.lValue == 0) {
					DigitNormalizer digitNormalizer = (DigitNormalizer)m_normalizers.getNormalizer("Digit");
					if (digitNormalizer.initialize(m_language) >=0) {
						dateField.lValue=(int)digitNormalizer.convert(dateField.sValue, true);
						if (dateField.lValue == -1) {
							// the field is not a number in words
							throw new NonLingNormalizerException("Time can't be normalized");
						}
						dateField.bAnalyzed = true;
						nbAnalyzed++;
						iDay = dateField.lValue;
					}
				}
			} else {
				// A number with trailing text, such as "15th", becomes the day. A plain number
				// above 31 becomes the year if no year is set yet. Smaller plain numbers wait for
				// the second pass.
				if (StringUtil.find_first_not_of(dateField.sValue,"0123456789") != -1) {
					dateField.bAnalyzed = true;
					nbAnalyzed++;
					iDay = dateField.lValue;
				} else {
					if (iYear == -1 && dateField.lValue > 31) {
						dateField.bAnalyzed = true;
						nbAnalyzed++;
						iYear = dateField.lValue;
						if (pos == 3) {
							bYearInLastPosition = true;
						}
					}
				}
			}
			pos++;
		}
		// Once at least one role is fixed, each leftover number fills the remaining roles in an
		// order set by the language and format. A value that fits no role clears bCompliant.
		if (nbAnalyzed != 0) {
			// traitement des dates non analyses
			itDateField = dateFields.iterator();
			boolean bCompliant = true;
			while (itDateField.hasNext()) {
				dateField = itDateField.next();
				if (dateField.bAnalyzed) {
					continue;
				}
				switch (m_language) {
				case en:
					if (iYear != -1) {
						if (iMonth != 0) { // format American or European
							if (iDay == 0 && dateField.lValue <= 31) {
								iDay = dateField.lValue;
							} else {
								bCompliant = false;
							}
						} else if (bYearInLastPosition) { // format American or European
							if (m_bEuropeanFormat) { // format European
								if (iDay == 0 && dateField.lValue <= 31) {
									iDay = dateField.lValue;
								} else if (iMonth == 0) {
									// ambiguous format
									if (dateField.lValue <= 12) {
										iMonth = dateField.lValue;
									} else {
										iMonth = iDay;
										if (dateField.lValue <= 31) {
											iDay = dateField.lValue;
										} else {
											bCompliant = false;
										}
									}
								}
							} else { 						// format American
								// ambiguous format
								if (iMonth == 0 && dateField.lValue <= 12) {
									iMonth = dateField.lValue;
								} else if (iDay == 0) {
									if (dateField.lValue <= 31) {
										iDay = dateField.lValue;
									} else {
										bCompliant = false;
									}
								}
							}
						} else {
							if (dateField.lValue <= 12) {
								iMonth = dateField.lValue;
							} else if (iDay == 0 && dateField.lValue <= 31) {
								iDay = dateField.lValue;
							}
						}
					} else {
						// No year has been found yet, so the leftover number is taken as the year.
						iYear = dateField.lValue;
					}
					break;
				default:
					// Other languages fill the day first, then the month if the value is 12 or
					// less, then the year.
					if (iDay != 0) { // format European
						if (iMonth != 0) {
							if (iYear == -1) {
								iYear = dateField.lValue;
							}
						} else if (dateField.lValue <= 12) {
							iMonth = dateField.lValue;
						} else {
							bCompliant = false;
						}
					} else if (dateField.lValue <= 31) {
						iDay = dateField.lValue;
					} else {
						bCompliant = false;
					}
					break;
				}
			}
			// Input that is not compliant, or that has no month, is returned as the original text.
			if (bCompliant) {
				String date;
				switch (m_language) {
				case en:
					if (iDay != 0 && iMonth != 0) {
						// Years of 100 or more print in full, 0 to 99 print as two digits, and -1
						// drops the year. So day 25, month 12, year 2015 gives "12/25/2015" in US
						// format and "2015/12/25" in European format.
						if (iYear >= 100) {
							if (m_bEuropeanFormat) {
								date = String.format("%d/%02d/%02d", iYear, iMonth, iDay);
							} else {
								date = String.format("%02d/%02d/%d", iMonth, iDay, iYear);
							}
						} else if (iYear >= 0) {
							if (m_bEuropeanFormat) {
								date = String.format("%02d/%02d/%02d", iYear, iMonth, iDay);
							} else {
								date = String.format("%02d/%02d/%02d", iMonth, iDay, iYear);
							}
						} else {
							// iYear is -1 here, so the month name and the day are printed without
							// a year.
							date = String.format("%s %02d", m_lMonths[iMonth-1], iDay);
						}
						sString = date;
					} else if (iMonth != 0) {
						if (iYear >= 100) {
							date = String.format("%s %d", m_lMonths[iMonth-1], iYear);
						} else if (iYear >= 0) {
							date = String.format("%s %02d", m_lMonths[iMonth-1], iYear);
						} else {
							date = String.format("%s", m_lMonths[iMonth-1]);
						}
						sString = date;
					}
					break;
				default:
					if (iDay != 0 && iMonth != 0) {
						if (iYear >= 100) {
							date = String.format("%02d/%02d/%02d", iDay, iMonth, iYear);
						} else if (iYear >= 0) {
							date = String.format("%02d/%02d/%02d", iDay, iMonth, iYear);
						} else {
							date = String.format("%d %s", iDay, m_lMonths[iMonth-1]);
						}
						sString = date;
					} else if (iMonth != 0) {
						if (iYear >= 100) {
							date = String.format("%s %d", m_lMonths[iMonth-1], iYear);
						} else if (iYear >= 0) {
							date = String.format("%s %02d", m_lMonths[iMonth-1], iYear);
						} else {
							date = String.format("%s", m_lMonths[iMonth-1]);
						}
						sString = date;
					}
					break;
				}
			}
		} else {
			// When no field could be classified, exactly three numbers are kept in input order:
			// "10.11.12" gives "10/11/12".
			if (dateFields.size() == 3) {
				String date = String.format("%02d/%02d/%02d", dateFields.get(0).lValue, dateFields.get(1).lValue, dateFields.get(2).lValue);
				sString = date;
			}
		}
		return sString;
	}
	/*
	 * (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.extractor.NonLingEntityNormalizer#manageResourceLine(java.lang.String)
	 */
	@Override
	int manageResourceLine(String sLine) {
		String[] lMonths = sLine.split(":");
		// A "format" line sets the format. Other lines take the form "number:name:aliases" and are
		// used only when the number is 1 to 12.
		if (lMonths[0].equalsIgnoreCase("format")) {
			m_bEuropeanFormat = !lMonths[1].equalsIgnoreCase("US");
		} else {
			int value = StringUtil.atoi(lMonths[0]);
			if (value >= 1 && value <= 12) {
				m_lMonths[value-1] = lMonths[1];
				m_mapMonths.put(lMonths[1], value);
				for (int i=2; i < lMonths.length; i++) {
					m_mapMonths.put(lMonths[i], value);
				}
			}
		}
		return 0;
	}
}
