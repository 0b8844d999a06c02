/*
 * Parses a group's text into an ordered list of sub-expressions and answers questions about the
 * group's trailing quantifier. setValue stores the text and then calls initTlaSubExprs, which
 * scans it one character at a time into two buffers: one for syntax characters and one for the
 * current word or '$' type. It flushes a buffer each time the kind of token changes. A second pass
 * then decides whether multi-word terms stay whole or are split into single words. isOptional and
 * isRepetitive read only the text from the last '{' onward.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TlaGroup extends TlaSubExpr {
	
	private int num = 0;
	/**
	 * Stored as given; the getter sanitizes it on each read, and returns null while it is unset.
	 */
	private String aqlViewName = null;
	private ArrayList<TlaSubExpr> lTlaSubExprs = new ArrayList<TlaSubExpr>();

	@Override
	public void setValue(String svalue, Set<String> availableTypes) {
		super.setValue(svalue);
		initTlaSubExprs(availableTypes);
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}
	
	public String getAqlViewName() {
		if (aqlViewName != null) {
			return ConverterUtil.sanitizeName(aqlViewName);
		}
		
		return aqlViewName;
	}

	public void setAqlViewName(String aqlViewName) {
		this.aqlViewName = aqlViewName;
	}

	/**
	 * Returns the live list rather than a copy, and it is replaced on each re-initialisation.
	 */
	public ArrayList<TlaSubExpr> getTlaSubExprs() {
		return lTlaSubExprs;
	}

	
	void initTlaSubExprs(Set<String> availableTypes) {
		initTlaSubExprs(availableTypes, false);
	}

	void initTlaSubExprs(Set<String> availableTypes, boolean forRefineWithPrecedenceOnOr) {
		// Starts from a fresh list so that calling setValue again does not keep tokens from the
		// earlier value.
		lTlaSubExprs = new ArrayList<TlaSubExpr>();
		
		if (getValue().length() == 0)
			return;
		
		// A lone "-" or "@" becomes a single sub-expression and skips the scan.
		if (getValue().compareToIgnoreCase("-") == 0)
		{
			addTlaSubExpr(getValue(), availableTypes);
			return;
		}
		
		if (getValue().compareToIgnoreCase("@") == 0)
		{
			addTlaSubExpr("@", availableTypes);
			return;
		}
		
		StringBuffer syntax = new StringBuffer();
		StringBuffer termType = new StringBuffer();
		// Set while inside a {min,max} quantifier, so digits and commas go to syntax instead of
		// starting a word.
		boolean bWordGap = false;
		
		for (int i = 0; i<getValue().length(); i++)
		{
			char ch = getValue().charAt(i);
			switch (ch)
			{
			case '@' : 
				if (termType.length() != 0)
				{
					addTlaSubExpr(termType.toString(), availableTypes);
					termType.delete(0, termType.length());
				}
				if (syntax.length() != 0)
				{
					addTlaSubExpr(syntax.toString(), availableTypes);
					syntax.delete(0, syntax.length());
				}
				addTlaSubExpr("@", availableTypes);	
				break;
				
			case '!' : 
				syntax.append(ch);
				break;
				
			case '{' : 
				bWordGap = true;
				syntax.append(ch);
				break;
				
			case '}' : 
				syntax.append(ch);
				bWordGap = false;
				break;
				
			case '(' : 
				//close word
				if (termType.length() != 0)
				{
					addTlaSubExpr(termType.toString(), availableTypes);
					termType.delete(0, termType.length());
				}
				if (syntax.length() != 0)
				{
					addTlaSubExpr(syntax.toString(), availableTypes);
					syntax.delete(0, syntax.length());
				}
				
				addTlaSubExpr("(", availableTypes);
				break;
				
			case ')' : 
				//close word
				if (termType.length() != 0)
				{
					addTlaSubExpr(termType.toString(), availableTypes);
					termType.delete(0, termType.length());
				}
				
				//close syntax
				if (syntax.length() != 0)
				{
					addTlaSubExpr(syntax.toString(), availableTypes);
					syntax.delete(0, syntax.length());
				}
				
				addTlaSubExpr(")", availableTypes);
				break;	
				
			case '$' : 
				//close word
				if (termType.length() != 0)
				{
					addTlaSubExpr(termType.toString(), availableTypes);
					termType.delete(0, termType.length());
				}
				//close syntax
				if (syntax.length() != 0)
				{
					addTlaSubExpr(syntax.toString(), availableTypes);
					syntax.delete(0, syntax.length());
				}
				// '$' starts a new type token; later plain characters extend it until a delimiter
				// flushes it.
				termType.append(ch);
				break;
			case '?' : 
				// In the default mode '?' always ends the current word and starts a syntax token.
				// In refine mode, a plain word such as "red" keeps the '?' as "red?", while a '$'
				// type is closed first.
				if (!forRefineWithPrecedenceOnOr)
				{
					//close word
					if (termType.length() != 0)
					{
						addTlaSubExpr(termType.toString(), availableTypes);
						termType.delete(0, termType.length());
					}
					//close syntax
					if (syntax.length() != 0)
					{
						addTlaSubExpr(syntax.toString(), availableTypes);
						syntax.delete(0, syntax.length());
					}
					syntax.append(ch);
				}
				else
				{
					if (termType.length() != 0)
					{
						if (termType.length() != 0 && termType.charAt(0) == '$')
						{
							//close that termtype but keep the '?' at beginning of other termtype
							addTlaSubExpr(termType.toString(), availableTypes);
							termType.delete(0, termType.length());
						}
						else
						{
							termType.append(ch);
							break;
						}
					}
					
					//close syntax
					if (syntax.length() != 0)
					{
						addTlaSubExpr(syntax.toString(), availableTypes);
						syntax.delete(0, syntax.length());
					}
					syntax.append(ch);					
				}
				break;
				
			case ' ' : 
				// close word
				boolean bspaceConsumed = false;
				if (termType.length() != 0 && termType.charAt(0) == '$')
				{
					// Lets a type name that contains spaces win. For example, with termType
					// "$Person" (7 chars) and a matching type "$Person Name" (12 chars), i
					// advances by 12-7-1=4, so the loop's i++ lands on the character just after
					// "Name".
					String type = TlaMacro.getLonguestValidType(termType.toString(), i, getValue(), availableTypes);
					if (type == null)
						addTlaSubExpr(termType.toString(), availableTypes);
					else
					{
						addTlaSubExpr(type, availableTypes);
						if (type.length() > termType.length())
						{
							i= i+ type.length() - termType.length() - 1;
							bspaceConsumed = true;
						}
					}
					termType.delete(0, termType.length());
				}
				
				// When the type lookup did not consume it, the space extends a plain word into a
				// multi-word term. Once termType is empty, the space goes to syntax instead.
				if (!bspaceConsumed)
				{
					if (termType.length() != 0)
						termType.append(' ');
					else
					{
						syntax.append(' ');
					}
				}
				
				break;	
				
			default : 
				if (bWordGap)
					syntax.append(ch);
				else
				{
					//close syntax
					if (syntax.length() != 0)
					{
						addTlaSubExpr(syntax.toString(), availableTypes);
						syntax.delete(0, syntax.length());
					}
					
					//add to word
					termType.append(ch);
				}
				break;
			}
		}
		
		//type or confidence
		if (termType.length() != 0)
			addTlaSubExpr(termType.toString(), availableTypes);
		
		
		if (syntax.length() != 0)
			addTlaSubExpr(syntax.toString(), availableTypes);
		
		//split a multi-word term into single words when it is followed by '?'
		ArrayList<TlaSubExpr> tlaSubExpr2 = new ArrayList<TlaSubExpr>();
		String word = "";
		// A multi-word word is held back until the next token is seen. If that token is "?", the
		// word is added as separate single-word tokens; otherwise it is added whole.
		for (TlaSubExpr subexpr : lTlaSubExprs) {
			if (subexpr.isWord() && subexpr.getValue().contains(" ")) {
				word = subexpr.getValue();
				continue;
			}
			else if (!word.isEmpty() && subexpr.getValue().equalsIgnoreCase("?"))
			{
				String[] ltoken = word.split(" ");
				for (String token : ltoken)
				{
					// These rebuilt tokens are set without availableTypes, unlike those made by
					// addTlaSubExpr.
					TlaSubExpr nsubExpr = new TlaSubExpr();
					nsubExpr.setValue(token);
					
					tlaSubExpr2.add(nsubExpr);
				}
				word = "";
			}
			else if (!word.isEmpty())
			{
				TlaSubExpr nsubExpr = new TlaSubExpr();
				nsubExpr.setValue(word);
				
				tlaSubExpr2.add(nsubExpr);
				word ="";
			}
			tlaSubExpr2.add(subexpr);
		}
		   
		// Emits a multi-word term that ended the list and so was never followed by another token.
		if (!word.isEmpty())
		{
			TlaSubExpr nsubExpr = new TlaSubExpr();
			nsubExpr.setValue(word);
			
			tlaSubExpr2.add(nsubExpr);
		}
		lTlaSubExprs = tlaSubExpr2;
	}

	private void addTlaSubExpr(String svalue, Set<String> availableTypes) {
		// A value ending in a space is added trimmed and then followed by a separate " " marker
		// token. For example, "big " yields "big" and " ".
		if (!svalue.equalsIgnoreCase(" "))
		{
			TlaSubExpr subExpr = new TlaSubExpr();
			subExpr.setValue(svalue.trim(), availableTypes);
			lTlaSubExprs.add(subExpr);
		}
		if (svalue.endsWith(" ")) // enable to support multiwords
		{
			TlaSubExpr subExpr = new TlaSubExpr();
			subExpr.setValue(" ");
			lTlaSubExprs.add(subExpr);
			
		}
	}

	public boolean isOptional() {
		if (getValue().endsWith("?"))
			return true;
		
		if (getValue().lastIndexOf('{') == -1)
			return false;
		
		// True for a quantifier whose minimum starts with '0'. For example, "{0,3}" is optional,
		// while "{1,3}" is not.
		String ends = getValue().substring(getValue().lastIndexOf('{'));
		return ends != null && ends.length() > 2 && ends.charAt(1) == '0';
	}

	public boolean isRepetitive() 
	{
		if (getValue().lastIndexOf('{') == -1)
			return false;
		
		// The tested text starts at '{', so the optional ')' group always matches empty.
		Pattern pattern = Pattern.compile("(\\)?)\\{([0-9]+),([0-9]+)\\}");
		
		Matcher matcher = pattern.matcher(getValue().substring(getValue().lastIndexOf('{')));

		if (matcher.matches())
		{
			// Numbers too large for an int make parseInt throw NumberFormatException.
			int minval = Integer.parseInt(matcher.group(2));
			int maxval = Integer.parseInt(matcher.group(3));
			
			// A group counts as repetitive only when the minimum is below the maximum: "{1,3}" is
			// true, but "{2,2}" is false.
			if (minval < maxval)
				return true;
			
		}
		
		return false;
	}
	
	public static void main(String[] args) {
	}
}
