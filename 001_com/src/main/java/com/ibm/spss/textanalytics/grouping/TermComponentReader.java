/*
 * Read-side contract over stored term-to-component data, with open and close calls plus lookups
 * both ways: the components of a term, and the term forms matched by one or several components.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.StorageException;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public interface TermComponentReader {

	public void close() throws StorageException;

	public void open() throws StorageException;

	public Iterator<String> getComponents() throws StorageException;

	public List<String> getComponents(String term) throws StorageException;

	public Iterator<String> getTermForms(String component) throws StorageException;

	public Iterator<String> getTermFormsIncluding(Set<String> components) throws StorageException;

	public Iterator<String> getTermFormsHaving(Set<String> components) throws StorageException;

}
