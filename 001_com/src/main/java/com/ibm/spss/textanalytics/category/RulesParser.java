package com.ibm.spss.textanalytics.category;

import java.util.ArrayList;
import java.util.Vector;

/**
 * <code>RulesParser</code> parses and checks the terms that get selected. It checks that there is not any syntax error.
 * There are two methods that do all the job: 
 * The one that parses the text and generates the term(s) is the method <code>createParsedText()</code>. 
 * The one to detect the syntax error is a one pass syntax check - <code>onePassSyntaxCheck()</code>.
 * The messages come from <code>RulesParser_LabelsBundle_en</code>.
 *
 * @see ParsedText
 */
public class RulesParser 
{
	
	/**
	* Marks that there is missing operator character (like 'action big')
	*/
	public static final char NO_OP = 0xfff0;

	/**
	 * Syntax is correct
	 */
	protected final static int VALID                                 =  0;
	/**
	 * '(' without concurrent ')' and visa versa
	 */
	protected final static int UNMATCHED_PARENT_ERROR                =  1;
	/**
	 * ! not preceded by one of the following: ( [ & | +
	 */
	protected final static int UNARY_OPERATOR_ERROR                  =  2;
	/**
	 * ! not followed by (
	 */
	protected final static int UNARY_LEFT_PARENT_OPERATOR_ERROR      =  3;
	/**
	 * )! or ]! or +!
	 */
	protected final static int UNARY_RIGHT_PARENT_OPERATOR_ERROR     =  4;
	/**
	 * If at least one other operator has been detected
	 */
	protected final static int ILLEGAL_OPERATOR                      =  5;
	/**
	 * The rules starts with one of the following: &,|,+
	 */
	protected final static int ILLEGAL_START_OPERATOR                =  6;
	/**
	 * The rules ends with one of the following: &,|,+
	 */
	protected final static int ILLEGAL_END_OPERATOR                  =  7;
	/**
	 * The rule is empty
	 */
	public final static int BLANK_RULE                               =  8;
	/**
	 * No term was selected
	  */
	protected final static int NO_TEXT_SELECTED                      =  9;
	/**
	 * Two operators following (|&, & | etc)
	 */
	protected final static int OPERATOR_FOLLOWING_OPERATOR           = 10;
	/**
	 * Operator preceding or proceeding ]
	 */
	protected final static int MISPLACED_OPERATOR                    = 11;
	/**
	 * >, <
	 */
	protected final static int MISPLACED_BRACKET                     = 12;
	/**
	 * <, operator...
	 */
	protected final static int OPERATOR_PRECEED_BRACKET              = 13;
	/**
	 * >, operator...
	 */
	protected final static int OPERATOR_PROCEED_BRACKET              = 14;
	/**
	 * . operator where operator does not equal to any of the following ())!&|[]
	 */
	protected final static int OPERATOR_FOLLOWING_PERIOD             = 15;
	/**
	 * ) followed by a character other than & | + ) ]
	 */
	protected final static int OPERATOR_FOLLOWING_PARENT             = 16;
	/**
	 * ( preceded by a character other than [ ( ! & | +
	 */
	protected final static int OPERATOR_PRECEEDING_PARENT            = 17;
	/**
	 * va char,+ operator
	 */
	protected final static int OPERATOR_PROCEEDING_PLUS              = 18;
	/**
	 * **
	 */
	protected final static int ASTERISK_NO_SPACE_ASTERISK            = 19;
	/**
	 * \ not preceeding one of the following:  \()[]|&+!*-va variable char. 
	 */
	protected final static int MISPLACED_BACKSLASH                   = 20;
	/**
	 * + not directly inside square brackets
	 */
	protected final static int PLUS_NEEDS_SQUARE_BRACKET             = 21;
	/**
	 * [ without concurrent ] and visa versa
	 */
	protected final static int UNMATCHED_SQUARE_BRACKET              = 22;
	/**
	 * [ preceded by a character other than ( & |
	 */
	protected final static int OPERATOR_PRECEEDING_SQUARE_BRACKET    = 23;
	/**
	 * ] followed by a character other than & | )
	 */
	protected final static int OPERATOR_PROCEEDING_SQUARE_BRACKET    = 24;
	/**
	 * * inside a type &lt;...&gt;
	 */
	protected final static int ASTERISK_IN_TYPE                      = 25;
	/**
	 * * standing alone between syntax characters or at either end of the rule
	 */
	protected final static int ALONE_ASTERISK                        = 26;
	/**
	 * < without concurrent >
	 */
	protected final static int UNMATCHED_BRACKET                     = 27;
	/**
	 *  ()
	 */
	protected final static int EMPTY_PARENTHESES                     = 28;

	/**
	 * + operator inside !([])
	 */
	protected final static int PLUS_INSIDE_NOT_OPERATOR	             = 29;
	
	/**
	 * Mixed operator & and |
	 */
	protected final static int MIXED_OPERATOR                        = 30;
	
	/**
	 * Mixed operator & and + 
	 */
	protected final static int MIXED_AMPERSAND_PLUS                  = 31;
	
	/**
	 * <>
	 */
	protected final static int EMPTY_TYPE                            = 32;
	
	/**
	 * . not preceded by +
	 */
	protected final static int DOT_ERROR							= 33;

	/**
	 * One shared bundle instance serves every lookup in getErrorMessage_en.
	 */
	final static RulesParser_LabelsBundle_en labels_en = new RulesParser_LabelsBundle_en();

	int errorCode   = 0;
	int errorOffset = 0;
	boolean isFirstParsedWord=true;
	
	/**
	 * Receives a selected text from editor and creates the ParsedText array to represent the selected text
	 * @param selectedText
	 * @return the parsed text, or null if the selected text has a syntax error
	 */
	public ParsedText[] parseSelection(String selectedText)
	{
		// The check also sets errorOffset. On failure only null is returned, so the caller reads
		// the code and the offset through the getters.
		errorCode=onePassSyntaxCheck(selectedText);
		if(errorCode==VALID)
		{
			ParsedText[] parsedText=createParsedText(selectedText, true);
			return parsedText;
		}
		return null;
	}
	
	/**
	 * Returns the array of parsed text. There is a <code>ParsedText</code>
	 * for every word in the selected text. The operator preceding the
	 * word is pushed into the <code>ParsedText</code> including the "&!"
	 * operator.
	 * The selected text is represented as a tree which means that every
	 * <code>ParsedText</code> can have sub <code>ParsedText</code>.
	 * @param selectedTextOrig
	 * @param doWildCards whether wildcard words get wrapped in parentheses first
	 * @return the array of parsed text. There is a ParsedText for every word
	 *         in the selected text. The operator preceding the word is pushed 
	 *         into the ParsedText including the "&!" operator.
	 */
	protected ParsedText[] createParsedText(String selectedTextOrig, boolean doWildCards)
	{
		String selectedText=null;
		if(doWildCards)
			selectedText=addParentsToWildCards(selectedTextOrig);
		else selectedText=selectedTextOrig;
		ArrayList list=new ArrayList(); 

		String text="";
		// The first word is treated as if it were preceded by '&'.
		char lastOperation='&';
		char lastNotOperation=' ';
		for(int i=0; i<selectedText.length();i++)
		{
			char c=selectedText.charAt(i);
			switch(c)
			{
				case '&':
				case '|':
				case '+':
				{
					ParsedText parsedText=new ParsedText(text.trim(), -1, lastOperation, lastNotOperation);
					list.add(parsedText);
					lastOperation=c;
					text="";
				}
				break;
				
				case '!':
				{
					// '!' keeps the operator before it in lastNotOperation. The group after "&!"
					// therefore carries '!' as its operation and '&' as its not-operation.
					lastNotOperation=lastOperation;
					lastOperation=c;
					text="";
				}
				break;
				
				case '(':
				{
					// A group becomes four entries: a blank token carrying the operator before it,
					// a '(' marker, a node holding the parsed inside as children, and a ')'
					// marker.
					ParsedText parsedText=new ParsedText(" ", -1, lastOperation, lastNotOperation);
					list.add(parsedText);//token to represent the operation that preceedes the parent
					parsedText=new ParsedText(null, -1, lastOperation, lastNotOperation);
					ParsedText parent=new ParsedText(" ", -1, '(', ' ');
					list.add(parent);
					i++;
					String subText=getSubText(i, selectedText, '(', ')');
					// Wildcards were already wrapped at the top level, so the inner parse does not
					// wrap them again.
					ParsedText[] subParsedText = createParsedText(subText, false);
					parsedText.addSubParsedText(subParsedText);
					// i now points at the closing ')', and the loop increment steps past it. For
					// "(ab)&c" starting at i=0: i becomes 1, subText is "ab", then i is 3.
					i+=subText.length();//Increase the actual pointer

					list.add(parsedText);
					parent=new ParsedText(" ", -1, ')', ' ');
					list.add(parent);
					// After a group, the next character is an operator. That operator therefore
					// adds an entry with empty text and ' ' as its operation.
					lastOperation=' ';
					text="";
				}
				break;

				case ')':
				{
					ParsedText parsedText=new ParsedText(text.trim(), -1, lastOperation, lastNotOperation);
					list.add(parsedText);
					lastOperation=' ';
					text="";
				}
				break;

				case '\\':
				{
					// The escaped character is taken as plain text. A backslash at the very end is
					// kept as itself.
					if(i+1<selectedText.length())
						i++;
					text+=selectedText.charAt(i);
				}
				break;

				
				case '[':
				{
					i++;
					// Square-bracket content stays one word, "[...]" with its inner text trimmed;
					// operators inside it are not split here.
					String subText=getSubText(i, selectedText, '[', ']');
					i+=subText.length();//Increase the actual pointer
					text="[";
					text+=subText.trim();
					text+="]";
				}
				break;
				default:
				{
					text+=c;
					
				}
				break;
			}
		}
		if(text.length()>0)
		{
			ParsedText parsedText=new ParsedText(text.trim(), -1, lastOperation, lastNotOperation);
			list.add(parsedText);
		}
		else if(lastOperation==')')
		{
			ParsedText parsedText=new ParsedText("", -1, lastOperation, lastNotOperation);
			list.add(parsedText);
		}
		
		return (ParsedText[]) list.toArray(new ParsedText[list.size()]);
	}
	
	
	private String removeParents(String selectedText) 
	{
		StringBuffer sb=new StringBuffer("");
		for(int i=0; i<selectedText.length();i++)
		{
			char c=selectedText.charAt(i);
			switch(c)
			{
				case '(':
				case ')':
				{
					
				}
				break;
				
				default:
				{
					sb.append(c);
				}
				break;
			}
			
		}
		return sb.toString().trim();
	}
	
	
	/**
	 * Wraps every word containing '*' in parentheses so it is parsed as a group; for example
	 * "a|b*" becomes "a|(b*)". loc is the start of the current word, just after the last operator.
	 * The '(' is inserted there at the word's first '*', and the ')' is added at the next operator
	 * or at the end.
	 */
	private String addParentsToWildCards(String selectedText) 
	{
		StringBuffer sb=new StringBuffer("");
		boolean newWord=true;
		boolean wild=false;
		int loc=0;
		for(int i=0; i<selectedText.length();i++)
		{
			char c=selectedText.charAt(i);
			switch(c)
			{
				case '&':
				case '|':
				case '+':
				case '(':
				case ')':
				case '!':
				case '[':
				case ']':
				{
					if(wild)//We encountered a new operator and there was a wild character
					{
						sb.append(')');
						wild=false;
					}
					sb.append(c);
					loc=sb.length();
				}
				break;
				
				case '*':
				{
					if(!wild)
					{
						wild=true;
						sb.insert(loc, '(');
					}
					sb.append(c);
				}
				break;

				// An escaped character, including "\*", is copied with its backslash and never
				// starts a wildcard.
				case '\\':
				{
					sb.append(c);
					if(i+1<selectedText.length()){
						i++;
						sb.append(selectedText.charAt(i));
					}
				}
				break;

				case ' ':
				default:
				{
					sb.append(c);
				}
				break;
			}
			
		}
		if(wild)
			sb.append(')');
		return sb.toString();
	}
	
	
	/**
	 * Returns the text from i up to, but not including, the matching delimiter2, counting nested
	 * delimiter1/delimiter2 pairs. Escaped delimiters are not counted, and the backslash stays in
	 * the result so the recursive parse still sees the escape. Returns null when no match is
	 * found.
	 */
	private String getSubText(int i, String selectedText, char delimeter1, char delimeter2) 
	{
		int parentLevel=0;
		StringBuffer buf=new StringBuffer("");
		boolean backslash=false;
		for(; i<selectedText.length();i++)
		{
			char c=selectedText.charAt(i);
			if(c=='\\')
			{
				buf.append(c);
				backslash=true;
			}
			else if(!backslash&&c==delimeter2&&parentLevel==0)//Basically this is how we know that this is the inner parent of the original selection
			{
				i++;
				return buf.toString();
			}
			else
			{
				if(!backslash&&c==delimeter1)
					parentLevel++;
				else if(!backslash&&c==delimeter2)
					parentLevel--;
				buf.append(c);
				backslash=false;
			}
			
		}
		
		return null;
	}

	/*
	 * Checks the selected text in a single pass and returns VALID or the code
	 * of the first syntax error found. The position of the error is kept in
	 * errorOffset.
	 */
	public int onePassSyntaxCheck(String selectedText)
	{
		int leftParent=0;
		int rightParent=0;
		int leftBracket=0;
		int squareBracket=0;
		int notInsideSquareBrackets=0;
		int level=0;
		// One entry per nesting depth of ( or [. Each holds the first binary operator seen at that
		// depth, or '0' if there is none yet. A different operator later at the same depth is an
		// error, so "a&b|c" fails while "(a&b)|c" passes.
		Vector<Character> opByLevel = new Vector<Character>();
		opByLevel.add('0');

		errorCode=VALID;
		errorOffset=0;
		selectedText=selectedText.trim();
		// From here on, indexes refer to the stripped text. errorOffset can therefore differ from
		// the position in the caller's string when spaces, tabs or line breaks were removed.
		selectedText=removeSpaces(selectedText);
		// Empty or whitespace-only input stops here with BLANK_RULE.
		if(selectedText.length()==0)
			return BLANK_RULE;
		for(int i=0; i<selectedText.length(); i++)
		{
			// ( ) [ ] & |  + ! . unicode
			char c=selectedText.charAt(i);
			switch(c)
			{
				case '*':
				{
					// No asterisk is allowed between '<' and '>'.
					if(leftBracket>0)
					{
						errorCode=ASTERISK_IN_TYPE;
						break;
					}
					if(selectedText.length()-1>=i+1)
					{
						if(selectedText.charAt(i+1)=='*')
						{
							errorCode=ASTERISK_NO_SPACE_ASTERISK;
							break;
						}
					}
					// If a space comes before the asterisk, the scan starts from that space, so
					// the character before the space decides whether the asterisk stands alone.
					// The loop then moves i over any further asterisks and spaces. Unless an error
					// is found, i stays at the end of this run and those characters are not
					// checked again.
					if(i>0 && selectedText.charAt(i-1)==' ')
						i--;
					int initial=i;
					while(selectedText.length()-1>=i+1 && (selectedText.charAt(i+1)=='*'||(selectedText.charAt(i+1)==' ')))
						i++;
					//An asterisk with only syntax characters (or the rule's ends) around it stands alone
					if(initial==0 || isSyntaxChar(selectedText.charAt(initial-1)) && (initial == 1 || selectedText.charAt(initial-2)!='\\'))
					{
						if(selectedText.length()-1==i || isSyntaxChar(selectedText.charAt(i+1)))
						{
							errorCode=ALONE_ASTERISK;
							// i goes back to the start of the run so errorOffset points at it; for
							// example "a&*" gives offset 2.
							i=initial;
						}
					}
				}
				break;
				case '<':
					leftBracket++;
				{
					if(i>0)
					{
						if(selectedText.charAt(i-1)!='['&& selectedText.charAt(i-1)!='&'&&selectedText.charAt(i-1)!='|'&&selectedText.charAt(i-1)!='('&&selectedText.charAt(i-1)!='+')
							errorCode=OPERATOR_PRECEED_BRACKET;			
					}
					// "<>" is rejected unless the current depth already uses '+'.
					if(i+1!=selectedText.length() && selectedText.charAt(i+1)=='>' && opByLevel.elementAt(level)!='+')
						errorCode=EMPTY_TYPE;
				}
				break;
				case '>':
				{
					// '>' closes a type only when exactly one '<' is open, and closing resets the
					// count to 0.
					if(leftBracket!=1)
					{
						errorCode=MISPLACED_BRACKET;
					}
					else
					{
						if(!(i+1==selectedText.length()||selectedText.charAt(i+1)=='&'||selectedText.charAt(i+1)=='|'||selectedText.charAt(i+1)==')'||selectedText.charAt(i+1)=='+'||selectedText.charAt(i+1)==']'))				
							errorCode=OPERATOR_PROCEED_BRACKET;
						leftBracket=0;
					}
				}
				break;


				case '\\':
				{
					// Skips the escaped character so it is never checked as syntax.
					i++;
				}
				break;

				case '('://operator
				{
					leftParent++;
					if(i>0)
					{
						if(!(selectedText.charAt(i-1)=='['||selectedText.charAt(i-1)=='('||selectedText.charAt(i-1)=='!'||selectedText.charAt(i-1)=='&'||selectedText.charAt(i-1)=='|'||selectedText.charAt(i-1)=='+'))
							errorCode=OPERATOR_PRECEEDING_PARENT;
					}
					if(i+1!=selectedText.length() && selectedText.charAt(i+1)==')'){
						errorCode=EMPTY_PARENTHESES;
					}
					
					level++;
					opByLevel.add('0');
				}
				break;
				
				case ')':
				{
					rightParent++;
					if(i+1!=selectedText.length() && !(selectedText.charAt(i+1)=='&'||selectedText.charAt(i+1)=='|'||selectedText.charAt(i+1)==')'||selectedText.charAt(i+1)=='+'||selectedText.charAt(i+1)==']'))
						errorCode=OPERATOR_FOLLOWING_PARENT;
					// notInsideSquareBrackets marks a '!' seen inside [ ], and the next ')' clears
					// it. A '+' while it is set, as in "[a|!(b+c)]", gives
					// PLUS_INSIDE_NOT_OPERATOR.
					if(notInsideSquareBrackets==1)
						notInsideSquareBrackets=0;
					if(level<=0)
						errorCode=UNMATCHED_PARENT_ERROR;
					opByLevel.remove(level);
					level--;
				}
				break;
				
				case '[':
				{
					squareBracket++;
					if(i>0&&!(selectedText.charAt(i-1)=='('||selectedText.charAt(i-1)=='&'||selectedText.charAt(i-1)=='|'))
						errorCode=OPERATOR_PRECEEDING_SQUARE_BRACKET;
					level++;
					opByLevel.add('0');
				}
				break;
				
				case ']':
				{
					squareBracket--;
					if(i+1!=selectedText.length() && !(selectedText.charAt(i+1)=='&'||selectedText.charAt(i+1)=='|'||selectedText.charAt(i+1)==')'))
						errorCode=OPERATOR_PROCEEDING_SQUARE_BRACKET;
					if(level<=0)
						errorCode=UNMATCHED_SQUARE_BRACKET;
					opByLevel.remove(level);
					level--;
				}
				break;

				case '!'://unary operator
				{
					// '!' must start the rule or follow ( [ & | +, and it must be followed by '('.
					// So "a&!(b)" passes and "a&!b" fails.
					if(i>0 && !(selectedText.charAt(i-1)=='('||selectedText.charAt(i-1)=='[' || selectedText.charAt(i-1)=='&'||selectedText.charAt(i-1)=='|'||selectedText.charAt(i-1)=='+'))
					{
						errorCode=UNARY_OPERATOR_ERROR;
						break;
					}
					if(i!=selectedText.length()-1)
					{
						if(!(selectedText.charAt(i+1)=='('))
							errorCode=UNARY_LEFT_PARENT_OPERATOR_ERROR;
					}
					else
						errorCode=UNARY_LEFT_PARENT_OPERATOR_ERROR;
						
					if(squareBracket>0)
							notInsideSquareBrackets=1;
				}
				break;
				
				case '|':
				case '&':
				{
					if(opByLevel.elementAt(level)!='0'&&opByLevel.elementAt(level)!=c)
					{
						errorCode=MIXED_OPERATOR;
						// An '&' meeting a recorded '+' gets its own code instead of the general
						// mixed-operator one.
						if(c=='&'&&opByLevel.elementAt(level)=='+')
							errorCode=MIXED_AMPERSAND_PLUS;
					}
					else
						opByLevel.setElementAt(c, level);
					if(leftBracket>0)
					{
						errorCode=MISPLACED_OPERATOR;
					}
					else if(i==0)
						errorCode=ILLEGAL_START_OPERATOR;
					else if(i==selectedText.length()-1)
						errorCode=ILLEGAL_END_OPERATOR;				
					else if(i>0&&i+1<selectedText.length()&&(selectedText.charAt(i-1)=='&'||selectedText.charAt(i-1)=='|'||selectedText.charAt(i-1)=='+'))
						errorCode=OPERATOR_FOLLOWING_OPERATOR;
					else if(i>0&&i+1<selectedText.length()&&(selectedText.charAt(i+1)=='&'||selectedText.charAt(i+1)=='|'||selectedText.charAt(i+1)=='+'))
						errorCode=OPERATOR_FOLLOWING_OPERATOR;
					else if(i>0&&(selectedText.charAt(i-1)=='<'||selectedText.charAt(i-1)=='('||selectedText.charAt(i-1)=='['))
						errorCode=MISPLACED_OPERATOR;
					else if(i+1<selectedText.length()&&(selectedText.charAt(i+1)=='>'||selectedText.charAt(i+1)=='+'||selectedText.charAt(i+1)=='.'||selectedText.charAt(i+1)==')'||selectedText.charAt(i+1)==']'))				
						errorCode=MISPLACED_OPERATOR;
				}
				break;
				
				case '+':
				{
					// An '&' already recorded at this depth rejects '+'. Otherwise '+' replaces
					// the recorded operator, so an earlier '|' at the same depth is accepted.
					if(opByLevel.elementAt(level)!='0'&&opByLevel.elementAt(level)=='&')
						errorCode=MIXED_AMPERSAND_PLUS;
					else
						opByLevel.setElementAt(c, level);
					// '+' is valid only with exactly one square bracket open, so "a+b" fails while
					// "[a+b]" passes.
					if(squareBracket!=1)
						errorCode=PLUS_NEEDS_SQUARE_BRACKET;
					if(notInsideSquareBrackets==1)
						errorCode=PLUS_INSIDE_NOT_OPERATOR;
					if(i==0)
						errorCode=ILLEGAL_START_OPERATOR;
					else if(i==selectedText.length()-1)
						errorCode=ILLEGAL_END_OPERATOR;				
					else if(i>0&&i+1<selectedText.length()&&(selectedText.charAt(i-1)=='&'||selectedText.charAt(i-1)=='|'||selectedText.charAt(i-1)=='+'))
						errorCode=OPERATOR_FOLLOWING_OPERATOR;
					else if(i>0&&i+1<selectedText.length()&&(selectedText.charAt(i+1)=='&'||selectedText.charAt(i+1)=='|'||selectedText.charAt(i+1)=='+'))
						errorCode=OPERATOR_FOLLOWING_OPERATOR;
					else if(i>0&&(selectedText.charAt(i-1)=='<'||selectedText.charAt(i-1)=='('||selectedText.charAt(i-1)=='['))
						errorCode=MISPLACED_OPERATOR;
					else if(i+1<selectedText.length()&&(selectedText.charAt(i+1)=='>'||selectedText.charAt(i+1)=='+'||selectedText.charAt(i+1)==')'||selectedText.charAt(i+1)==']'))				
						errorCode=MISPLACED_OPERATOR;
				}
				break;
				
				case '.':
				{
					// A '.' is accepted only at the start or right after '+'.
					if(i>0 && selectedText.charAt(i-1)!='+')
						errorCode=DOT_ERROR;
				}
				break;
				
				default:
				{
				}
			}
			// Only the first character that triggers an error is reported. Within one character,
			// later checks overwrite earlier ones, so the last matching condition decides the
			// code.
			if(errorCode!=VALID)
			{
				errorOffset=i;
				break;
			}
		}
		
		// Counts are checked only when the pass found nothing. Parentheses are reported before
		// square brackets, and square brackets before type brackets.
		if(errorCode==VALID)
		{
			if(leftParent!=rightParent)
			{
				errorCode=UNMATCHED_PARENT_ERROR;
			}
			else if(squareBracket!=0)
				errorCode=UNMATCHED_SQUARE_BRACKET;
			else if(leftBracket!=0)
				errorCode=UNMATCHED_BRACKET;
		}
		return errorCode;
	}

	
	/**
	 * '!', '.', '*' and backslash are not syntax characters here, so an asterisk next to them does
	 * not count as standing alone.
	 */
	private boolean isSyntaxChar(char c) {
		return (c=='('||c==')'||c=='['||c==']'||c=='&'||c=='|'||c=='<'||c=='>'||c=='+');
	}

	
	/**
	 * Drops spaces, tabs and line breaks, but keeps a space directly before or after '*'. This
	 * lets the asterisk checks tell an asterisk standing apart from one attached to a word.
	 */
	private String removeSpaces(String selectedText) 
	{
		StringBuffer buff=new StringBuffer("");
		
		for(int i=0; i<selectedText.length();i++)
		{
			char c=selectedText.charAt(i);
			switch(c)
			{
				case ' ':
				{
					if (selectedText.charAt (i+1) == '*') {//require preceding space be added
						buff.append(c);
						buff.append('*');
						i++;
					}
				}
				break;
				case '*':
				{
					if(i+1<selectedText.length())
					{
						if(selectedText.charAt(i+1)==' ')
						{
							buff.append(c);
							buff.append(' ');
							i++;
						}
						else
							buff.append(c);
					}
					else
						buff.append(c);
				}
				break;
				case '\r':
				case '\n':
				case '\t':
					break;//Skip non-printable carriage return and tabs
				default:
					buff.append(c); break;
			}
		}
		return  buff.toString();
	}

	public int getParseErrorCode()
	{
		return errorCode;
	}
	
	
	public int getParseErrorOffset()
	{
		return errorOffset;
	}
	
	/**
	 * Several codes share a message key: NO_TEXT_SELECTED uses the blank-rule text, and both
	 * square-bracket placement codes use the unmatched-square-bracket text. Any code without a
	 * case gets the unknownError text.
	 */
	public static String getErrorMessage_en(int errorCode)
	{
		String error;
		switch(errorCode)
		{
			case VALID:
				error=(String) labels_en.handleGetObject("RulesEditor.VALID");
				break;
			case UNMATCHED_PARENT_ERROR:
				error=(String) labels_en.handleGetObject("RulesEditor.UNMATCHED_PARENT_ERROR");
				break;
			case UNARY_OPERATOR_ERROR:
				error=(String) labels_en.handleGetObject("RulesEditor.UNARY_OPERATOR_ERROR");
				break;
			case UNARY_LEFT_PARENT_OPERATOR_ERROR:
				error=(String) labels_en.handleGetObject("RulesEditor.UNARY_LEFT_PARENT_OPERATOR_ERROR");
				break;
			case UNARY_RIGHT_PARENT_OPERATOR_ERROR:
				error=(String) labels_en.handleGetObject("RulesEditor.UNARY_RIGHT_PARENT_OPERATOR_ERROR");
				break;
			case ILLEGAL_OPERATOR:
				error=(String) labels_en.handleGetObject("RulesEditor.ILLEGAL_OPERATOR");
				break;
			case ILLEGAL_START_OPERATOR:
				error=(String) labels_en.handleGetObject("RulesEditor.ILLEGAL_START_OPERATOR");
				break;
			case ILLEGAL_END_OPERATOR:
				error=(String) labels_en.handleGetObject("RulesEditor.ILLEGAL_END_OPERATOR");
				break;
			case BLANK_RULE:
				error=(String) labels_en.handleGetObject("RulesEditor.BLANK_RULE");
				break;
			case NO_TEXT_SELECTED:
			    error=(String) labels_en.handleGetObject("RulesEditor.BLANK_RULE");
				break;
			case OPERATOR_FOLLOWING_OPERATOR:
			    error=(String) labels_en.handleGetObject("RulesEditor.OPERATOR_FOLLOWING_OPERATOR");
				break;
			case MISPLACED_OPERATOR:
			    error=(String) labels_en.handleGetObject("RulesEditor.MISPLACED_OPERATOR");
				break;
			case MISPLACED_BRACKET:
			    error=(String) labels_en.handleGetObject("RulesEditor.MISPLACED_BRACKET");
				break;
			case OPERATOR_PRECEED_BRACKET:
			    error=(String) labels_en.handleGetObject("RulesEditor.OPERATOR_PRECEED_BRACKET");
			    break;
			case OPERATOR_PROCEED_BRACKET:
			    error=(String) labels_en.handleGetObject("RulesEditor.OPERATOR_PROCEED_BRACKET");
			    break;
			case OPERATOR_FOLLOWING_PERIOD:
			    error=(String) labels_en.handleGetObject("RulesEditor.OPERATOR_FOLLOWING_PERIOD");
			    break;
			case OPERATOR_FOLLOWING_PARENT:
			    error=(String) labels_en.handleGetObject("RulesEditor.OPERATOR_FOLLOWING_PARENT");
			    break;
			case OPERATOR_PRECEEDING_PARENT:
			    error=(String) labels_en.handleGetObject("RulesEditor.OPERATOR_PRECEEDING_PARENT");
			    break;
			case OPERATOR_PROCEEDING_PLUS:
			    error=(String) labels_en.handleGetObject("RulesEditor.OPERATOR_PROCEEDING_PLUS");
			    break;
			case ASTERISK_NO_SPACE_ASTERISK:
				error=(String) labels_en.handleGetObject("RulesEditor.ASTERISK_NO_SPACE_ASTERISK");
				break;
			case MISPLACED_BACKSLASH:
			    error=(String) labels_en.handleGetObject("RulesEditor.MISPLACED_BACKSLASH");
			    break;
			case PLUS_NEEDS_SQUARE_BRACKET:
				error=(String) labels_en.handleGetObject("RulesEditor.PLUS_NEEDS_SQUARE_BRACKET");
				break;
			case UNMATCHED_SQUARE_BRACKET:
			    error=(String) labels_en.handleGetObject("RulesEditor.UNMATCHED_SQUARE_BRACKET");
			    break;
			case OPERATOR_PRECEEDING_SQUARE_BRACKET:
			    error=(String) labels_en.handleGetObject("RulesEditor.UNMATCHED_SQUARE_BRACKET");
			    break;
			case OPERATOR_PROCEEDING_SQUARE_BRACKET:
			    error=(String) labels_en.handleGetObject("RulesEditor.UNMATCHED_SQUARE_BRACKET");
			    break;
			case ASTERISK_IN_TYPE:
				error=(String) labels_en.handleGetObject("RulesEditor.ASTERISK_IN_TYPE");
				break;
			case ALONE_ASTERISK:
				error=(String) labels_en.handleGetObject("RulesEditor.ALONE_ASTERISK");
				break;
			case UNMATCHED_BRACKET:
				error=(String) labels_en.handleGetObject("RulesEditor.UNMATCHED_BRACKET");
				break;
			case EMPTY_PARENTHESES:
				error=(String) labels_en.handleGetObject("RulesEditor.EMPTY_PARENTHESES");
				break;
			case PLUS_INSIDE_NOT_OPERATOR:
				error=(String) labels_en.handleGetObject("RulesEditor.PLUS_INSIDE_NOT_OPERATOR");
				break;
			case MIXED_OPERATOR:
				error=(String) labels_en.handleGetObject("RulesEditor.MIXED_OPERATOR");
				break;
			case DOT_ERROR:
				error=(String) labels_en.handleGetObject("RulesEditor.DOT_ERROR");
				break;
			default:
				error=(String) labels_en.handleGetObject("RulesEditor.unknownError");
		}

		return error;
	} 
}
