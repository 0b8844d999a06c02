package com.ibm.spss.textanalytics.lucene;

import com.ibm.spss.textanalytics.Anchor;

import java.io.IOException;
import java.util.Collection;
import java.util.regex.Pattern;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.Bits;

/**
 * Query building for the storage readers. A search expression is a list of items (terms, types or patterns, escaped
 * as in descriptors: a backslash escapes the next character) joined with <OR> or with <AND>.
 */
public class LuceneUtils {

	public static final String OR = "<OR>";
	public static final String AND = "<AND>";

	/**
	 * The next document of the postings that liveDocs holds (any, when liveDocs is null), or NO_MORE_DOCS: the postings
	 * of a term still list the documents that an update or a delete replaced.
	 */
	public static int nextLiveDoc(PostingsEnum postings, Bits liveDocs) throws IOException {
		int docId;
		while ((docId = postings.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS && liveDocs != null && !liveDocs.get(docId))
			;
		return docId;
	}

	public static String makeStringExpression(Collection<String> items, boolean isOR) {
		return String.join(isOR ? OR : AND, items);
	}

	/**
	 * @return a query for the documents whose field holds all the items of an <AND> expression, or any item otherwise
	 */
	public static Query convertToBoolQuery(String field, String sexp) {
		boolean isAnd = sexp.contains(AND);
		BooleanQuery.Builder builder = new BooleanQuery.Builder();
		for (String item : sexp.split(Pattern.quote(isAnd ? AND : OR))) {
			builder.add(new TermQuery(new Term(field, unescape(item))), isAnd ? Occur.MUST : Occur.SHOULD);
		}
		return builder.build();
	}

	/**
	 * @return a query for the documents whose (untokenized) field value equals, starts with, ends with or contains form
	 */
	public static Query makeAnchoredQuery(String form, Anchor anchor, String field) {
		switch (anchor) {
		case EXACT:
			return new TermQuery(new Term(field, form));
		case STARTWITH:
			return new PrefixQuery(new Term(field, form));
		case ENDWITH:
			return new WildcardQuery(new Term(field, "*" + QueryParser.escape(form)));
		default:
			return new WildcardQuery(new Term(field, "*" + QueryParser.escape(form) + "*"));
		}
	}

	private static String unescape(String item) {
		StringBuilder sb = new StringBuilder(item.length());
		for (int i = 0; i < item.length(); i++) {
			char c = item.charAt(i);
			sb.append(c == '\\' && i + 1 < item.length() ? item.charAt(++i) : c);
		}
		return sb.toString();
	}
}
