/*
 * Holds concepts by form; getOrCreate returns the concept already registered or builds and
 * registers one.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

public class Concepts extends Nodes <Concept>
{

	@Override
	public Concept getOrCreate(String form)
	{
		Concept cpt = get(form);
		return (cpt == null)? create(form): cpt;
	}
	public Concept create(String form)
	{
		Concept cpt = new Concept(form);		
		add(cpt);	
		
		return cpt;
	}
}
