/*
 * Models one term as a form, a type and an occurrence count, linked into a group: each follower
 * points to its lead term, and the lead term keeps the list of its followers. The leadterm link is
 * set first, and ConceptsManager.computeFollowTerms fills the follower lists from it afterwards,
 * so both sides agree only after that pass.
 */
package com.ibm.spss.textanalytics.synorules;

import java.util.ArrayList;
import java.util.List;

public class Concept 
{
	private	String		form;
	private	String		type;
	private	int			nbOcc;
	private	int			typeId;
	private Concept		leadterm;		// null ==> leadterm, Concept otherwise
	/**
	 * Starts empty, so toString and the follow pass can iterate it without a null check;
	 * setFollowterms replaces the whole list.
	 */
	private List<Concept> lfollowterms = new ArrayList<Concept>();

	public Concept (String form, String type, int nbOcc)
	{
		this.form = form;
		this.type = type;
		this.nbOcc = nbOcc;
		}

	public String getForm() {
		return form;
		}

	public void setForm(String form) {
		this.form = form;
		}

	public String getType() {
		return type;
		}

	public void setType(String type) {
		this.type = type;
		}

	public int getNbOcc() {
		return nbOcc;
		}

	public void setNbOcc(int nbOcc) {
		this.nbOcc = nbOcc;
		}

	public Concept getLeadterm() {
		return leadterm;
		}

	public void setLeadterm(Concept leadterm) {
		this.leadterm = leadterm;
		}

	public List<Concept> getFollowterms() {
		return lfollowterms;
		}

	public void setFollowterms(List<Concept> lfollowterms) {
		this.lfollowterms = lfollowterms;
		}
	
	@Override
	public String toString()
	{
		// For form "car", type "Unknown" and count -1 this gives "car,Unknown,-1" and a newline,
		// then one " --> " line per follower in list order.
		String s = this.getForm() + "," + this.getType() + "," + this.getNbOcc();
		s += "\n";
		for (Concept followterm: this.getFollowterms())
		{
			s += " --> ";
			s += followterm.getForm() + "," + followterm.getType() + "," + followterm.getNbOcc();
			s += "\n";
			}
		return s;
		}

	public void addFollowterm(Concept concept) {
		this.lfollowterms.add(concept);
		}

	public boolean isLeadterm() 
	{
		// A link that is null or points back to this concept makes it a lead term; any other link
		// makes it a follower.
		if ( (this.getLeadterm() == null) || (this == this.getLeadterm()) )
			return true;
		else
			return false;
		}
	}
