/*
 * Carries one document's rank, text, optional user id and empty flag, plus sets of types and terms
 * that are attached after construction.
 */
package com.ibm.spss.textanalytics;

import java.util.Set;

/**
 * A class to store a document record, his external document Id, internal rank and text
 * Can store document types, terms
 * 
 *
 */
public class DocumentRecord
{
	private String userDocId; // when missing, docRank + 1 is used instead
	private int docRank;
	private String docText;
	private boolean isEmpty = true;
	/**
	 * Types and terms start as null, so a set must be supplied through its setter before addType
	 * or addTerm is called.
	 */
	private Set<String> types;
	private Set<String> terms;

	public DocumentRecord(int docRank, String docText, String docExternalId, boolean isEmpty)
	{
		this.userDocId = docExternalId;
		this.docRank = docRank;
		this.docText = docText;
		this.isEmpty = isEmpty;
	}

	public Set<String> getTypes()
	{
		return types;
	}

	public void setTypes(Set<String> types)
	{
		this.types = types;
	}

	public boolean addType(String type)
	{
		// Returns the set's own result, so adding a type that is already present gives false.
		return types.add(type);
	}

	public Set<String> getTerms()
	{
		return terms;
	}

	public void setTerms(Set<String> terms)
	{
		this.terms = terms;
	}

	public boolean addTerm(String term)
	{
		return terms.add(term);
	}

	public String getUserDocId()
	{
		// Falls back to the one-based position: a record with rank 0 and no user id reports "1".
		if(userDocId == null || userDocId.isEmpty())
			return Integer.toString(docRank + 1);
		else
		return userDocId;
	}

	public void setUserDocId(String docExternalId)
	{
		this.userDocId = docExternalId;
	}

	public int getDocRank()
	{
		return docRank;
	}

	public void setDocRank(int docRank)
	{
		this.docRank = docRank;
	}

	public String getDocText()
	{
		return docText;
	}

	public void setDocText(String docText)
	{
		this.docText = docText;
	}

	public boolean isEmpty()
	{
		return isEmpty;
	}

	public void setEmpty(boolean isEmpty)
	{
		this.isEmpty = isEmpty;
	}

	
	
}
