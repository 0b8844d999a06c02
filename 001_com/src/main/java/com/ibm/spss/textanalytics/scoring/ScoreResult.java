/*
 * Builds the list of targets matched in one document and hands them out as score records. One
 * constructor reads descriptor rows from the extraction result tables through
 * BaseDescriptorIterator; the other takes a ready list of matched elements. In both, the elements
 * are keyed by name and passed to the taxonomy manager, whose target descriptors are merged into
 * categories by getMatchingTargets, or whose non-interactive concepts are used directly.
 * ScoreRecordIterator turns each stored element into a ScoreRecord. Both inner iterators do their
 * work in hasNext, so each next call must follow a hasNext call that returned true.
 */
package com.ibm.spss.textanalytics.scoring;

import com.ibm.avatar.algebra.datamodel.AbstractTupleSchema;
import com.ibm.avatar.algebra.datamodel.FieldGetter;
import com.ibm.avatar.algebra.datamodel.ScalarList;
import com.ibm.avatar.algebra.datamodel.TLIter;
import com.ibm.avatar.algebra.datamodel.Text;
import com.ibm.avatar.algebra.datamodel.Tuple;
import com.ibm.avatar.algebra.datamodel.TupleList;
import com.ibm.avatar.algebra.exceptions.FieldNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Scoring result for one document.
 * 
 */
public class ScoreResult {

	private static final Logger log = LogManager.getLogger(ScoreResult.class.getName());
	/**
	 * Maps a view name to its result tables; it stays null when the list-based or no-argument
	 * constructor is used, and then BaseDescriptorIterator yields nothing.
	 */
	private Map<String, List<TupleList>> results = null;

	/**
	 * Taxonomy to use for scoring
	 */
	private ITaxonomyManager taxonomyManager = null;

	/**
	 * Corresponding Matching Targets and Matches for this document
	 */
	private List<MatchedElement> lMatchingTargets = new ArrayList<MatchedElement>();
	
	private String docId;

	/**
	 * Elements with the same name overwrite each other in baseDescriptors, so only the last row
	 * read for a name is passed to the taxonomy manager.
	 */
	public ScoreResult(String docId, Map<String, List<TupleList>> lresults, ITaxonomyManager taxonomyManager) {
		Map<String, MatchedElement> baseDescriptors = new HashMap<String, MatchedElement>();
		this.docId = docId;
		this.results = lresults;
		this.taxonomyManager = taxonomyManager;
		BaseDescriptorIterator it = new BaseDescriptorIterator();
		while (it.hasNext()) {
			MatchedElement element = it.next();
			baseDescriptors.put(element.getName(), element);
		}
		// Interactive scoring, or a model that is not a concept model, maps descriptors to
		// categories; only non-interactive concept models take the concepts from the taxonomy
		// manager as they are.
		if (taxonomyManager.getScoringParameter().isInteractiveScoring()
				|| !taxonomyManager.getScoringParameter().isConceptModel())
			lMatchingTargets = getMatchingTargets(taxonomyManager.getTargetDescriptors(baseDescriptors));
		else lMatchingTargets = taxonomyManager.getNonInteractiveConcepts(baseDescriptors);
	}

	/**
	 * Constructors for the descriptors-based taxonomy
	 * 
	 * @param docId
	 * @param lMatchedElems
	 * @param taxonomyManager
	 */
	public ScoreResult(String docId, List<MatchedElement> lMatchedElems, ITaxonomyManager taxonomyManager) {
		// Unlike the table-based constructor, this one always goes through getMatchingTargets,
		// whatever the scoring parameters say, and leaves results null.
		Map<String, MatchedElement> baseDescriptors = new HashMap<String, MatchedElement>();
		this.docId = docId;
		this.taxonomyManager = taxonomyManager;

		for (Iterator<MatchedElement> it = lMatchedElems.iterator(); it.hasNext();) {
			MatchedElement element = it.next();
			baseDescriptors.put(element.getName(), element);
		}
		lMatchingTargets = getMatchingTargets(taxonomyManager.getTargetDescriptors(baseDescriptors));
	}

	/**
	 * Merges descriptors into categories: if descriptor A with match "x" and descriptor B with
	 * match "y" both map to category C, the result holds one element C with matches "x" and "y".
	 * In interactive scoring each descriptor is also added itself, ahead of its categories.
	 */
	private List<MatchedElement> getMatchingTargets(List<MatchedElement> targetDescriptors) {

		ArrayList<MatchedElement> matchingTargets = new ArrayList<MatchedElement>();
		// keep the target name and its position to check whether a target has already been added to avoid adding it
		// twice
		// because of more than one matching descriptor for instance
		Map<String, Integer> lPos = new HashMap<String, Integer>();

		/**
		 * For each descriptor MatchedElement we need to get the corresponding MatchingTarget from the taxonomy
		 * and the associated matches.
		 */
		for (MatchedElement targetDescriptor: targetDescriptors) {

			// Type name and occurrence count are carried over only for concept models scored as
			// records; otherwise every category element gets an empty type name and an occurrence
			// count of 1.
			String typename = "";
			int occ = 1;
			if (taxonomyManager.getScoringParameter().isConceptModel()
					&& taxonomyManager.getScoringParameter().isScoringAsRecords()) {
				typename = targetDescriptor.getTypeName();
				occ = targetDescriptor.getOcc();
			}

			ArrayList<String> lMatches = new ArrayList<String>();
			for (String match: targetDescriptor.getMatches()) {
				lMatches.add(match);
			}

			if (taxonomyManager.getScoringParameter().isInteractiveScoring()) {
				matchingTargets.add(targetDescriptor);
			}

			List<MatchingTarget> lMatchingTargetsForDescriptor = taxonomyManager
					.getCategoriesFromDescriptor(targetDescriptor.getName());

			for (MatchingTarget target: lMatchingTargetsForDescriptor) {
				MatchedElement element = null;
				// lPos holds only category names, so a category gets its id, type name and count
				// from the first descriptor that reaches it; later descriptors only add their
				// matches.
				Integer pos = lPos.get(target.getName());
				if (pos == null) {
					element = new MatchedElement(target.getId(), target.getName(), typename, occ);
					matchingTargets.add(element);
					lPos.put(target.getName(), matchingTargets.size() - 1);
				} else
					element = matchingTargets.get(pos);

				for (String match: lMatches) {
					element.addMatch(match);
				}
			}

		}

		return matchingTargets;
	}

	/**
	 * Leaves lMatchingTargets as the empty list set at its declaration, so getScoreRecords yields
	 * no records.
	 */
	public ScoreResult() {
	}

	public Iterator<ScoreRecord> getScoreRecords() {
		return new ScoreRecordIterator();
	}

	/**
	 * Walks the rows of every table stored under the chosen view, one after another, turning each
	 * row into a MatchedElement.
	 */
	private class BaseDescriptorIterator implements Iterator<MatchedElement> {
		private List<TupleList> ltups = null;
		private Iterator<TupleList> ltupsIterator;
		private TupleList tups = null; // the table corresponding to the Table view
		private TLIter itr = null;
		private AbstractTupleSchema schema = null;
		private MatchedElement currentMatchedElement = null;

		BaseDescriptorIterator() {
			if (results != null) {
				// Non-interactive concept models read the concept descriptor view; all other cases
				// read the base descriptor view.
				if (!taxonomyManager.getScoringParameter().isInteractiveScoring()
						&& taxonomyManager.getScoringParameter().isConceptModel())
					ltups = results.get("scoring.ConceptDescriptors");
				else ltups = results.get("scoring.BaseDescriptors");

				if (ltups != null) {
					ltupsIterator = ltups.iterator();

					// The first table is loaded here so that hasNext can start on its rows.
					tups = ltupsIterator.next();
					schema = tups.getSchema();
					itr = tups.iterator();
				}
			}
		}

		@Override
		public boolean hasNext() {
			if (results == null)
				return false;
			// Skips tables that are exhausted or empty until a row is available or no tables
			// remain.
			while ((itr == null || !itr.hasNext()) && ltupsIterator != null && ltupsIterator.hasNext()) {
				tups = ltupsIterator.next();
				schema = tups.getSchema();
				itr = tups.iterator();
			}

			if (itr == null)
				return false;
			else {
				if (itr.hasNext()) {
					Tuple tup = itr.next();
					// The Name and occ fields are read without a fallback, while typeName and
					// match are optional: if a field is absent, the type name stays empty or the
					// element gets no matches.
					FieldGetter<Text> nameAccessor = schema.textAcc("Name");
					String target = ((Text) nameAccessor.getVal(tup)).getText();

					FieldGetter<Integer> intAccessor = schema.intAcc("occ");
					int nbOcc = (int) intAccessor.getVal(tup);

					String typeName = "";
					try {
						FieldGetter<Text> textAccessor = schema.textAcc("typeName");
						typeName = ((Text) textAccessor.getVal(tup)).getText();
					} catch (FieldNotFoundException e) {
					}

					// The id is left empty; ids come in later from the taxonomy's MatchingTarget
					// objects.
					currentMatchedElement = new MatchedElement("", target, typeName, nbOcc);

					try {
						FieldGetter<ScalarList> matchAccessor = schema.scalarListAcc("match");
						ScalarList<Text> list = (ScalarList) matchAccessor.getVal(tup);
						Iterator<Text> it = list.iterator();
						while (it.hasNext())
							currentMatchedElement.addMatch(((Text) it.next()).getText());
					} catch (FieldNotFoundException e) {
					}

					return true;
				} else
					return false;
			}
		}

		/**
		 * Returns the element built by the last hasNext call, so calling next twice gives the same
		 * element.
		 */
		@Override
		public MatchedElement next() {
			return currentMatchedElement;

		}

		@Override
		public void remove() {

		}

	}

	/**
	 * Builds one ScoreRecord for each stored matched element, in list order.
	 */
	public class ScoreRecordIterator implements Iterator<ScoreRecord> {
		private Iterator<MatchedElement> matchingTargetsIterator = null;
		ScoreRecord currentScoreRecord = null;

		ScoreRecordIterator() {
			matchingTargetsIterator = lMatchingTargets.iterator();
		}

		@Override
		public boolean hasNext() {
			// handle the case when there is no ScoreResult created for this document (not enough matches)
			if (matchingTargetsIterator != null && matchingTargetsIterator.hasNext()) {
				MatchedElement matchingTarget = matchingTargetsIterator.next();
				ArrayList<String> conceptMatches = new ArrayList<String>();
				ArrayList<String> tlaMatches = new ArrayList<String>();
				for (String match: matchingTarget.getMatches()) {
					// Matches wrapped in square brackets, such as "[abc]", are sent to the TLA
					// list; all other matches, such as "abc", are sent to the concept list.
					if (match.startsWith("[") && match.endsWith("]"))
						tlaMatches.add(match);
					else
						conceptMatches.add(match);
				}
				currentScoreRecord = new ScoreRecord();
				currentScoreRecord.init(matchingTarget.getName(), matchingTarget.getId(), matchingTarget.getOcc(),
						matchingTarget.getTypeName(), conceptMatches, tlaMatches);
				return true;
			} else
				return false;
		}

		@Override
		public ScoreRecord next() {
			return currentScoreRecord;
		}

		@Override
		public void remove() {
		}
	}

}
