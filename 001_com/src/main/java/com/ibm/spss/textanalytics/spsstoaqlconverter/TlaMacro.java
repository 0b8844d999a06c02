/*
 * Turns a macro's text value into an ordered list of sub expressions and writes AQL views from
 * that list. getTlaSubExprs scans the value character by character, splitting it at markup
 * characters into references, words and syntax pieces. It caches the result in tlaSubExpr until
 * setValue replaces the value, and generateAql, isSimpleViewSequence and getDependencies all read
 * that cached list. getLonguestValidType lets a '$' reference run across spaces when a longer name
 * is in the set of available types. generateAql writes either one union view or a chain of match,
 * unconsolidated, uncleansed and final views, all named from the sanitized macro name, an optional
 * type-reassignment infix and the language code.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import com.ibm.spss.textanalytics.Language;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds one macro's name and text value together with the parsed form of that value.
 */
public class TlaMacro {
	private String name;
	private String value;
	
	/**
	 * Cache of parsed sub expressions. An empty list means the value is not parsed yet or is
	 * empty, so getTlaSubExprs rebuilds it on the next call. The parser fills it in place.
	 */
	ArrayList<TlaSubExpr> tlaSubExpr = new ArrayList<TlaSubExpr>();
	
	/**
	 * @return name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * @return value
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * @param value
	 */
	public void setValue(String value) {
		this.value = value;
		// Dropping the old list makes getTlaSubExprs parse the new value instead of returning the
		// sub expressions of the previous one.
		tlaSubExpr = new ArrayList<TlaSubExpr>();
	}
	
	/**
	 * Get list of TlaSubExpr associated with the Value. The result is computed once and cached
	 * until the value is changed.
	 * 
	 * @param availableTypes a set of available concepts, used to resolve term type macros
	 * 
	 * @return the list of sub expressions
	 */
	public ArrayList<TlaSubExpr> getTlaSubExprs(Set<String> availableTypes) {
		
		// On a cache hit the list is returned as first parsed, so a different availableTypes set
		// passed later has no effect until setValue is called again.
		if (tlaSubExpr.size() > 0)
			return tlaSubExpr;
		
		// An empty value leaves the list empty, so nothing is cached and every call comes back
		// here. A value that was never set is null, and this line then throws
		// NullPointerException.
		if (getValue().length() == 0)
			return tlaSubExpr;
		
		// A value that is exactly "-" or "@" becomes a single sub expression, and the scan is
		// skipped.
		if (getValue().compareToIgnoreCase("-") == 0) {
			addTlaSubExpr(getValue(), availableTypes);
			return tlaSubExpr;
		} else if (getValue().compareToIgnoreCase("@") == 0) {
			addTlaSubExpr("@", availableTypes);
			return tlaSubExpr;
		}

		// syntax collects operator and brace text, while termTypeMacro collects a '$' reference or
		// a plain word. Most delimiters flush whichever buffer is non-empty before starting a new
		// piece, so pieces are emitted in the order they appear.
		StringBuffer syntax = new StringBuffer();
		StringBuffer termTypeMacro = new StringBuffer();
		
		// True between '{' and '}'. While it is set, every ordinary character stays in syntax
		// instead of starting a word.
		boolean bWordGap = false;

		for (int i = 0; i < getValue().length(); i++) {
			char ch = getValue().charAt(i);
			switch (ch) {
			// '$' closes any pending piece and starts a reference; the letters that follow reach
			// termTypeMacro through the default case.
			case '$':
				if (termTypeMacro.length() != 0) {
					addTlaSubExpr(termTypeMacro.toString(), availableTypes);
					termTypeMacro.delete(0, termTypeMacro.length());
				}
				if (syntax.length() != 0) {
					addTlaSubExpr(syntax.toString(), availableTypes);
					syntax.delete(0, syntax.length());
				}
				termTypeMacro.append(ch);
				break;
			case '|':
				if (termTypeMacro.length() != 0) {
					addTlaSubExpr(termTypeMacro.toString(), availableTypes);
					termTypeMacro.delete(0, termTypeMacro.length());
				}				
				if (syntax.length() != 0) {
					addTlaSubExpr(syntax.toString(), availableTypes);
					syntax.delete(0, syntax.length());
				}
				syntax.append(ch);
				break;
			case ')':
				if (termTypeMacro.length() != 0) {
					addTlaSubExpr(termTypeMacro.toString(), availableTypes);
					termTypeMacro.delete(0, termTypeMacro.length());
				}				
				if (syntax.length() != 0) {
					addTlaSubExpr(syntax.toString(), availableTypes);
					syntax.delete(0, syntax.length());
				}
				syntax.append(ch);
				break;
			case '(':
				if (termTypeMacro.length() != 0) {
					addTlaSubExpr(termTypeMacro.toString(), availableTypes);
					termTypeMacro.delete(0, termTypeMacro.length());
				}				
				if (syntax.length() != 0) {
					addTlaSubExpr(syntax.toString(), availableTypes);
					syntax.delete(0, syntax.length());
				}
				syntax.append(ch);
				break;
			// '!' is added to syntax without flushing, so it is emitted together with any operator
			// text just before it.
			case '!':
				syntax.append(ch);
				break;
			case '{':
				bWordGap = true;
				syntax.append(ch);
				break;
			case '}':
				syntax.append(ch);
				bWordGap = false;
				break;
			// Works like '(' except that syntax is flushed before the reference or word. A sub
			// expression that is exactly "?" is what the splitting pass below looks for.
			case '?':
				if (syntax.length() != 0) {
					addTlaSubExpr(syntax.toString(), availableTypes);
					syntax.delete(0, syntax.length());
				}
				if (termTypeMacro.length() != 0) {
					addTlaSubExpr(termTypeMacro.toString(), availableTypes);
					termTypeMacro.delete(0, termTypeMacro.length());
				}				
				syntax.append(ch);
				break;
			case ' ':
				// A space inside a plain word stays in the word, so "big cat" remains one piece.
				// After a '$' reference, the longest known type is tried first.
				boolean bspaceConsumed = false;
				if (termTypeMacro.length() != 0) {
					if (termTypeMacro.charAt(0) == '$') {
						// a type name may contain spaces: take the longest known type from here
						String type = getLonguestValidType(termTypeMacro.toString(), i, getValue(), availableTypes);
						// With no known type, the reference is emitted as scanned so far. Because
						// the buffer is then cleared, the space goes to syntax.
						if (type == null)
							addTlaSubExpr(termTypeMacro.toString(), availableTypes);
						else {
							addTlaSubExpr(type, availableTypes);
							if (type.length() > termTypeMacro.length()) {
								// Skips the characters already taken into the type. With value
								// "$big cat x", a space at i = 4, buffer "$big" and "big cat"
								// available, the type is "$big cat" (8 chars). Then i += 8 - 4 - 1
								// gives 7, and the loop increment resumes at index 8, the space
								// after "cat". The current space lies inside the type, hence
								// bspaceConsumed.
								i+= (type.length() - termTypeMacro.length()) - 1; 
								bspaceConsumed = true;
							}
						} 
						termTypeMacro.delete(0, termTypeMacro.length());
					} 
				}
				// The space joins the open word if there is one, otherwise syntax. addTlaSubExpr
				// later turns a trailing space into its own " " sub expression.
				if (!bspaceConsumed) {
					if (termTypeMacro.length() != 0) {
						termTypeMacro.append(' ');
					} else {
						syntax.append(' ');
					}
				}	
				break;
			// '@' is never buffered: both pending pieces are flushed, then it is emitted on its
			// own.
			case '@':
				if (termTypeMacro.length() != 0) {
					addTlaSubExpr(termTypeMacro.toString(), availableTypes);
					termTypeMacro.delete(0, termTypeMacro.length());
				}				
				if (syntax.length() != 0) {
					addTlaSubExpr(syntax.toString(), availableTypes);
					syntax.delete(0, syntax.length());
				}
				addTlaSubExpr("@", availableTypes);
				
				break;
			default:
				// Inside braces the character belongs to the syntax piece. Outside braces it ends
				// any syntax piece and extends the current word or reference.
				if (bWordGap)
					syntax.append(ch);
				else {
					if (syntax.length() != 0) {
						addTlaSubExpr(syntax.toString(), availableTypes);
						syntax.delete(0, syntax.length());
					}

					termTypeMacro.append(ch);

				}
				break;

			}
		}
		// Flushes whatever the scan left open, with the word or reference emitted before trailing
		// syntax.
		if (termTypeMacro.length() != 0) {
			addTlaSubExpr(termTypeMacro.toString(), availableTypes);
		}
		if (syntax.length() != 0) {
			addTlaSubExpr(syntax.toString(), availableTypes);
		}
		
		// a multi-word entry followed by '?' is split into one sub expression per token
		ArrayList<TlaSubExpr> tlaSubExpr2 = new ArrayList<TlaSubExpr>();
		// Holds a multi-word entry until the next sub expression shows whether a "?" follows it.
		String word ="";
		
		for (TlaSubExpr subexpr : tlaSubExpr) {
			// A multi-word entry is held back instead of added. An entry already held is re-added
			// first, as a new sub expression built from its text with the one-argument setValue.
			if (subexpr.isWord() && subexpr.getValue().contains(" ")) {
				if (!word.isEmpty()) {
					TlaSubExpr nsubExpr = new TlaSubExpr();
					nsubExpr.setValue(word);
					tlaSubExpr2.add(nsubExpr);
				}
				word = subexpr.getValue();
				continue;
			} else if (!word.isEmpty() && subexpr.getValue().equalsIgnoreCase("?")) {
				String[] ltoken = word.split(" ");
				for (String token : ltoken) {
					TlaSubExpr nsubExpr = new TlaSubExpr();
					nsubExpr.setValue(token);
				    tlaSubExpr2.add(nsubExpr);
				}
				
				word = "";
			} else {
				// Any other sub expression first releases the held entry with its text unchanged,
				// then is added itself below.
				if (!word.isEmpty()) {
					TlaSubExpr nsubExpr = new TlaSubExpr();
					nsubExpr.setValue(word);
					tlaSubExpr2.add(nsubExpr);
					word = "";
				}
			}
			tlaSubExpr2.add(subexpr);
		}
		if (!word.isEmpty()) {
			TlaSubExpr nsubExpr = new TlaSubExpr();
			nsubExpr.setValue(word);
			tlaSubExpr2.add(nsubExpr);
		}
		// The cache is refilled in place, so the same list object is returned on later calls.
		tlaSubExpr.clear();
		tlaSubExpr.addAll(tlaSubExpr2);		
		return tlaSubExpr;
	}

	/** Return the longuest valid term type starting with prefix.
	 * @param prefix is prefix string before some pos in value (used for term type macro evaluation).
	 * @param pos is position in value
	 * @param value is value string containing all tlaSubExpr required to evaluate a longuest valid term type macro
	 * @param availableTypes 
	 * @return the longuest valid term type from prefix, or null if none
	 */
	public static String getLonguestValidType(String prefix, int pos, String value, Set<String> availableTypes) {
		// text grows from the prefix one character at a time. At each space, markup character or
		// the end of value, the name without its first character is looked up, so the last hit is
		// the longest match. The prefix must be at least one character long for substring(1).
		StringBuffer text = new StringBuffer();
		text.append(prefix);
		
		String validType = null;
		
		// Scanning starts at pos, the space after the prefix, so the first check tests the prefix
		// alone.
		for (int i=pos;i<value.length();i++) {
			switch (value.charAt(i)) {
				case '$':
				case '{':
				case '}':
				case '?':
				case '(':
				case ')':
				case '|':
				case '!':
				case '@':
					// A markup character ends the candidate name, so the best match found so far
					// is returned, including the text up to this point.
					if (availableTypes.contains(text.substring(1)))
						validType = text.toString();
					return validType;
				case ' ':
					// A space is a possible end of a name, but scanning continues so that a name
					// with more words can replace this match.
					if (availableTypes.contains(text.substring(1)))
						validType = text.toString();
					break;
				default:
			}
			
			text.append(value.charAt(i));
		}
		// Reaching the end of value makes the whole remaining text a candidate.
		if (availableTypes.contains(text.substring(1)))
			validType = text.toString();

		return validType;
	}
	
	
	/**
	 * @param svalue
	 * @param availableTypes is a set of available concepts
	 */
	private void addTlaSubExpr(String svalue, Set<String> availableTypes) {
		// A lone space yields only the space sub expression below; any other text is stored
		// trimmed.
		if (!svalue.equalsIgnoreCase(" ")) {
			TlaSubExpr subExpr = new TlaSubExpr();
			subExpr.setValue(svalue.trim(), availableTypes);
			tlaSubExpr.add(subExpr);
		}

		// A trailing space becomes a separate " " sub expression after the text. For example, "a "
		// gives "a" then " ", and " " gives just " ".
		if (svalue.endsWith(" ")) {
			TlaSubExpr subExpr = new TlaSubExpr();
			subExpr.setValue(" ", availableTypes);
			tlaSubExpr.add(subExpr);
		}
	}
	
	
	/**
	 * generateAql
	 * 
	 * Writes the AQL views for this macro: a union of the referenced views when the macro
	 * is a simple sequence of references and tokens, otherwise a pattern extraction view
	 * followed by the consolidation views.
	 * 
	 * @param aql content
	 * @throws IOException 
	 */
	void generateAql(BufferedWriter aql, String lang, Set<String> availableTypes, boolean isTypeReassignment) throws IOException {
		// The list is parsed once, and every later loop walks it in the same order. That shared
		// order keeps the Ref and regex numbering aligned between the pattern and the from clause.
		ArrayList<TlaSubExpr> lsubexpr = getTlaSubExprs(availableTypes);
		int nbRegex = 1;
		for (TlaSubExpr subexpr : lsubexpr) {
			// For Japanese, each regex reference first gets its own view that extracts the regex
			// over 1 to 20 tokens of each sentence, numbered _regex1, _regex2 and so on in list
			// order.
			if (lang.equalsIgnoreCase("ja") && subexpr.isRegexRef()) {
				aql.write("create view "+ ConverterUtil.sanitizeName(getName()) + "_regex" + nbRegex + "_" + (isTypeReassignment ? "typeReassign_" : "") + lang + " as");aql.newLine();
				aql.write("select '"+getName()+"' as typeName, X.match as match");aql.newLine();
				aql.write("from ("); aql.newLine();
				aql.write("   extract regex /" + subexpr.getValue() + "/ on between 1 and 20 tokens in S.sentence as match"); aql.newLine(); 
				aql.write("   from Sentences_ja S) X");aql.newLine();
				aql.write("consolidate on X.match;"); aql.newLine();
				
				aql.newLine();
				// The output statement is written as an AQL comment, so the view is declared but
				// not output.
				aql.write("-- output view " +ConverterUtil.sanitizeName(getName()) + "_regex"+ nbRegex + "_" + (isTypeReassignment ? "typeReassign_" : "") + lang + ";");aql.newLine();
				aql.newLine();
				nbRegex+=1;
			}
		}
		
		// When every sub expression is a token or a reference, the macro becomes a union of the
		// referenced views; tokens add no branch.
		if (isSimpleViewSequence(availableTypes)) {
			boolean first = true;
			aql.write("create view "+ ConverterUtil.sanitizeName(getName()) + "_" + (isTypeReassignment ? "typeReassign_" : "") + lang + " as");aql.newLine();
			for (TlaSubExpr subexpr : lsubexpr) {
				if (subexpr.isRef()) {
					if (!first) {
						aql.newLine();
						aql.write("union all");aql.newLine();						
					}
					
					// Each branch is parenthesized only when the list holds more than three sub
					// expressions.
					if (lsubexpr.size() > 3)
						aql.write("(");
					
					aql.write("select X.typeName as typeName, X.concept as concept, X.lead as lead");aql.newLine();
					String stypeReassign = "";
					// substring(1) drops the leading reference character. Views listed in
					// TlaPattern.protectedViews keep their plain name even under type
					// reassignment.
					if (isTypeReassignment && !TlaPattern.protectedViews.contains(subexpr.getValue().substring(1)))
						stypeReassign = "typeReassign_";
					aql.write("from "+ ConverterUtil.sanitizeName(subexpr.getValue().substring(1)) + "_" + stypeReassign + lang + " X");

					if (lsubexpr.size() > 3)
						aql.write(")");					
					
					first = false;
				}
			}
			aql.write(";");aql.newLine();	
		} else {
			// Otherwise one pattern extraction view matches the whole sequence, and four more
			// views merge its matches with the existing concepts.
			aql.write("create view "+ ConverterUtil.sanitizeName(getName()) + "_match_" + (isTypeReassignment ? "typeReassign_" : "") + lang + " as");aql.newLine();
			aql.write("select '"+getName()+"' as typeName, X.match as match ");aql.newLine();
			aql.write("from ("); aql.newLine();
			aql.write("   extract pattern"); aql.newLine(); 
			aql.write("   ");
			// nbRef counts Japanese regex references and ordinary references together so they
			// share Ref numbers. Each "@" gets a Tok alias numbered separately.
			int nbRef = 1;
			int nbTokViewRequired = 0;
			// Any other sub expression writes its own AQL. Language.valueOf needs lang to equal an
			// enum constant name exactly, case included, or it throws IllegalArgumentException.
			for (TlaSubExpr subexpr : lsubexpr) {
				if (lang.equalsIgnoreCase("ja") && subexpr.isRegexRef()) {
					aql.write("<Ref" + nbRef + ".match>");
					nbRef+=1;
				} else if (subexpr.isRef() ) {
					aql.write("<Ref" + nbRef + ".concept>");
					nbRef+=1;
				} else if (subexpr.getValue().equalsIgnoreCase("@")) {
					nbTokViewRequired+=1;
					aql.write("<Tok" + Integer.toString(nbTokViewRequired) + ".match>");
				} else 
					aql.write(subexpr.toAql(Language.valueOf(lang)));
			}
			aql.newLine();
			
			aql.write("   return group 0 as match");aql.newLine();
			aql.write("   with inline_match on Doc_" + lang + ".text"); aql.newLine();
			
			aql.write("   from ");

			// The from clause repeats the walk with the same conditions, so the nth reference
			// found here gets alias Ref n, matching its place in the pattern. Regex views are
			// named in the order they were created above.
			nbRef = 1;
			nbRegex = 1;
			for (TlaSubExpr subexpr : lsubexpr) {
				if (subexpr.isRef() || (lang.equalsIgnoreCase("ja") && subexpr.isRegexRef())) {
					if (nbRef > 1) 
						aql.write(", ");
					if (lang.equalsIgnoreCase("ja") && subexpr.isRegexRef()) {
						aql.write(ConverterUtil.sanitizeName(getName()) + "_regex" + nbRegex + "_" + (isTypeReassignment ? "typeReassign_" : "") + lang);
						nbRegex+=1;
					}
					else
						aql.write(ConverterUtil.sanitizeName(subexpr.getValue().substring(1)) + "_" + ((isTypeReassignment && !TlaPattern.protectedViews.contains(subexpr.getValue().substring(1))) ? "typeReassign_" : "") + lang);
					aql.write(" Ref" + nbRef);
					nbRef+=1;
				}
			}
			// Adds one Tok alias per "@" in the pattern. A comma is written first when a reference
			// or an earlier Tok comes before it.
			for (int iTokViewRequired = 0 ; iTokViewRequired < nbTokViewRequired ; iTokViewRequired++) {
				if ((nbRef > 1) || (iTokViewRequired > 0) ) 
					aql.write(", ");				
				aql.write("Tok Tok" + Integer.toString(iTokViewRequired+1));
			}
			// For languages other than Japanese, the concept-and-token view is joined as D and the
			// matches are consolidated. Japanese closes the subquery without that view.
			if (!lang.equalsIgnoreCase("ja")) {
				if ((nbRef > 1)|| (nbTokViewRequired > 0)) 
					aql.write(", ");				
				if (isTypeReassignment) {
					aql.write("Final_TypeReassings_Concepts_And_Tokens_" + lang + " D) X"); aql.newLine();
				} else {
					aql.write("Final_Concepts_And_Tokens_" + lang + " D) X"); aql.newLine();
				}
				aql.write("consolidate on X.match;");
			} else 
				aql.write(") X;");
			aql.newLine();

			aql.write("-- output view " + ConverterUtil.sanitizeName(getName())+"_match_" + (isTypeReassignment ? "typeReassign_" : "") + lang + ";");aql.newLine();
			aql.newLine();aql.newLine();
			
			
			// UNCONSOLIDATED
			aql.write("create view "+ ConverterUtil.sanitizeName(getName()) + "_unconsolidated_" + (isTypeReassignment ? "typeReassign_" : "") + lang + " as");aql.newLine();
			// Combines the existing concepts with this macro's matches, each match serving as its
			// own concept and lead. Without type reassignment, the existing concept is also used
			// as the lead.
			if (isTypeReassignment)
				aql.write("(select X.typeName as typeName, X.concept as concept, X.lead as lead from Final_TypeReassings_Concepts_And_Tokens_"+lang+" X)");
			else
				aql.write("(select X.typeName as typeName, X.concept as concept, X.concept as lead from Final_Concepts_And_Tokens_"+lang+" X)");
			aql.newLine();
			aql.write("union all");aql.newLine();						
			aql.write("(select '"+getName()+"' as typeName, X.match as concept, X.match as lead from "+ ConverterUtil.sanitizeName(getName()) + "_match_" + (isTypeReassignment ? "typeReassign_" : "") + lang + " X);");aql.newLine();

			aql.write("-- output view " + ConverterUtil.sanitizeName(getName())+"_unconsolidated_" + (isTypeReassignment ? "typeReassign_" : "") + lang + ";");aql.newLine();
			aql.newLine();
			

			
			// UNCLEANSED
			aql.write("create view "+ ConverterUtil.sanitizeName(getName()) + "_uncleansed_" + (isTypeReassignment ? "typeReassign_" : "") + lang + " as");aql.newLine();
			aql.write("select X.typeName as typeName, X.concept as concept, X.lead as lead from "+ ConverterUtil.sanitizeName(getName()) + "_unconsolidated_" + (isTypeReassignment ? "typeReassign_" : "") + lang + " X"); aql.newLine();
			// Consolidation on the concept span uses the ExactMatch policy under type reassignment
			// and LeftToRight otherwise.
			if (isTypeReassignment)
				aql.write("consolidate on X.concept using 'ExactMatch';");
			else
				aql.write("consolidate on X.concept using 'LeftToRight';");
			aql.newLine();

			aql.write("-- output view " + ConverterUtil.sanitizeName(getName())+"_uncleansed_" + (isTypeReassignment ? "typeReassign_" : "") + lang + ";");aql.newLine();
			aql.newLine();			

			// UNCLEANSED2
			aql.write("create view "+ ConverterUtil.sanitizeName(getName()) + "_uncleansed2_" + (isTypeReassignment ? "typeReassign_" : "") + lang + " as");aql.newLine();
			// Keeps only the consolidated rows whose concept equals one of this macro's matches,
			// relabelled with the macro name.
			aql.write("select '"+getName()+"' as typeName, X.concept as concept, X.lead as lead");aql.newLine();
			aql.write("from "+ ConverterUtil.sanitizeName(getName()) + "_uncleansed_" + (isTypeReassignment ? "typeReassign_" : "") + lang + " X, "+ ConverterUtil.sanitizeName(getName()) + "_match_" + (isTypeReassignment ? "typeReassign_" : "") + lang + " B"); aql.newLine();
			aql.write("where Equals(X.concept, B.match);"); aql.newLine();
			
			aql.write("-- output view " + ConverterUtil.sanitizeName(getName())+"_uncleansed2_" + (isTypeReassignment ? "typeReassign_" : "") + lang + ";");aql.newLine();
			// getTypeName returns "NotTyped", so the final view carries that constant as typeName.
			// Its filter on the macro name keeps the rows that uncleansed2 labelled.
			String typeName = getTypeName(lsubexpr);
			aql.newLine();			
		    aql.write("create view "+ ConverterUtil.sanitizeName(getName()) + "_" + (isTypeReassignment ? "typeReassign_" : "") + lang + " as");aql.newLine();
			aql.write("select '" + typeName + "' as typeName, X.concept as concept, X.lead as lead from "+ ConverterUtil.sanitizeName(getName()) + "_uncleansed2_" + (isTypeReassignment ? "typeReassign_" : "") + lang + " X");aql.newLine(); 
			aql.write("where Equals(X.typeName, '"+getName()+"');"); aql.newLine();
		}
		
		aql.newLine();
		// Both branches end with the same commented-out export and output statements for the final
		// view name.
		aql.write("-- export view " + ConverterUtil.sanitizeName(getName()) + "_" + (isTypeReassignment ? "typeReassign_" : "") + lang + ";");aql.newLine();
		aql.newLine();		
		
		aql.write("-- output view " + ConverterUtil.sanitizeName(getName()) + "_" + (isTypeReassignment ? "typeReassign_" : "") + lang + ";");aql.newLine();
		
	}
	
	/**
	 * Returns the constant "NotTyped" whatever the list holds.
	 */
	private String getTypeName(ArrayList<TlaSubExpr> lsubexpr) {
		return "NotTyped";
	}
	/**
	 * @return true if the macro only consists of tokens and references
	 */
	private boolean isSimpleViewSequence(Set<String> availableTypes) {
	    // Reads the cached parse. An empty list counts as simple, because the loop finds nothing
	    // to reject.
	    ArrayList<TlaSubExpr> lsubexpr = getTlaSubExprs(availableTypes);
		for (TlaSubExpr subexpr : lsubexpr) {
			if (!subexpr.isToken() && !subexpr.isRef()) 
			    return false;
		}
		return true;
	}
	
	
	/**
	 * Collects the names of the views this macro references, without their leading character.
	 * Since the result is a set, a view referenced twice appears once.
	 */
	public Set<String> getDependencies(Set<String> availableTypes) {
        Set<String> result = new HashSet<String>();
        ArrayList<TlaSubExpr> lsubexpr = getTlaSubExprs(availableTypes);
        for (TlaSubExpr subexpr : lsubexpr) {
            if (subexpr.isRef()) {
                result.add( subexpr.getValue().substring(1) );
            }
        }
        return result;
    }
}
