/*
 * Flags each TLAInfo with whether its term or type pattern matches a category descriptor and
 * whether it matches a category rule. prepareCategoryRuleMatcher must be called first: it reads
 * the category descriptors from the repository and loads the text-link ones into a TLRuleMatcher,
 * as term patterns, type patterns or rules, then closes the reader. addCategoryFlagsToTLAINfo then
 * runs each TLAInfo through that matcher and sets its two flags. If no descriptors were found, or
 * the reader could not be opened, only the descriptor flags are cleared. matchesAllTermPatterns
 * uses the same matcher to test a whole set of patterns.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryReaderLucene;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.category.TLRuleMatcher;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TLAInCategoryFlagManager {	
	private static final Logger log=LogManager.getLogger(TLAInCategoryFlagManager.class.getName());

	
     /**
      * Repository path from which the category reader loads descriptors.
      */
     private String repository = null;
	 private TLRuleMatcher ruleMatcher = null;
	 private CategoryReaderLucene categoryReader = null;
	 /**
	  * Set only once at least one descriptor has been read; every matching method returns early
	  * while it is false, which is also what keeps ruleMatcher from being used while it is null.
	  */
	 private boolean foundDescriptors = false;
	 /**
	  * Chooses whether TLAInfo is matched by its term pattern (true) or by its type pattern
	  * (false).
	  */
	 private boolean isTermPatternIndex= true;
	 
	 /**
	  * Indexing strategy handed to the TLRuleMatcher when it is first built.
	  */
	 public static final TLRuleMatcher.RULE_INDEXING_STRATEGY RuleIndexingStrategyForGetTopMostFreq =  TLRuleMatcher.RULE_INDEXING_STRATEGY.BY_RULE_WORDS_AND_TYPES;

	 public TLAInCategoryFlagManager(String repository, boolean isTermPatternIndex) {
		 this.repository = repository;
		 this.isTermPatternIndex= isTermPatternIndex;
	 }
	 
	 private void openCategoryReader(String repository) throws StorageException	 {
		 // If open fails the error is swallowed and the reader is left null, so loading is skipped
		 // and no descriptors are found instead of the call failing.
		 categoryReader = new CategoryReaderLucene(repository);
				try {
					categoryReader.open();
				} catch (StorageException e) {
					categoryReader = null;
				}
	 }
	 /** useful if no category
	  	  
	 * @throws StorageException
	 */
	void	 clearDescriptorFlags(List<TLAInfo> tlaInfos
	  	  ) throws StorageException {
		for (TLAInfo tlaInfo : tlaInfos) {
			try {
				// Only the descriptor flag is reset here; the in-category-rule flag is left as it
				// was.
				tlaInfo.setDescriptor(false);
			}catch (Exception e) {
				log.info("Problem adding in category flag: " + tlaInfo.getTermPattern() + "-" + tlaInfo.getTypePattern());
			}
		}
	 }			 

	 /**
	 * Fill the TLAInfo output with category membership info          
	 * @param tlaInfos
	 * @throws StorageException 
	 */
	void	 addCategoryFlagsToTLAINfo(
    	  List<TLAInfo> tlaInfos
    	  ) throws StorageException {
		 /*no category */ 
		if (!this.foundDescriptors) {
			clearDescriptorFlags(tlaInfos);
			return ;	
		}
		// A failure on one TLAInfo is logged and the loop moves on, leaving that record's flags
		// unchanged.
		for (TLAInfo tlaInfo : tlaInfos) {
			try {
			addCategoryFlagsToTLAInfo_usingRuleMatcher(tlaInfo);}
			catch (Exception e) {
				log.info("Problem adding in category flag: " + tlaInfo.getTermPattern() + "-" + tlaInfo.getTypePattern());
			}
		}
		if (categoryReader != null) {
            categoryReader.close();
        }
	}
	
	/**
	 *  Necessary to call first  to loading in temporary structure desciptors once for all
	 * @throws StorageException 
	 */
	public void prepareCategoryRuleMatcher () throws StorageException	 {
		openCategoryReader( repository) ;
		loadTLRulesAndPatternsFromCategories();	
		closeCategoryReader()	;
	}

	private void loadTLRulesAndPatternsFromCategories()	 throws StorageException {
		 if (categoryReader == null) {
            return;
        }
		 
		 try {
		   Set<String> descriptors = categoryReader.getDescriptors(Integer.MAX_VALUE);
	
		   // If no category rules or patterns, then there cannot be a match
		   if (descriptors == null || descriptors.isEmpty()) {
               return;
           }
	
		   // Set before parsing, so even if a later descriptor fails to parse, matching still runs
		   // against whatever was loaded up to that point.
		   foundDescriptors = true;
		   DescriptorParser parser = new DescriptorParser();
	
		   // The matcher is built once and kept, so calling prepare again adds descriptors to the
		   // same matcher.
		   if (null == ruleMatcher) {
			   ruleMatcher = new TLRuleMatcher(RuleIndexingStrategyForGetTopMostFreq);
		   }
	
		   for (String descriptor : descriptors) {
			   // skip non TL patterns
			   if (descriptor.charAt(0) != '[') {
                   // Only descriptors that start with '[' are text-link patterns or rules; all
                   // others are skipped.
                   continue;
               }
				   
				DescriptorExpr TLPatternOrRule = parser.parse(descriptor);
				assert(TLPatternOrRule.isTL());
	
				// A parsed descriptor is sent to exactly one place: the term-pattern list, the
				// type-pattern list, or the rules.
				if (TLPatternOrRule.isTermPattern()) {
                    ruleMatcher.addTermPattern(descriptor);
                }
				else if (TLPatternOrRule.isTypePattern()) {
                    ruleMatcher.addTypePattern(descriptor);
                }
				else {
					// neither term pattern nor type pattern: a rule
					ruleMatcher.addRule(TLPatternOrRule);					
				}
		}
		
		// Reset how many rules were tested before cache hit/miss in the actual query
		ruleMatcher.ruleMatchTests = 0;
		
	 } catch (StorageException e) {
		 // Both read errors and parse errors are rethrown as StorageException, which stops loading
		 // at the first failing descriptor.
		 throw new StorageException(e);
	 } catch (DescriptorParseException e) {
		 throw new StorageException(e);
	}
  }
	
	
    boolean matchesAllTermPatterns(
        Collection<String> termPatterns,
        List<String> types) throws StorageException
      {
        // With no descriptors, nothing can match, so the answer is false.
        if (!foundDescriptors) {
            return false;
        }
        
        for (String termPattern : termPatterns) {
          // Patterns are converted from their Lucene form to normal form before matching, which is
          // the same step addCategoryFlagsToTLAInfo_usingRuleMatcher applies.
          String standardFormPattern = DescriptorExpr.luceneTermPatternToNormalForm(termPattern);
			try {
				TLRuleMatcher.MatchFlag result = ruleMatcher.matchRuleOrPattern(standardFormPattern, types);
				// Returns false at the first pattern matching neither a pattern nor a rule; an
				// empty collection reaches the end and returns true.
				if (result == TLRuleMatcher.MatchFlag.NEITHER) {
					return false;
				}
			} catch (DescriptorParseException e) {
				throw new StorageException(e);
			}
        }
        
        return true;
      }
	
	
	 void addCategoryFlagsToTLAInfo_usingRuleMatcher(
		      TLAInfo tlaInfo) throws StorageException {
		 if (!this.foundDescriptors) {
            return;
        }
		 String pattern = null; // either term or type pattern
		 String standardFormPattern = null;
		 List<String> types = tlaInfo.getTypes();
		 if (this.isTermPatternIndex) {
				pattern= tlaInfo.getTermPattern();
				// A TLAInfo with a null or empty pattern returns early, so its flags stay as they
				// were.
				if (pattern == null || pattern.isEmpty()) {
                    return;
                }
				standardFormPattern = DescriptorExpr.luceneTermPatternToNormalForm(pattern);
		 }
		 else {// type pattern...
	       pattern= tlaInfo.getTypePattern();
		   if (pattern == null || pattern.isEmpty()) {
               return;
           }
		   standardFormPattern = DescriptorExpr.luceneTypePatternToNormalForm(pattern);
		 }
		 try {
			TLRuleMatcher.MatchFlag result = ruleMatcher.matchRuleOrPattern(standardFormPattern, types);
			// The match result sets both flags, for example RULE gives descriptor false and
			// in-rule true, and BOTH sets both true.
			switch (result) {
			case PATTERN:
				tlaInfo.setDescriptor(true);
				tlaInfo.setInCategoryRule(false);
			    break;
			case RULE:
				tlaInfo.setDescriptor(false);
				tlaInfo.setInCategoryRule(true);				
				break;
			case BOTH:
				tlaInfo.setDescriptor(true);
				tlaInfo.setInCategoryRule(true);
				break;
			case NEITHER:
				tlaInfo.setInCategoryRule(false);
				tlaInfo.setDescriptor(false);
				break;
			default:
				break;
			}
			if (result != TLRuleMatcher.MatchFlag.NEITHER) {
			}
		}catch (DescriptorParseException e) {
			throw new StorageException(e);
		}
	 }

	
	private void closeCategoryReader()	 throws StorageException {
		if (categoryReader != null) {
		        categoryReader.close();
		        categoryReader = null;
		}
	 }

	 
}
