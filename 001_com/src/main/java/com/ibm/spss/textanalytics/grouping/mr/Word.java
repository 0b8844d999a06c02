/*
 * Holds one word form with its occurrence count and a term flag. Equality and hashing cover all
 * three fields, and a comparator ranks words by count. The int constructor widens the count to
 * long and otherwise does the same as the long one.
 */
package com.ibm.spss.textanalytics.grouping.mr;

import java.util.Comparator;

public class Word{

	// VARIABLES D'INSTANCES
	private String form;
	/**
	 * Stored as a long, but setNbOcc takes an int, so it can only set values in int range.
	 */
	private long nbOcc;
	private boolean isTerm = false;

	// CONSTRUCTEUR
	public Word( String form, int nbOcc, boolean isTerm ) {
		super( );
		this.form = form;
		this.nbOcc = nbOcc;
		this.isTerm = isTerm;
	}
	
	public Word( String form, long nbOcc, boolean isTerm ) {
		super( );
		this.form = form;
		this.nbOcc = nbOcc;
		this.isTerm = isTerm;
	}

	// GETTERS
	public String getForm( ) {
		return form;
	}

	public void setForm( String form2 ) {
		this.form = form2;
	}

	public boolean isTerm(){
		return isTerm;
	}

	public void setTerm( boolean isTerm ){
		this.isTerm = isTerm;
	}

	public long getNbOcc( ) {
		return nbOcc;
	}

	public void setNbOcc( int nbOcc ) {
		this.nbOcc = nbOcc;
	}

	// REDEFINITIONS
	public String toString( ) {
		return "Component [form=" + form + ", nbOcc=" + nbOcc + ", isTerm=" + isTerm + "]";
	}

	@Override
	public int hashCode( ) {
		final int prime = 31;
		int result = 1;
		result = prime * result + ( ( form == null ) ? 0 : form.hashCode( ) );
		result = prime * result + ( isTerm ? 1231 : 1237 );
		// The cast keeps only the low 32 bits, which still agrees with equals because equal counts
		// always cast to equal ints.
		result = prime * result + (int) nbOcc;
		return result;
	}

	@Override
	public boolean equals( Object obj ) {
		if( this == obj )
			return true;
		if( obj == null )
			return false;
		// Comparing classes rather than using instanceof means a subclass instance never equals a
		// plain Word.
		if( getClass( ) != obj.getClass( ) )
			return false;
		Word other = (Word) obj;
		if( form == null ) {
			if( other.form != null )
				return false;
		}
		else if( !form.equals( other.form ) )
			return false;
		if( isTerm != other.isTerm )
			return false;
		if( nbOcc != other.nbOcc )
			return false;
		return true;
	}

	// COMPARATOR
	static Comparator<Word> BY_DESCENDING_NB_OCC = new Comparator<Word>( ) {
		public int compare(Word object1, Word object2) {
			// A negative value puts object1 first, so higher counts sort earlier: counts 5 and 3
			// give 3 - 5 = -2, and the 5-count word leads.
			long val = object2.getNbOcc()-object1.getNbOcc();
			if (val == 0) {
				// On equal counts a term goes before a non-term: comparing a non-term with a term
				// gives 1 - 0 = 1, placing the non-term after.
				val = (object2.isTerm()?1:0)-(object1.isTerm()?1:0);
				if (val == 0) {
					// The last tie-break uses reverse natural order of forms, so "b" sorts before
					// "a".
					val = object2.getForm().compareTo(object1.getForm());
				}
			}
			return (int) val;
		}
	};

}
