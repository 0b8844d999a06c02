/*
 * Keeps concepts in a map keyed by form, so adding a form that is already present replaces the
 * earlier Concept. Concepts come from single forms (type "Unknown", count -1) or from a
 * comma-separated file. setLeadterm links a concept to its lead term by form, and
 * computeFollowTerms must then run to copy those links into each lead term's follower list.
 */
package com.ibm.spss.textanalytics.synorules;

import com.ibm.spss.textanalytics.utils.FileContentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConceptsManager 
{
	private Map<String, Concept> concepts = new HashMap<String, Concept>();

	public void addConcept(String form) 
	{
		this.addConcept(form, "Unknown", -1);
		}

	private Concept addConcept(String form, String type, int nbOcc) 
	{
		Concept concept = new Concept(form, type, nbOcc);
		concepts.put(form, concept);
		return concept;
		}

	public void addConceptsFromFile(String filepath) 
	{
		// format of each line: form,nbocc,type
		List<String> record = FileContentProvider.getFileAsList(filepath);
		for (int i=0; i< record.size(); i++)
		{
			String input = record.get(i);
			String[] tokens = input.split(",");
			// Lines without exactly three fields are skipped, and a non-numeric second field makes
			// Integer.parseInt throw NumberFormatException.
			if (tokens.length == 3)
			{
				String	form = tokens[0];
				int		nbOcc = Integer.parseInt(tokens[1]);
				String type = tokens[2];
				this.addConcept(form, type, nbOcc);
				}
			}
		}

	public List<Concept> getConcepts() 
	{
		// Returns a new list in HashMap order, which is unspecified.
		return new ArrayList<Concept> (this.concepts.values());
		}

	public void setLeadterm(Concept concept, String sleadterm) 
	{
		Concept leadterm = null;
		if (this.concepts.containsKey(sleadterm))
		{
			leadterm = this.concepts.get(sleadterm);
			}
		else
		{
			// unknown leadterm: create it as a forced concept
			leadterm = this.addConcept(sleadterm, "FORCED", -1);		
			}
		concept.setLeadterm(leadterm);
		}

	public int getNbConcepts()
	{
		return this.concepts.size();
		}

	public void computeFollowTerms() 
	{
		for (Concept concept: this.getConcepts())
		{
			if (concept.getLeadterm() != null)
			{
				// A self-linked concept is not added as its own follower, and a second run appends
				// every follower again.
				if (concept != concept.getLeadterm())
				{
					concept.getLeadterm().addFollowterm(concept);
					}
				}
			}
		}
	}
