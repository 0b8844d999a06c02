package com.ibm.spss.textanalytics.linkbuilder;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.graph.Concept;
import com.ibm.spss.textanalytics.catbuilder.graph.LeadTerm;
import com.ibm.spss.textanalytics.catbuilder.graph.Path;
import com.ibm.spss.textanalytics.catbuilder.graph.TermGraph;
import com.ibm.spss.textanalytics.catbuilder.graph.TextLink;
import com.ibm.spss.textanalytics.catbuilder.graph.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Simulates a map, shuffle and reduce pass in memory and prints HAS_SPE links to standard output.
 */
public class TextLinkBuilder_MR_V1
	{
	LinkReader linkReader = null;
	TermGraph termGraph = new TermGraph ();

	public TextLinkBuilder_MR_V1 ()
		{
		}

	public void runExample ()
		{
		LeadTerm dinner = termGraph.create ("dinner");
		LeadTerm breakfast = termGraph.create ("breakfast");
		LeadTerm meal = termGraph.create ("meal");
		LeadTerm restaurant = termGraph.create ("restaurant");
		LeadTerm fruit = termGraph.create ("fruit");
		LeadTerm apple = termGraph.create ("apple");
		LeadTerm pippin = termGraph.create ("pippin");
		LeadTerm granny_smith = termGraph.create ("granny smith");
		LeadTerm orange = termGraph.create ("orange");
		// Create a generalization tree of the terms
		termGraph.addSpecific (meal, breakfast);
		termGraph.addSpecific (meal, dinner);
		termGraph.addSpecific (restaurant, meal);
		termGraph.addSpecific (fruit, apple);
		termGraph.addSpecific (fruit, orange);
		termGraph.addSpecific (apple, pippin);
		termGraph.addSpecific (apple, granny_smith);

		// Create a corpus of text links to be structured into a specialization tree
		termGraph.createTL ("meal_+_tasty", "Unknown_+_Positive");
		termGraph.createTL ("breakfast_+_good", "Unknown_+_Positive");
		termGraph.createTL ("dinner_+_great", "Unknown_+_Positive");
		termGraph.createTL ("fruit_+_crunchy", "Unknown_+_Positive");
		termGraph.createTL ("pippin_+_tasty", "Unknown_+_Positive");
		termGraph.createTL ("orange_+_juicy", "Unknown_+_Positive");
		termGraph.createTL ("granny smith_+_juicy", "Unknown_+_Positive");

		List<TextLink> textLinks = new ArrayList<TextLink> ();
		Iterator<TextLink> it = termGraph.getTextLinks ().iterator ();
		while (it.hasNext ())
			textLinks.add (it.next ());

		Type topicType = termGraph.getTypes ().get ("Unknown");
		shuffleAndReduce (map (textLinks, topicType));
		}

	public List<String> map (List<TextLink> textLinks, Type pLinkByType)
		{
		List<String> outputRecords = new ArrayList<String> ();
		for (TextLink tl : textLinks)
			{
			int slot = 0;	// TODO - Choose the slot that corresponds to the type of the root of the text link
			LeadTerm term = tl.getSlot (slot);	// TODO - Use Type to determine the slot
			// A term emits one record per generalization path, so one TL can land under several
			// tops. A term with no paths emits nothing.
			Set<Path<Concept>> paths = term.getConcept ().getPaths (LinkType.HAS_GEN);
			for (Path<Concept> path: paths)
				{
				Path<Concept> reversedPath = path.reverse ();

				// Enable the shuffler to partition by just the top
				Concept top = reversedPath.get (0);
				// Record is top, tab, path, tab, TL. Names must not contain tabs, and path
				// elements must not contain "/", or the later splits misalign.
				String record = top.getName () + "\t" + reversedPath.toPath ()+ "\t" + tl;
				outputRecords.add (record);
				}
			}
		return outputRecords;
		}

	public void shuffleAndReduce (List<String> outputFromMap)
		{
		// Records sharing a top share a prefix, so sorting makes each group contiguous.
		Collections.sort (outputFromMap);
		String lastKey = "";
		List<String> inputToReduce = new ArrayList<String> ();

		String[] fields;
		for (String record : outputFromMap)
			{
			fields = record.split ("\t");

			String key = fields[0];
			// Flush the previous group when the top changes; nothing is flushed before the first
			// record.
			if (!lastKey.equals (key) && !lastKey.isEmpty ())
				{
				reduce (inputToReduce);
				inputToReduce = new ArrayList<String> ();
				}
			lastKey = key;
			inputToReduce.add (fields[1] + "\t" + fields[2]);
			}
		if (!inputToReduce.isEmpty ())
			reduce (inputToReduce);
		}

	class Pair
		{
		String [] path;
		String TL;
		Pair (String[] path, String TL)
			{
			this.path = path;
			this.TL = TL;
			}
		}

	public void reduce (List<String> records)
		{
		String[] fields;
		// Sorted so that restaurant/meal precedes restaurant/meal/breakfast and
		// restaurant/meal/dinner.
		Collections.sort (records, this::compareRecords);

		Stack<Pair> stack = new Stack<Pair> ();
		Pair previousItem =  new Pair (null, null);
		// The null-path bottom entry stops the popping loop.
		stack.push (previousItem);
		for (String record : records)
			{
			fields = record.split ("\t");

			// TODO - need to account for slots so that orange_+_juicy specializes both orange and juicy?

			// Example: restaurant/meal/breakfast
			String pathString = fields[0];
			String TL = fields[1];
			String[] path = pathString.split ("/");
			// Recover the call stack associated with the current path
			// The top of the call stack is associated with the deepest item on the path
			while (stack.peek ().path != null)
				{
				previousItem = stack.peek ();
				if (rightExtends (path, previousItem.path))
					{
					System.out.println (previousItem.TL + "\tHAS_SPE\t" + TL);
					break;
					}
				stack.pop ();
				}
			stack.push (new Pair (path, TL));
			}
		}

	// Orders records by path element by element, so a parent precedes all of its descendants
	private int compareRecords (String a, String b)
		{
		String[] pa = a.split ("\t")[0].split ("/");
		String[] pb = b.split ("\t")[0].split ("/");
		for (int i = 0; i < Math.min (pa.length, pb.length); i++)
			{
			int c = pa[i].compareTo (pb[i]);
			if (c != 0)
				return c;
			}
		// A shorter path that is a prefix sorts first.
		if (pa.length != pb.length)
			return pa.length - pb.length;
		// Ties on path fall back to the full record, so the order is deterministic.
		return a.compareTo (b);
		}

	boolean rightExtends (String [] path1, String [] path2)
		{
		if (path2 == null)
			return false;
		// Selecting longer of two similar paths gives you most specific
		if (path1.length <= path2.length)
			return false;
		for (int i = 0; i < path2.length; i++)
			{
			if (!path1[i].equals (path2[i]))
				return false;
			}
		return  true;
		}

	/**
	 * Runs the built-in example.
	 */
	public static void main (String[] args)
		{
		TextLinkBuilder_MR_V1 tlb = new TextLinkBuilder_MR_V1 ();
		tlb.runExample ();
		}
	}
