/*
 * Builds Comparator instances that order DocFragment objects for the extracted text display,
 * either by tag-free text, by user document ID or by Lucene document number. getComparator maps a
 * DocTextSort value to one of the three nested comparators. It creates a Collator for the given
 * language's locale and hands it to the chosen comparator. Descending orders reuse the matching
 * ascending comparator wrapped in Collections.reverseOrder, so each ordering rule is written once.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.DocTextSort;
import com.ibm.spss.textanalytics.Language;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class DocFragmentComparatorFactory {
	private DocTextSort sortOn = DocTextSort.AtoZ;
	
	/**
	 * Any DocTextSort value not listed in the switch falls back to the A-to-Z text order, so the
	 * result is never null for a non-null sortOn; a null sortOn makes the switch itself throw
	 * NullPointerException.
	 */
	public static Comparator<DocFragment> getComparator(DocTextSort sortOn, Language lang) {
	
		Collator collator = Collator.getInstance(Language.getLocale(lang));
		
		Comparator<DocFragment> cmp;
		
		switch (sortOn) {
		case AtoZ:
			cmp = new AtoZ(collator);
			break;
		case ZtoA:
			cmp = Collections.reverseOrder(new AtoZ(collator));
			break;
		case userID_AtoZ:
			cmp = new UserID_AtoZ(collator);
			break;
		case userID_ZtoA:
			cmp = Collections.reverseOrder(new UserID_AtoZ(collator));
			break;
		case luceneDocNum_ascending:
			cmp = new luceneDocNum_ascending(collator);
			break;
		case luceneDocNum_descending:
			cmp = Collections.reverseOrder(new luceneDocNum_ascending(collator));
			break;
		default:
			cmp = new AtoZ(collator);
		}
		return cmp;
	}
	
	// ============================================================
	// Sorting the extracted text display
	// ============================================================	
	/**
	 * Compares the tag-free text prefixes of the fragments with the collator.
	 */
	public static class AtoZ implements Comparator<DocFragment> {
		protected Collator collator = Collator.getInstance(Locale.US);
		
		public AtoZ(Collator collator) {
			this.collator = collator;
		}
		
		@Override
		public int  compare( DocFragment o1, DocFragment o2 ) {
			String text1 = o1.getTagFreeTextPrefix();  // strip any tags they might have
			String text2 = o2.getTagFreeTextPrefix();
				
			if(o1 != null && o2 != null) return this.collator.compare(text1, text2);
			else return this.collator.compare(o1.getTextWithTags(), o2.getTextWithTags());
		}
	}
	
	
	/**
	 * Orders by user document ID, numerically when both IDs parse as int and by collator
	 * otherwise, so "9" sorts before "10" while "a" and "10" are compared as text.
	 */
	public static class UserID_AtoZ implements Comparator<DocFragment> {
		protected Collator collator = Collator.getInstance(Locale.US);
		
		public UserID_AtoZ(Collator collator) {
			this.collator = collator;
		}
		
		@Override
		public int  compare( DocFragment o1, DocFragment o2 ) {
			String id1 = o1.getUserDocId();
			String id2 = o2.getUserDocId();
			
			try {
				int i1, i2;
				i1 = Integer.parseInt(id1);
				i2 = Integer.parseInt(id2);
				// Explicit comparisons are used instead of i1 - i2, which could overflow for large
				// IDs of opposite sign and flip the result.
				return (i1 < i2) ? -1 : ((i1 == i2) ? 0 : 1); // an integer comparison
        	}
			catch  (NumberFormatException ex) {
				// else fall through and resort to string comparison
				return this.collator.compare(id1, id2);
			}
		}
	}
	
	/**
	 * Orders fragments by their Lucene document number, smallest first.
	 */
	public static class luceneDocNum_ascending implements Comparator<DocFragment> {
		protected Collator collator = Collator.getInstance(Locale.US);
		
		public luceneDocNum_ascending(Collator collator) {
			this.collator = collator;
		}
		
		@Override
		public int  compare( DocFragment o1, DocFragment o2 ) {
			return (o1.getLuceneDocNum() < o2.getLuceneDocNum()) ? -1 : ((o1.getLuceneDocNum() == o2.getLuceneDocNum()) ? 0 : 1); // an integer comparison 
		}
	}
	
}
