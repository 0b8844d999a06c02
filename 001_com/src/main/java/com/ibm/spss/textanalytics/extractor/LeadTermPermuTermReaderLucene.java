/*
 * Looks up lead terms in a permuterm index, where each lead form plus a start marker is stored as
 * all of its rotations, so a pattern anchored anywhere in a term becomes a match at the start of
 * some rotation. The four star flags of a wildcard descriptor (word-star and char-star, at start
 * and end) pick one of sixteen branches in each builder. One builder produces a classic
 * query-parser string of prefix patterns joined with OR and AND NOT, and the other produces a
 * regular expression. The public lookups add an optional leadtermType restriction and pass the
 * query and a result limit to the inherited getQueryResult. open must run before any lookup, since
 * it creates the searcher.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.category.DescriptorExpr;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RegexpQuery;
import org.apache.lucene.search.TermQuery;

/**
 *
 * Reader for the permuterm index (for the LeadTerm Mapping Index).
 * 
 * Wildcard expressions are turned either into prefix queries (with OR / AND NOT)
 * or into regular expressions over the permuterms field.
 * 
 */

public class LeadTermPermuTermReaderLucene extends LeadTermMappingReaderLucene {
	/**
	 * Built once and reused by the prefix lookup; bare patterns go to the permuterms field, while
	 * a "leadtermType:" clause in the same string targets that field.
	 */
	private QueryParser parser = null;
	
	/**
	 * These must equal the writer's values, or the patterns built here would not line up with the
	 * indexed rotations.
	 */
	public static final char PERMUTERM_START_MARKER = '#';
	public static final char PERMUTERM_WORD_SEPARATOR = '_';
	
	
	public LeadTermPermuTermReaderLucene(StorageManagerLucene parent) {
		super(parent);
		// Points the inherited directory name at the permuterm index before open reads it.
		dirName = StorageManagerLucene.LEADERM_PERMUTERM_INDEX.DIR_NAME;
		
		parser = new QueryParser("permuterms", new WhitespaceAnalyzer());
	}

	
	public void open() throws StorageException {
		super.open();
		// Must follow super.open, which supplies the indexReader the searcher wraps.
		searcher = new IndexSearcher(indexReader);
	}
	
	
	/**
	 * Builds a query string for the permuterm field from the wildcard descriptor.
	 * The word-star and char-star flags at the start and end select the combination
	 * of prefix patterns, OR alternatives and AND NOT exclusions.
	 * 
	 * @param wc
	 * @return
	 */
	private String makePrefixQueryFromWildCardDescriptor(DescriptorExpr wc) {
		assert(wc.isWildCard());
		
		// The indexed form "pine apple" becomes "pine_apple#", so its rotations include
		// "#pine_apple" and "apple#pine_"; a '#' right before the form means it starts the term,
		// and a '#' right after means it ends it.
		String wildCardFreeForm = wc.getWildCardFreeForm();
		// spaces become word separators, as in the indexed permuterms
		wildCardFreeForm = wildCardFreeForm.replace(' ', LeadTermPermutermWriterLucene.PERMUTERM_WORD_SEPARATOR);
		
		String exp = "";
		
		if ( wc.isWStarSTART()) {
			
			if ( wc.isWStarEND() ) {
				
				if ( wc.isAStarSTART()) {  
					
					if ( wc.isAStarEND()) {
						// Form anywhere: "app" gives "app*#*", which matches the rotation
						// "apple#pine_".
						exp = wildCardFreeForm
								+ '*' + PERMUTERM_START_MARKER + '*';
					} else   {
						// The form must end a word, so it is followed either by '_' or by the
						// marker.
						exp = 
							or( wildCardFreeForm + '_'  + '*' + PERMUTERM_START_MARKER + '*'  ,
								wildCardFreeForm + PERMUTERM_START_MARKER + '*'
							);
					}
					
				} else {
					if ( wc.isAStarEND()) {
						// The form must start a word, so it is preceded either by '_' or by the
						// marker: "pine" gives "(_pine*#* OR #pine*)".
						exp += or( '_' + wildCardFreeForm + '*' + PERMUTERM_START_MARKER + '*'  ,   '#' + wildCardFreeForm + '*'  );
					} else {
						
						// Whole words: four alternatives join a start at '_' or '#' with an end at
						// '_' or '#'; "apple" matches "_apple#pine" through the second one.
						exp = or(   '_' + wildCardFreeForm + '_' + '*' + PERMUTERM_START_MARKER + '*',
									'_' + wildCardFreeForm + PERMUTERM_START_MARKER + '*',
									PERMUTERM_START_MARKER + wildCardFreeForm + '_' + '*',
									PERMUTERM_START_MARKER + wildCardFreeForm );	
					}
					
				}
				
			} else {
				if ( wc.isAStarSTART()) {
					if ( wc.isAStarEND()) {
						exp = 
								wildCardFreeForm 
								+ '*' + PERMUTERM_START_MARKER + '*'
								+  andNot(
										wildCardFreeForm + '_' + '*' + PERMUTERM_START_MARKER + '*'
										);
						
					}   else {
						// The form directly followed by the marker, so the term ends with the
						// form: "cake" gives "cake#*".
						exp = wildCardFreeForm + PERMUTERM_START_MARKER + '*';
					}
				} else {
					if ( wc.isAStarEND()) {
						exp = or(wildCardFreeForm + '*' + PERMUTERM_START_MARKER + '*' + '_' ,
								PERMUTERM_START_MARKER + wildCardFreeForm + '*'
								)
								+ andNot( wildCardFreeForm + '*' + '_' + '*' +  PERMUTERM_START_MARKER + '*'  );
						
					} else {
						// The form is the last word after a separator, or the whole term.
						exp = or(
							'_' + wildCardFreeForm + PERMUTERM_START_MARKER + '*',
							PERMUTERM_START_MARKER + wildCardFreeForm
								);
					}
				}
			}
			
		} else {
			
			if ( wc.isWStarEND()) {
				if ( wc.isAStarSTART()) {
					if ( wc.isAStarEND()) {
						exp =  wildCardFreeForm + '*' + PERMUTERM_START_MARKER + '*'
								+ andNot(  '_' + wildCardFreeForm + '*' + PERMUTERM_START_MARKER + '*' );
					 	
					} else  {
						exp =  
						
								or(
										wildCardFreeForm + '_'  + PERMUTERM_START_MARKER + '*' ,						
										wildCardFreeForm + PERMUTERM_START_MARKER + '*'
								)
								 + andNot(
										wildCardFreeForm + PERMUTERM_START_MARKER + '*' + '_'
										);
					}
					
				} else {
					if (wc.isAStarEND()) {
						// The term starts with the form: "pine" gives "#pine*".
						exp = PERMUTERM_START_MARKER + wildCardFreeForm + '*';
					} else    {
						// The first word, or the whole term, equals the form.
						exp = or( PERMUTERM_START_MARKER + wildCardFreeForm, 
								PERMUTERM_START_MARKER + wildCardFreeForm + '_' + '*' );  
				
					}	
					
				}
				
			} else {
				  
				if ( wc.isAStarSTART()) {
					if ( wc.isAStarEND()) {
						exp = wildCardFreeForm + '*' + PERMUTERM_START_MARKER + '*'
								+ andNot ( or(
									'_' + wildCardFreeForm + '*' + PERMUTERM_START_MARKER + '*' ,
									wildCardFreeForm + '_' + '*' + PERMUTERM_START_MARKER + '*' )
								);
					}  else {
						exp = wildCardFreeForm + PERMUTERM_START_MARKER + '*'
								+ andNot ( 
									'_' + wildCardFreeForm + PERMUTERM_START_MARKER + '*' 
									);
					}
				} else {
					if ( wc.isAStarEND()) {
						
						exp = PERMUTERM_START_MARKER + wildCardFreeForm + '*' 
							+ andNot(
									PERMUTERM_START_MARKER + wildCardFreeForm   +   '_' + '*'
							);
					}   else    { // exact matching
						// Only the rotation that starts with the marker equals '#' plus the whole
						// term.
						exp = PERMUTERM_START_MARKER + wildCardFreeForm ;
			
					}	
					
				}
				
			}
			
		}
		return exp;
		
	}
	
	/**
	 * The parentheses keep an OR group as one unit when an AND NOT or type clause is appended:
	 * or("a", "b", "c") gives "(a OR b OR c)".
	 */
	private static String or(String exp1, String... exps) {

		
		String orResult = "(" + exp1;
		
		for (String exp : exps) {
			orResult += " OR " + exp;
		}

		return orResult + ")";

	}
	
	/**
	 * The leading space lets the result be appended straight after a pattern, as in "cake#* AND
	 * NOT (_cake#* )".
	 */
	private static String andNot(String exp)   {
		return " AND NOT (" + exp + " )";
	}
		
	
	// regular expression fragments used to build permuterm regex queries
	private static String REGEX_RIGHT_WORD_SEQ    = "(_.*)?" ;
	/**
	 * After the marker, this fragment allows only whole words ending in '_', so the rotation ends
	 * just before a word start; the right-word fragment likewise makes the form end at a separator
	 * or the marker.
	 */
	private static String REGEX_LEFT_WORD_SEQ   = "(.*_)?";
	/**
	 * This fragment may cross separators, so it is used where a char-star lets the match run into
	 * other words.
	 */
	private static String REGEX_CHARS_SEQ     =  ".*";
	private static String REGEX_NONSEP_SEQ   =  "[^_]*";   // any characters except the word separator
	
	
	/**
	 * Builds a regular expression for the permuterm field from the wildcard descriptor,
	 * choosing the fragments around the start marker by the star flags.
	 */
	private String makeRegexQueryFromWildCardDescriptor(DescriptorExpr wc) {
		assert(wc.isWildCard());
		
		String wildCardFreeForm = wc.getWildCardFreeForm();	
		
		// spaces become word separators, as in the indexed permuterms
		wildCardFreeForm = wildCardFreeForm.replace(' ', LeadTermPermutermWriterLucene.PERMUTERM_WORD_SEPARATOR);
		
		
		String exp = "";
		
		if ( wc.isWStarSTART()) {
			
			if ( wc.isWStarEND() ) {
				
				if ( wc.isAStarSTART()) {  
					
					if ( wc.isAStarEND()) {
						// RegexpQuery must match a whole indexed token, so each pattern accounts
						// for the entire rotation, including the part after the marker.
						exp = wildCardFreeForm + REGEX_CHARS_SEQ
								+ PERMUTERM_START_MARKER + REGEX_CHARS_SEQ;
					} else   {
						exp = wildCardFreeForm + REGEX_RIGHT_WORD_SEQ
								+ PERMUTERM_START_MARKER + REGEX_CHARS_SEQ;
					}
					
				} else {
					if ( wc.isAStarEND()) {
						exp = wildCardFreeForm + REGEX_CHARS_SEQ
								+ PERMUTERM_START_MARKER + REGEX_LEFT_WORD_SEQ;
						
					} else {
						// Whole-word match: "apple(_.*)?#(.*_)?" matches "apple#pine_" from "pine
						// apple" but not "apple#pine" from "pineapple", because there "pine" lacks
						// a trailing '_'.
						exp = wildCardFreeForm + REGEX_RIGHT_WORD_SEQ
								+ PERMUTERM_START_MARKER + REGEX_LEFT_WORD_SEQ;
					}
					
				}
				
			} else {
				if ( wc.isAStarSTART()) {
					if ( wc.isAStarEND()) {
						// No separator may fall between the form and the marker, so the form lies
						// inside the last word.
						exp = wildCardFreeForm + REGEX_NONSEP_SEQ
								+ PERMUTERM_START_MARKER + REGEX_CHARS_SEQ;
						
					}   else {
						exp = wildCardFreeForm 
								+ PERMUTERM_START_MARKER + REGEX_CHARS_SEQ;
					}
				} else {
					if ( wc.isAStarEND()) {
						exp = wildCardFreeForm + REGEX_NONSEP_SEQ
								+ PERMUTERM_START_MARKER + REGEX_LEFT_WORD_SEQ;
						
					} else {
						exp = wildCardFreeForm 
								+ PERMUTERM_START_MARKER + REGEX_LEFT_WORD_SEQ;
					}
				}
			}
			
		} else {
			
			if ( wc.isWStarEND()) {
				if ( wc.isAStarSTART()) {
					if ( wc.isAStarEND()) {
						exp = wildCardFreeForm + REGEX_CHARS_SEQ
								+ PERMUTERM_START_MARKER + REGEX_NONSEP_SEQ;
						
					} else  {
						exp = wildCardFreeForm + REGEX_RIGHT_WORD_SEQ
								+ PERMUTERM_START_MARKER + REGEX_NONSEP_SEQ;
					}
					
				} else {
					if (wc.isAStarEND()) {
						// The term starts with the form, followed by anything.
						exp = PERMUTERM_START_MARKER + wildCardFreeForm + REGEX_CHARS_SEQ ;
					} else    {
						exp = PERMUTERM_START_MARKER + wildCardFreeForm + REGEX_RIGHT_WORD_SEQ ;
		
					}	
					
				}
				
			} else {
				  
				if ( wc.isAStarSTART()) {
					if ( wc.isAStarEND()) {
						// No separator is allowed outside the form, so the term has no words
						// beyond those the form spans.
						exp = wildCardFreeForm + REGEX_NONSEP_SEQ
								+ PERMUTERM_START_MARKER + REGEX_NONSEP_SEQ;
					}  else {
						exp = wildCardFreeForm
								+ PERMUTERM_START_MARKER + REGEX_NONSEP_SEQ;
					}
				} else {
					if ( wc.isAStarEND()) {
						
						exp = PERMUTERM_START_MARKER + wildCardFreeForm + REGEX_NONSEP_SEQ ;
							
					}   else    { // exact matching
						exp = PERMUTERM_START_MARKER + wildCardFreeForm ;
			
					}	
					
				}
				
			}
			
		}
		
	
		return exp;
		
	}

	/**
	 * Finds lead terms containing the given string, using a wildcard query on the leadterm field.
	 */
	
	public List<TermTypePair> getLeadTermsWhichContainString(String string, String typeName) throws StorageException { 
				
		// Escaping the spaces keeps a multiword string as one wildcard term for the
		// whitespace-splitting parser: "pine apple" becomes "*pine\ apple*".
		String queryStr = "*" + QueryParser.escape(string).replace(" ", "\\ ") + "*";
		
		{
			QueryParser myParser = new QueryParser("leadterm", new WhitespaceAnalyzer());
			// Needed because the query begins with '*'.
			myParser.setAllowLeadingWildcard(true);			
			try {
				Query query = myParser.parse(queryStr);
				
				// A null or empty type name means no type filter.
				if ( typeName == null || typeName.isEmpty()) {
					// do nothing
				} else {
					// The wildcard query and the type term are both MUST, so a hit must satisfy
					// both.
					BooleanQuery.Builder queryWithType = new BooleanQuery.Builder();
					queryWithType.add(query, BooleanClause.Occur.MUST);
					queryWithType.add(new TermQuery(new Term("leadtermType", typeName)), BooleanClause.Occur.MUST);
					query = queryWithType.build();
				}
				// The limit is fixed here, unlike the permuterm lookups, which take it from the
				// caller.
				return  getQueryResult(query, 1000000);
			
			} catch (IOException e) {
				throw new StorageException("error ... ");
			} catch (ParseException e) {
				throw new StorageException(e);
			}			
		}
	
	}

	
	/**
	 * Finds lead terms matching the wildcard descriptor through a permuterm prefix query.
	 * 
	 * @param wildCardDescriptor
	 * @param typeName
	 * @param maxResults
	 * @return
	 * @throws StorageException
	 */
	public List<TermTypePair> getLeadTermsByPermuTermPrefixQuery(DescriptorExpr wildCardDescriptor, String typeName, int maxResults) throws StorageException {

		String queryStr = makePrefixQueryFromWildCardDescriptor(wildCardDescriptor);
		
		if ( typeName == null || typeName.isEmpty()) {
			// do nothing
		} else {
			// The type restriction is added to the same query string, so the parser handles both
			// parts in one parse.
			queryStr += " AND leadtermType:" + typeName;
		}
		
		try {
			Query query = parser.parse(queryStr);
			return  getQueryResult(query, maxResults);
		
		} catch (IOException e) {
			throw new StorageException("error ... ");
		} catch (ParseException e) { 
			throw new StorageException(e);
		}
		
	}

	
	public List<TermTypePair> getLeadTermsByPermuTermRegexQuery(DescriptorExpr wildCardDescriptor, String typeName, int maxResults) throws StorageException  {
		String regex = makeRegexQueryFromWildCardDescriptor(wildCardDescriptor);
				
		try {
		
			// Flags 0 enable none of the optional regex syntax; the fragments above use only
			// groups, '?', '.', '*' and a character class.
			RegexpQuery query = new RegexpQuery(new Term("permuterms", regex), 0);
			
			// The regex is a MUST clause, and the type term, when given, is a second MUST clause.
			BooleanQuery.Builder queryWithType = new BooleanQuery.Builder();
			queryWithType.add(query, BooleanClause.Occur.MUST);
	      
			if ( typeName == null || typeName.isEmpty()) {
				// do nothing
			} else {
				Term termfiler = new Term("leadtermType", typeName);
				TermQuery tQuery = new TermQuery(termfiler);
				queryWithType.add(tQuery, BooleanClause.Occur.MUST);
			}

			return  getQueryResult(queryWithType.build(), maxResults);
		
		} catch (IOException e) {
			throw new StorageException(e);
		}		
	}
	

	
	 
	public static void main(String[] args) {
	}
	
}
