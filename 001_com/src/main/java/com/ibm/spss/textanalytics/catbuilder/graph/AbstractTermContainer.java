/*
 * Keeps the terms in two structures: a list holding insertion order, used for index access,
 * iteration and sorting, and a map keyed by each term's form, used for lookup by form. add and the
 * remove methods update both structures together. Subclasses decide how a term is built from a
 * form through create and getOrCreate.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractTermContainer<T extends LeadTerm>  
{
	protected List<T> termList;
	/**
	 * If a second term with the same form is added, it replaces the first in this map, but the
	 * list keeps both.
	 */
	protected Map<String, T>	termMap;

	
	protected Comparator<T> lastSortedBy = null;
		
	public AbstractTermContainer()
	{
		termList = new ArrayList<T>();
		termMap = new HashMap<String, T>();
	}

    abstract T create(String form);

	boolean add(T term)
	{
		termMap.put(term.getForm(), term);
		
		// A newly appended term may break any earlier order, so the recorded comparator is
		// dropped.
		lastSortedBy = null;
		
		return termList.add(term);
	}
	
	boolean remove(T term)
	{
		termMap.remove(term.getForm());
		return termList.remove(term);
	}
	boolean remove(String form)
	{
		// The map decides whether the form is present, and the list is touched only when it is; an
		// unknown form returns false.
		T term = get(form);
		if (term != null)
		{
			termMap.remove(form);
			return termList.remove(term);
		}
		else
		{
			return false;
		}
	}
	void clear()
	{
		termList.clear();
		termMap.clear();
	}
	@SuppressWarnings("unchecked")
	public T get(int i)
	{
		return (T) termList.get(i);
	}
	@SuppressWarnings("unchecked")
	public T get(String form)
	{
		return (T) termMap.get(form);
	}
    abstract T getOrCreate(String form);

	public int size()
	{
		return termList.size();
	}

	public Iterator<T> iterator()
	{
		return termList.iterator(); 
	}
	
	public void sortBy(Comparator<T> comp)
	{
		if ((lastSortedBy == null) || (lastSortedBy != comp))
		{
			Collections.sort(termList, comp);
		}
	}

	/**
	 * This is the backing list itself, not a copy, so changes made through it are not reflected in
	 * termMap.
	 */
	public List<T> getList()
	{
		return termList;
	}

}
