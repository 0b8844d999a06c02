/*
 * Looks up a term by form, creating and adding one when get finds none.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

public class SkosTerms extends Nodes<SkosTerm>
{
	@Override
	public SkosTerm getOrCreate(String form)
	{
		SkosTerm term = get(form);
		if (term == null)
		{
			term = new SkosTerm(form);
			add(term);
		}

		return term;
	}
}
