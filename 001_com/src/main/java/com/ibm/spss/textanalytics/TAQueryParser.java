package com.ibm.spss.textanalytics;

import com.ibm.spss.textanalytics.utils.MorphoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RegexpQuery;

/**
 * Search query parser.
 * 
 */
public class TAQueryParser {
	
	/**
	 * Operators must be uppercase with at least one space on each side. a:1 AND b:2 splits, but
	 * a:1AND b:2 does not. operatorRegex2 also splits on parentheses.
	 */
	public static final String operatorRegexString = "( +(AND|OR) +)";
	public static final Pattern operatorRegex = Pattern.compile(operatorRegexString);

	public static final String operatorRegexString2 = "( +(AND|OR) +)|\\(|\\)";
	public static final Pattern operatorRegex2 = Pattern.compile(operatorRegexString2);

	private static class Expr {

		public enum Op {AND, OR, TERM};
		
		public Op op;
		String value;
		public Expr parent;
		public List<Expr> children = new ArrayList<Expr>();
		
		Expr(Op op) {
			this.op = op;
		}
		Expr(String term) {
			this.op = Op.TERM; 
			this.value = term; 
		}
		
		boolean add(Expr expr) {
			expr.parent = this;
			return children.add(expr);
		}
		
		public String toString()
		{ 
			return "Expr [" + (op==null?"":"op=" + op) + (value==null?"":" data=" + value) + (parent!=null && parent.value!=null?", parent="+ parent.value:"") + ", children=" + children + "]";
		}
	}
	
	/**
	 * Parses the query string into a nested Lucene boolean query.
	 * 
	 * Example of search query string :
	 *   (Concept: *heure* OR Concept:*time*) AND (Entities: Person OR Entities:Entities OR Entities:Hour)
	 * 
	 * Each item has the form fieldName:expression. Items are combined with AND / OR
	 * and can be grouped with parenthesis.
	 * A '*' at the start or at the end of an expression is a wildcard, a '*' elsewhere
	 * is taken literally. Without any '*' the term must match exactly.
	 * 
	 * @param queryString
	 * @return the boolean query, or null if no tree is left after parsing
	 * @throws TAQueryParserException if an item has no field name
	 */
	public Query parse(String queryString) throws TAQueryParserException {

		// The loop expects delimiters to come back as items too. They still carry their spaces,
		// hence the trim below.
		List<String> items = MorphoUtils.tokenizeWithDelimiters(queryString, operatorRegex2);
 
		// The root is an OR group, so a single item, or items joined only by OR, become SHOULD
		// clauses under one MUST group.
		Expr tree = new Expr(Expr.Op.OR);
		
		for (int k=0; k<items.size(); k++)
		{
			String item = items.get(k);
			item = item.trim();
			if (item.isEmpty()) {
				// blank token between delimiters
			} else if (item.equals("(")) {
				Expr child = new Expr(Expr.Op.OR);
				if (tree!=null)
				{
					tree.add(child);
				}
				tree = child;
			} else if (item.equals(")")) {
				tree = tree.parent;
			} else if (item.equals("AND") || item.equals("OR")) {
				Expr.Op op = Expr.Op.valueOf(item);
				
				// There is no precedence: operators apply left to right. If the operator changes
				// when the group already has two or more children, the group is wrapped in a new
				// node for that operator. Example: a:1 OR b:2 AND c:3 gives AND(OR(a:1, b:2),
				// c:3). With fewer children the group's operator is switched, so a:1 AND b:2
				// becomes one AND group.
				if (tree.op != op) {
					if (tree.children.size()>1)
					{
						Expr parent = new Expr(op);
						Expr enclosing = tree.parent;
						if (enclosing != null) {
							// The wrapper takes the old group's slot, so clause order in the
							// enclosing group is kept.
							enclosing.children.set(enclosing.children.indexOf(tree), parent);
							parent.parent = enclosing;
						}
						parent.add(tree);
						tree = parent;
					}
					else
					{
						tree.op = op;
					}	
				}
				
			} else {
				tree.add(new Expr(item));
			}
		   
		}

		// Conversion starts from the node that is current after the last item. With balanced
		// parentheses this is the top group.
		if (tree != null)
		{
			BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder();
			parseTree2Query(tree, queryBuilder);
			return queryBuilder.build();
		}
		else
		{
			return null;
		}
		
	}	
	
		// Parses the expr tree to boolean queries (nested)
		private void parseTree2Query(Expr expr, BooleanQuery.Builder queryBuilder) throws TAQueryParserException {

			if (expr.op == Expr.Op.TERM) {
				String item = expr.value;
				
				int i = item.indexOf(':');
				// -1 means there is no colon and 0 means an empty field name. Any later colons
				// stay in the expression.
				if (i<1)
					throw new TAQueryParserException("Expected : in item " + item);
				String term = item.substring(0, i);
				String expression = item.substring(i+1);
				expression = expression.trim();
				
				String expressionRegex = expressionToRegex(expression);
				
				// RegexpQuery matches the whole term, so an expression without '*' must equal the
				// term exactly.
				Query reQuery = new RegexpQuery(new Term(term, expressionRegex));
				// The root group is always required. Under an AND parent a clause is MUST, and
				// under an OR parent it is SHOULD.
				if (expr.parent==null) {
					queryBuilder.add(reQuery, Occur.MUST);
				} else {
					queryBuilder.add(reQuery, expr.parent.op==Expr.Op.AND ? Occur.MUST : Occur.SHOULD);
				}
			} else {
				BooleanQuery.Builder boolQueryBuilder = new BooleanQuery.Builder();
				for (Expr child: expr.children) {
					parseTree2Query(child, boolQueryBuilder);
				}
				if (expr.parent==null) {
					queryBuilder.add(boolQueryBuilder.build(), Occur.MUST);
				} else {
					queryBuilder.add(boolQueryBuilder.build(), expr.parent.op==Expr.Op.AND ? Occur.MUST : Occur.SHOULD);
				}
			}
			
		}

		// Converts expression to regex
		private String expressionToRegex(String expression) {
			StringBuilder regexSb = new StringBuilder();
			
			for (int j=0; j<expression.length(); j++) {
				
				char c = expression.charAt(j);
				
				if (c=='*') {
					// Only a leading or trailing '*' becomes a wildcard. Example: *ti*me* gives
					// .*ti\*me.*
					if (j!=0 && j+1!=expression.length()) {
						regexSb.append("\\*");
					} else {
						regexSb.append(".*");
					}
				} else if (c=='/') {
					regexSb.append("\\/");
				} else {
					// ASCII characters other than letters and digits are escaped so Lucene regexp
					// syntax takes them literally. A space becomes '\ '. Non-ASCII characters pass
					// unchanged.
					if (c < 128 && !Character.isLetterOrDigit(c)) {
						regexSb.append('\\');
					}
					regexSb.append(c);
				}
			}
			
			return regexSb.toString();
		}
	
	
	
	/**
	 * KeywordAnalyzer keeps the whole text as one token. If parsing fails, the error is printed
	 * and null is returned.
	 */
	private Query testLuceneQuery(String queryString) {
		
		Query query = null;
		Analyzer analyzer = new KeywordAnalyzer();
		QueryParser parser = new QueryParser("type_1", analyzer);
		parser.setAllowLeadingWildcard(true);
		try {
			query = parser.parse(queryString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return query;
	}
	

	/**
	 * Only for debugging procedure
	 * @param args
	 */
	public static void main(String[] args) {
		TAQueryParser parser = new TAQueryParser();
		
		try {
			parser.parse(" (term1:*t1* OR term2:t2) AND  (term2:t3 OR term2:t4)");
			parser.parse(" term1:t1 AND term2:t2");
			parser.parse(" term1:t1");
			parser.parse(" term1:*t1* OR term2:t2");
			parser.parse(" term1:*t1* OR term2:t2 OR term2:t3");
		} catch (TAQueryParserException e) {
			e.printStackTrace();
		}
		
		
	}
}
