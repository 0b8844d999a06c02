/*
 * Parses category descriptor rules into a DescriptorExpr tree using an operator-precedence parser.
 * The Tokenizer splits a rule into terms and the single-character operators & | ! ( ) [ ] +. parse
 * then drives two stacks, shifting or reducing according to parseTable, which is indexed by the
 * operator on top of the stack and the incoming operator. Each reduction pops operands from the
 * expression stack and pushes an OR, AND, NOT, SEQUENCE or TL node. Both stacks are instance state
 * that parse clears first, so one instance must not serve two parses at the same time. Static
 * helpers also join strings into parenthesized OR or AND rule text.
 */
package com.ibm.spss.textanalytics.category;

import java.util.Collection;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DescriptorParser
{
    private static final Logger logger = LogManager.getLogger(DescriptorParser.class.getName());
    
    
	/**
	 * These operator codes are the row and column indexes of parseTable, in the same order as its
	 * header. EosOp is both the end-of-rule token and the sentinel at the bottom of the operator
	 * stack.
	 */
	private static final Integer OrOp = 0;
	private static final Integer AndOp = 1;
	private static final Integer NotOp = 2;
	private static final Integer LeftParen = 3;
	private static final Integer RightParen = 4;
	private static final Integer LeftSquareBracket = 5;
	private static final Integer RightSquareBracket = 6;
	private static final Integer SeqOp = 7;
	private static final Integer EosOp = 8;
	
	private static int S = 0;
	private static int R = 1;
	private static int E = 2;
	private static int A = 3;
	
	/**
	 * Error actions use values above A, so they do not collide with the S, R, E and A actions.
	 * parse turns each error action into its own DescriptorParseException message.
	 */
	private static int E1=11;
	private static int E2=12;
	private static int E3=13;
	private static int E4=14;
	private static int E5=15;
	private static int E6=16;
	private static int E7=17;
	private static int E8=18;
	private static int E9=19;
	private static int E10=20;
	private static int E11=21;
	private static int E20=22;
	private static int E21=23;
	private static int E22=24;
	private static int E12=22;
	// S: shift onto the operator stack, R: reduce the top of the operator stack, A: Accept
	// rows: operator on top of the stack, columns: incoming operator
	static int[][] parseTable = {
	//               Or                  And                Not               Lparen              Rparen            LeftSquare     RightSquare       Seq               Eos
	// or
		      {R, S, S, S, R, S, R, E20, R}, 
	// and
		      {R, R, S, S, R, S, R, E6, R}, 
	// not
			  {R, R, E11, S, R, S, R, R, R}, // E11: ! operator not allowed after !
	// lparen
		      {S, S, S, S, S, S, R, S, E1}, 
	// rparen
		      {R, R, R, E2, R, S, R, R, R}, 
	// lsquare  
		      {S, S, S, S, R, E8, S, S, E5}, // E8: [] not allowed in a a TL expression (square brackets)
	// rsquare  
		      {R, R, R, E2, R, E2, E10, R, R}, // E10: [] not allowed in a TL
	// seq  
		      {E21, E6, S, S, R, E9, R, R, R}, // E9: [] not allowed in a sequence
	// eos 
		      {S, S, S, S, E3, S, E4, E7, A}}; // E7: + can only occur with a TL expression (square brackets)
	 // E2: operator missing

		  
	private Stack<Integer> operators = new Stack<Integer>();
	/**
	 * Holds finished subtrees. When the whole rule has been reduced, exactly one entry is left and
	 * it is the result.
	 */
	private Stack<DescriptorExpr> expressions = new Stack<DescriptorExpr>();
	/**
	 * Read by the Tokenizer. When true, an escaped character keeps its backslash, so
	 * "apple\&ginger" stays one term "apple\&ginger". When false, the same term becomes
	 * "apple&ginger".
	 */
	public boolean preserveBackslash = true;
	
	/**
	 * Creates term and type leaves.
	 * Type syntax is <type_name>. The '*' wildcard is not allowed for type names.
	 */
	private void createTermTypeExpression(String text) throws DescriptorParseException {
		// A value token without '<' is a plain term. Spaces inside it are kept, so "ginger pie" is
		// a single term.
		if (text.indexOf('<') < 0) {
			expressions.push(new DescriptorExpr(DescriptorExpr.ExprType.TERM, text));
		}
		else {
			if (text.startsWith("*") || (text.endsWith("*"))) {
				throw new DescriptorParseException("Type cannot be followed or preceeded by wildcards");
			}
			if (text.length() < 2) {
				throw new DescriptorParseException("Typename  must have closing bracket");
			}
			// Drops the first and last characters, so "<type>" becomes type name "type". This step
			// relies on the length check above it.
			String typeName = text.substring(1, text.length() - 1);
			if (text.contains("*")) {
				throw new DescriptorParseException("Typename cannot contain wildcards");
			}
			expressions.push(new DescriptorExpr(DescriptorExpr.ExprType.TYPE, typeName));
		}
	}

	/**
	 * Creates a TL expression. This method also checks for illegal structures (nested TL, AND combined with a sequence).
	 */
	private void createTLExpression() throws DescriptorParseException {
		if (expressions.size() < 1) {
			throw new DescriptorParseException("TL requires an argument");
		} 
		else {
			// The TL wraps only the top expression. Here that is the whole bracket content,
			// because everything after '[' has already been reduced by the time ']' is shifted.
			DescriptorExpr right = expressions.pop();
			if (right.contains(DescriptorExpr.ExprType.TL)) {
				throw new DescriptorParseException("TL not allowed in TL");
			} 
			else if (right.isAND() && (right.contains(DescriptorExpr.ExprType.SEQUENCE))) {
				throw new DescriptorParseException("AND not allowed in TL with SEQ ");
			}
			expressions.push(new DescriptorExpr(DescriptorExpr.ExprType.TL, right, null));
		}
	}
	private void createOrExpression() throws DescriptorParseException {
		if (expressions.size() < 2){
			throw new DescriptorParseException("OR requires at least 2 arguments");
		} 
		else
		{
			// The first pop gives the rightmost operand, and it is stored as the second child.
			// This keeps source order: "t1 | t2" becomes OR(t1, t2).
			DescriptorExpr left = expressions.pop();
			DescriptorExpr right = expressions.pop();
			expressions.push(new DescriptorExpr(DescriptorExpr.ExprType.OR, right, left));
		}
	}

	private void createAndExpression() throws DescriptorParseException {
		if (expressions.size() < 2) {
			throw new DescriptorParseException("AND requires at least 2 arguments");
		} 
		else
		{
			DescriptorExpr left = expressions.pop();
			DescriptorExpr right = expressions.pop();
			expressions.push(new DescriptorExpr(DescriptorExpr.ExprType.AND, right, left));
		}
	}

	/**
	 * Same pop order as OR and AND. It also rejects an AND anywhere inside either operand, as in
	 * "[t1 & t2 + t3]".
	 */
	private void createSeqExpression() throws DescriptorParseException {
		if (expressions.size() < 2) {
			throw new DescriptorParseException("SEQ requires at least 2 arguments");
		} 
		else {
			DescriptorExpr left = expressions.pop();
			DescriptorExpr right = expressions.pop();
			if (left.contains(DescriptorExpr.ExprType.AND) || (right.contains(DescriptorExpr.ExprType.AND))) {
				throw new DescriptorParseException("AND not allowed in SEQ");
			} 
			else
			{ expressions.push(new DescriptorExpr(DescriptorExpr.ExprType.SEQUENCE, right, left)); }
		}
	}
	private void createNotExpression() throws DescriptorParseException {
		if (expressions.isEmpty()) {
			throw new DescriptorParseException("NOT requires an argument");
		} 
		else {
			DescriptorExpr right = expressions.pop();
			expressions.push(new DescriptorExpr(DescriptorExpr.ExprType.NOT, right, null));
		}
	}

	/**
	 * Builds the node for the operator on top, then pops that operator. For ']' or ')', the extra
	 * pop here plus the final pop remove both the closer and its matching '[' or '('. Example: for
	 * "[t1+t2]" at end of input, the stack is Eos [ ] and this step leaves just Eos.
	 */
	private void Reduce(int token) throws DescriptorParseException
	{     
		Integer op = operators.peek();
		if (op == OrOp)
		{ 
			createOrExpression(); 
		}
		else if (op == AndOp)
		{ 
			createAndExpression();
		}
		else if (op == NotOp)
		{
			createNotExpression(); 
		}
		else if (op == SeqOp)
		{
			createSeqExpression(); 
		}
		else if (op == RightSquareBracket)
		{ 
			operators.pop(); 
		}
		else if (op == RightParen)
		{  
			operators.pop(); 
		}
		operators.pop();
	}

	private void error(String description) {
		System.err.println(description);
	}
	
	/**
	 * A token carries either a value (op stays -1) or an operator code (val stays null).
	 */
	class Token{
		String val=null;
		int op=-1;
		Token(String val){
			this.val=val;
		}
		Token(int op ){
			this.op=op;
		}
		boolean isOp() {
			return op != -1;
		}
		boolean isVal(){
			return val != null;
		}
		@Override
		public String toString() {
			return "Token [val=" + val + ", op=" + op + "]";
		}
	}
	class Tokenizer{
		String rule;
		int i=0;
		Tokenizer(String rule){this.rule=rule;}
		/**
		 * Each call reads from the saved index i and returns one token. A space only advances i,
		 * then the loop looks at the next character.
		 */
		Token nextToken (){
			StringBuffer buf=new StringBuffer(32);
			while (i < rule.length()){
				char c = rule.charAt(i);
				int token=-1;

				switch (c){
				case '&': token=AndOp; break;
				case '|': token=OrOp; break;
				case '!': token=NotOp; break;
				case '(': token=LeftParen; break;
				case ')': token=RightParen;break;
				case '[': token=LeftSquareBracket;break;
				case ']': token=RightSquareBracket;break;
				case '+': token=SeqOp;break;
				case ' ':
					 i++;
					 break;
					 
				default:
					buf.delete(0, buf.length());
					// Collects a term up to the next operator character or the end of the rule,
					// whichever comes first.
					while (c !='&' && c !='|' && c !='!' &&  c !='('      && c != ')' && c != '[' && c  !=']' && c != '+' && i <rule.length())// Without this comparison some badly parenthesized rules make i exseed the rule length
					{
						// A backslash makes the following character literal, so an escaped '&' or
						// '|' stays part of the term. A backslash at the very end is dropped.
						if (c == '\\') { // '\' preserves the following char
							i++;
							if (i > rule.length() - 1) {
								break;
							}
							if (preserveBackslash) {
								buf.append('\\');
							}
							buf.append(rule.charAt(i));
						}
						else {
							buf.append(c);
						}
						i++;
						
						if (i < rule.length()) {
						    c=rule.charAt(i);
						}
						
					}

					// Trimming removes spaces around the term but keeps inner ones.
					return new Token(buf.toString().trim());}

				if (token != -1){
					i++;
					return new Token(token);}

			}
			// Once the index reaches the rule's length, every call returns EosOp. That is what
			// lets parse keep reducing until it accepts.
			return i==rule.length() ? new Token(EosOp):null;
		}
	}

	public DescriptorExpr parse (String rule) throws DescriptorParseException{
		// Resets the state left by any earlier parse. EosOp at the bottom matches the incoming end
		// token in the Eos/Eos table cell, which is Accept.
		operators.clear();
		operators.push(EosOp);
		expressions.clear();

		assert(rule.equals(rule.trim()));

		Tokenizer tokenizer = new Tokenizer(rule);

		Token token = tokenizer.nextToken();

		while (token != null){
			// Terms and types go straight onto the expression stack. Only operators consult the
			// table.
			if (!token.isOp ()) {
				createTermTypeExpression(token.val); 
				token = tokenizer.nextToken();
			}
			else {
				int op = token.op;
				// After a reduce the token is not advanced. The same incoming operator is compared
				// again with the new top until it is shifted, accepted or rejected.
				int action = parseTable[operators.peek()][op];
				if (action == S) {
					// This check covers '|' directly above '[' with an incoming '&'. Trace for
					// "[t1 | t2 & t3]": the stack is Eos [ |, so the '&' throws.
					if (operators.size() >= 3 && operators.elementAt(operators.size()-2) == LeftSquareBracket) {
						if ((op == AndOp) && operators.elementAt(operators.size()-1) == OrOp) {
							throw new DescriptorParseException (rule + ": " + "& operator not allowed after | in  TL descriptor");
						} 
					}
					else if (operators.size() == 2 && operators.elementAt(operators.size()-1) == LeftSquareBracket && 
							op == OrOp && expressions.size() == 1) {
						DescriptorExpr expr = expressions.peek();
						if (expr.isAND()) {
							throw new DescriptorParseException (rule + ": " + "| operator not allowed after & in  TL descriptor");
						}
					}

					operators.push(op);
					// The TL node is built as soon as ']' is pushed. The ']' stays on the stack,
					// and the next reduce removes it together with its '['.
					if (token.op == RightSquareBracket) {
						createTLExpression();
					}
					token = tokenizer.nextToken();
				}
				else if (action == R) {
					Reduce(op);
				}
				else if (action == A) {
					// An empty rule yields null.
					if (expressions.isEmpty()) {
						return null;
					}
					// Example: "[a] b" leaves two expressions and no operator between them.
					if (expressions.size() > 1) {
						throw new DescriptorParseException (rule + ": " + "Missing operator");
					}
					return expressions.peek();
				}
				else if (action == E) {
					throw new DescriptorParseException (rule + ": " + "Parse error");
				}
				else if (action == E1) {
					throw new DescriptorParseException (rule + ": " + "Mising right parenthesis");
				}
				else if ( action == E2) {
					throw new DescriptorParseException (rule + ": " + "Missing operator");
				}
				else if (action == E3) {
					throw new DescriptorParseException (rule + ": " + "Unbalanced right parenthesis");
				}
				else if (action == E4) {
					throw new DescriptorParseException (rule + ": " + "Unbalanced right square bracket");
				}
				else if (action == E5) {
					throw new DescriptorParseException (rule + ": " + "Missing right square bracket");
				}
				else if (action == E6) {
					throw new DescriptorParseException (rule + ": " + "AND not allowed in SEQ");
				}
				else if (action == E7) {
					throw new DescriptorParseException (rule + ": " + "+ can only occur with a TL expression (square brackets)");
				}
				else if (action == E8) {
					throw new DescriptorParseException (rule + ": " + "[] not allowed in a a TL expression (square brackets)");
				}
				else if (action == E9) {
					throw new DescriptorParseException (rule + ": " + "[] not allowed in a sequence");
				}
				else if (action == E10) {
					throw new DescriptorParseException (rule + ": " + "[] not allowed in a TL");
				}
				else if (action == E11) {
					throw new DescriptorParseException (rule + ": " + "! operator not allowed after !");
				}
				else if (action == E20) {
					throw new DescriptorParseException (rule + ": " + "+ operator not allowed after |");
				}
				else if (action == E21) {
					throw new DescriptorParseException (rule + ": " + "| operator not allowed after +");
				}
				else if (action == E22) {
					throw new DescriptorParseException (rule + ": " + "| operator not allowed after [");
				}
				else if (action == E12) {
					throw new DescriptorParseException (rule + ": " + "! operator not allowed  at end of expression");
				}
			}

		}
		// Reached only if the tokenizer returns null. Otherwise parse returns from the Accept
		// branch or throws.
		if (expressions.size() != 0) { return expressions.peek();}
		return  null;
	}
		
	public boolean isPreserveBackslash()
	{
		return preserveBackslash;
	}

	public void setPreserveBackslash(boolean preserveBackslash)
	{
		this.preserveBackslash = preserveBackslash;
	}

	//==================================  STATIC CONVENIENCE METHODS TO BUILD EXPRESSION STRINGS ==================================//

	/**
	 * A convenience method to combine multiple strings as an OR expression.
	 * The strings are given to the method as a collection of strings.
	 * Note: No checks for validity of the supplied strings are done.
	 */
	public static String makeORString(Collection<String> items) {
		// Example: items a and b give "(a|b)".
		return makeOPString('|', items);
	}

	/**
	 * A convenience method to combine multiple strings as an AND expression.
	 * The strings are given to the method as a collection of strings.
	 */
	public static String makeANDString(Collection<String> items) {
		return makeOPString('&', items);
	}

	/**
	 * private method, used by makeORString, makeANDString, etc.
	 * 
	 * Join a collection of strings using the specified operator char.
	 */
	private static String makeOPString(char c, Collection<String> items) {
		// The result is always wrapped in parentheses. An empty collection gives "()".
		StringBuilder sb = new StringBuilder();
		sb.append('(');
		int nb = 0;
		for (String equTL : items) {
			// The separator goes before every item except the first.
			if (nb++ > 0) {
				sb.append(c);
			}
			sb.append(equTL);
		}
        sb.append(')');
        return sb.toString();
	}

	public static void main(String[] args) {
		// Each assignment replaces the previous one, so only the last rule, "[t1+t2]", is parsed.
		// It yields a TL node holding SEQUENCE(t1, t2).
		String error="[";
		error="]";
		error="(";
		error=")";
		error="a & ";
		error="a | ";
		error = "[t1 + t2 & t3]";
		error="[t1 & t2 + t3]";
		error="a + b";
		error="[t1  t2 +]";
		error="[+ t1  t2]";
		error="[+]";
		error="[+|]";
		error="[t1 + (t2&t3)]";
		error = "[(t1 & t2) + t3 + t4]";
		
		error = "[t1 + !(t2 & t3)]";
		
		
		String error_TODO = "[.]";
		error_TODO = "[. + t1]";
		String rule="t";
		rule="(t)";
		rule="(!t)";

		rule="(<type>)";
		rule="t1 | t2";
		rule="(t1 | t2)";
		rule="(t1 & t2)";	
		rule="(t1 & (t2))";
		rule="(t1 | (t2))";	
		rule="(t1 & t2 | t3)";
		rule="(t1 & t2 & !t3)";
		rule="(t1 & (t2 & t3))";
		rule="((t1 & t2) & t3)";
		rule="(t1 | t2 | t3)";
		rule="[t1 | t2 | t3]";
		rule="(t1 | t2 & t3)";
		rule="((t1 | t2) & t3)";
		rule="([t1 | t2] & t3)";
		rule="[t]";
		rule="([t])";
		rule="[t + .]";
		rule="[!t]";
		rule="[<type>]";
		rule="[(t)]";
		rule="[(<type>)]";
		rule="[t1 + <>]";
		rule="[t1 | t2]";
		rule="([t1 | t2])";	
		rule="[t1 & t2]";
		rule="([t1 & t2])";
		rule="([t1 & t2])";
		rule="([t1 & !t2])";
		rule="[t1 & !(* t2* * )]";
		rule="[t1 & !* t2* *]";
		rule="[t1 & (!* t2* *)]";
		rule="(!t1 & t2 1 t3)";
		rule="(t1 & !t2 & t3)";
		rule="[t1 & !t2 & t3]";
		rule="[t1 & !t2 & t3]";
		rule="t1 | [t2 & t3]";
		rule="(t1 | [t2 & t3])";
		rule="[t1 + t2]";
		rule="[t1 + t2 + t3]";
		rule="[<y1> + <y2>]";
		rule="([t1 + t2])";
		rule="[t1 + !t2]";
		rule="[t1 + !t2 + t3]";
		rule="[t1 + !(t2|t3)]";
		rule="[t1 + (t2 + t3)]";
		rule="[a + b]";
		rule="[a + .]";
		rule="[a + <>]";
		rule="t1 &| t2";
		rule="t2 & !(t1)";
		rule="[apple\\&ginger pie|(cream & !custard pie )] & (something|nothing| anything)";
		String rule2 ="[apple\\&ginger pie|(cream & !custard pie )] & (something|nothing| anything)";
		rule="[t1+t2]";
		
		
		
		DescriptorParser parser = new DescriptorParser();

		try{
			// Prints the tree and its Lisp form on success, or the exception on standard error.
			DescriptorExpr res = parser.parse(rule);
			if(res!=null) {
				System.out.println(res); System.out.println(res.toStringAsLisp());
			}
		}
		catch(DescriptorParseException e){
			System.err.println(e);
		}

	}
}
