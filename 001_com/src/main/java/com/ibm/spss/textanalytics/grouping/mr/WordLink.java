/*
 * Records a directed link of a given LinkType from a source word form to a target form. Equality
 * and hashing cover all three fields, so equal triples collapse together in hash-based
 * collections.
 */
package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.LinkType;

public class WordLink {
	
	String sourceForm;
	LinkType linkType;
	String targetForm;
	
	public WordLink(String sourceForm, LinkType linkType, String targetForm) {
		this.sourceForm = sourceForm;
		this.linkType = linkType;
		this.targetForm = targetForm;
	}
	
	// GETTERS
	public String getSourceForm() {
		return sourceForm;
	}
	public LinkType getLinkType() {
		return linkType;
	}
	public String getTargetForm() {
		return targetForm;
	}
	
	// REDEFINITIONS
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Null fields contribute 0 to the hash, which agrees with equals treating two nulls as
		// equal.
		result = prime * result + ( ( linkType == null ) ? 0 : linkType.hashCode( ) );
		result = prime * result + ( ( sourceForm == null ) ? 0 : sourceForm.hashCode( ) );
		result = prime * result + ( ( targetForm == null ) ? 0 : targetForm.hashCode( ) );
		return result;
	}

	@Override
	public boolean equals( Object obj ) {
		if( this == obj )
			return true;
		if( obj == null )
			return false;
		if( getClass( ) != obj.getClass( ) )
			return false;
		WordLink other = (WordLink) obj;
		// The link type is compared by reference, so two links match only when they hold the same
		// LinkType instance.
		if( linkType != other.linkType )
			return false;
		// A null form is equal only to another null form, and a non-null form is compared by
		// String.equals.
		if( sourceForm == null ) {
			if( other.sourceForm != null )
				return false;
		}
		else if( !sourceForm.equals( other.sourceForm ) )
			return false;
		if( targetForm == null ) {
			if( other.targetForm != null )
				return false;
		}
		else if( !targetForm.equals( other.targetForm ) )
			return false;
		return true;
	}
	
	@Override
	public String toString(){
		// Prints as, for example, "<car, X, wheel>", where X is the link type's toString.
		return "<"+sourceForm+", "+linkType+", "+targetForm+">";
	}
	
}
