package com.ibm.spss.textanalytics.catbuilder.graph;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Container for LeadTerms. Indexes by lead term forms and subterm (aka additional term, derivative, follow term) forms
 * 
 *
 */
class Terms implements Iterable<LeadTerm> {

	/**
	 * Follow-term index keyed by form; adding a form that is already present replaces the earlier
	 * entry.
	 */
	private class FollowTerms implements Iterable<FollowTerm> {
		private Map<String, FollowTerm> form2follow = new HashMap<String, FollowTerm>();
		/**
		 *  
		 * @param followTerm
		 */
		public void add(FollowTerm followTerm) {
			form2follow.put(followTerm.getForm(), followTerm);
		}
		/**
		 * 
		 * @param form
		 * @return followTerm with the given form, or null if none
		 */
		public FollowTerm get(String form) {
			return form2follow.get(form);
		}
		/**
		 * 
		 * @param form
		 * @return true if this contains a follow term with the given form, else false
		 */
		public boolean contains(String form) {
			return form2follow.containsKey(form);
		}
		/**
		 * 
		 * @return the follow terms iterator
		 */
		public Iterator<FollowTerm> iterator() {
			return form2follow.values().iterator();
		}
		public int getNbFollowTerms() {
			return form2follow.size();
		}
	}
	
	private FollowTerms followTerms = new FollowTerms();
	
	private List<LeadTerm> leadTerms = new ArrayList<LeadTerm>();
	/**
	 * Lead terms are kept both in a list for ordered iteration and in a map for lookup by form;
	 * add updates both together.
	 */
	private boolean modifiedSinceLastSort = false;
	private Map<String, LeadTerm> form2lead = new HashMap<String, LeadTerm>();
	private Comparator<LeadTerm> lastSortedBy = null;


	/**
	 * adds passed lead term to terms list, and indexes it
	 * @param term
	 * @return false if this or a lead term with the same form is already contained 
	 */
	public boolean add(LeadTerm term) {
		
		// The form is the identity: a second term with an existing lead form is rejected, and
		// neither its follows nor the term is indexed.
		if (form2lead.containsKey(term.getForm())) {
			return false;
		}
		form2lead.put(term.getForm(), term);
		leadTerms.add(term);
		// The term's follow terms become findable by form through get.
		for (FollowTerm followTerm : term.getFollows()) {
			followTerms.add(followTerm);
		}
		
		return true;
	}
	
	/**
	 * 
	 * @return the number of lead terms
	 */
	public int getNbLeadTerms() {
		return form2lead.size();
	}
	
	/**
	 * 
	 * @return the number of follow terms
	 */
	public int getNbFollowTerms() {
		return followTerms.getNbFollowTerms();
	}
	
	
	/**
	 * Adds a follow/additional term to this lead term, and indexes it in this.
	 * An already indexed follow term with that form is not overwritten.
	 * 
	 * @param leadTerm
	 * @param followTermForm
	 * @return the existing or newly created followTerm
	 */
	public FollowTerm addFollow(LeadTerm leadTerm, String followTermForm) {
		

		// Lookup is across all leads, so an existing follow term is returned even if it belongs to
		// a different lead term.
		FollowTerm followTerm = followTerms.get(followTermForm);
		if (followTerm != null) {
			return followTerm;
		}
		// Checked only when assertions are enabled.
		assert !leadTerm.hasFollow(followTermForm);
		
		followTerm = new FollowTerm(followTermForm);
		leadTerm.addFollow(followTerm);
		
		followTerms.add(followTerm);
		return followTerm;
	}

	
	/**
	 * 
	 * @param form of the lead or follow term
	 * @return the lead term matching form, either by lead or follow form, or null if not found
	 */
	public LeadTerm get(String form) {
		LeadTerm term = null;
		// check the leads
		term = form2lead.get(form);
		if (term != null) {
			return term;
		}
		FollowTerm follow = followTerms.get(form);
		if (follow != null) {
			term = follow.getLead();
		}
		return term;
	}

	/**
	 *  
	 * @param form
	 * @return the lead term matching form by lead or follow form, or a new LeadTerm if not found
	 */
	LeadTerm getOrCreate(String form) {
		LeadTerm term = this.get(form);
		return term == null ? create(form) : term;
	}
	

	/**
	 * 
	 * @param form
	 * @return a new LeadTerm for the given form. (NB doesn't check for existing previous term.)
	 */
	LeadTerm create(String form) {
		LeadTerm term = new LeadTerm(form);
		// If the form is already a lead form, add returns false and the returned term is neither
		// listed nor indexed.
		this.add(term);
		return term;
	}

	/**
	 * 
	 * @param followTermForm
	 * @param lead
	 * @return null if the form equals the lead's form, else the existing followTerm,
	 * or the followTerm newly created with the given lead
	 */
	FollowTerm getOrCreateFollowTerm(String followTermForm, LeadTerm lead) {
		// A follow form identical to its lead's form is refused and null is returned.
		if (followTermForm.equals(lead.getForm())) {
			return null;
		}
		FollowTerm follow = followTerms.get(followTermForm);
		if (follow == null) {
			follow = new FollowTerm(followTermForm, lead);
			followTerms.add(follow);
		}
		return follow;
	}

	/**
	 * Gets the term with the same form, else adds a copy of the passed term
	 * @param term
	 * @return the existing term or the added copy
	 */
	public LeadTerm getOrCopy(LeadTerm term) {
		LeadTerm term2 = get(term.getForm());
		if (term2 == null) {
			term2 = new LeadTerm(term);
			add(term2);
		}
		return term2;
	}
	
	/**
	 *  
	 * @return an iterator over the terms
	 */
	public Iterator<LeadTerm> iterator() {
		return leadTerms.iterator();
	}

	/**
	 * Sorts the LeadTerm list.
	 * 
	 * @param nodeComparator
	 */
	public void sortBy(Comparator<LeadTerm> nodeComparator) {
		// Collections.sort is stable, so terms that compare equal keep their insertion order.
		if (lastSortedBy == null || lastSortedBy != nodeComparator)
		Collections.sort(leadTerms, nodeComparator);
	}

	/**
	 * Prompts for search term. Displays specifics for the term.
	 * Runs until return, or CTRL-D is hit.
	 */
	public void testPrompt() {
		BufferedReader isr = new BufferedReader(new InputStreamReader(System.in));
        String searchTerm;
        try {
        		System.out.println("Enter term to display:");
				while (true) {
					searchTerm = isr.readLine();
					// An empty line or end of input ends the prompt.
					if (searchTerm == null || searchTerm.isEmpty()) {
						break;
					}
					for (LeadTerm term : this) {
						if (term.getForm().equals(searchTerm)) {
							term.printRecursiveSpecifics();
						}
					}
					System.out.println("Enter term to display:");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	public static void main(String[] args) {
		Terms terms = new Terms();
		
		terms.getOrCreate("fruit");
		LeadTerm apple = new LeadTerm("apple");
		
		apple.addFollow(new FollowTerm("apples"));
		terms.add(apple);
		
		LeadTerm dessert_apple = terms.getOrCreate("dessert apple");
		LeadTerm eating_apple = terms.getOrCreate("eating apple");
		terms.getOrCreate("pippin");
		terms.getOrCreate("granny smith");
		terms.getOrCreate("golden delicious");
		terms.getOrCreate("orange");
		LeadTerm eater = terms.getOrCreate("eater");
		
		dessert_apple.printRecursiveSpecifics();
		dessert_apple.printRecursiveGenerics();
		eating_apple.printRecursiveSpecifics();
		eating_apple.printRecursiveGenerics();
		eater.printRecursiveSpecifics();
	}
	
}
