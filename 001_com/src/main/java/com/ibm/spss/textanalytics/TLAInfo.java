/*
 * Holds one matched term/type pattern with its document and global frequencies, document identity,
 * match offsets, slot lists and nested term patterns, and converts it to and from JSON. Patterns
 * are strings of slots joined by "_+_". The static and instance split helpers turn them into the
 * parallel terms and types lists, which the nth-slot getters fill lazily when empty. The fancy and
 * tab-separated renderers read those lists, and the comparators order instances by slot text,
 * frequencies, offsets or category flags. toJSONObject leaves out fields still at their -1, null
 * or false defaults, and the JSONObject constructor gives absent keys those same defaults.
 */
package com.ibm.spss.textanalytics;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.utils.JSONUtils;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * A term/type pattern with its frequencies, offsets and slots.
 * <p>
 */
@SuppressWarnings("unchecked")
public class TLAInfo implements Serializable, JSONable, Comparable<TLAInfo> {

	/**
	 * Separates tokens within a term or type pattern.
	 */
	public static final String TERM_SEPARATOR = "_+_";
	/**
	 * Both separators are the same string, so a pattern's terms and types split the same way.
	 */
	public static final String TYPE_SEPARATOR = "_+_";

	/**
	 * Pattern.quote is needed because "+" is a regex quantifier: unquoted, "_+_" would match any
	 * run of two or more underscores instead of the literal text.
	 */
	public static final String TYPE_SEPARATOR_RE = Pattern.quote(TYPE_SEPARATOR);
	public static final String TERM_SEPARATOR_RE =Pattern.quote(TERM_SEPARATOR);

	/**
	 * Shared by all comparators below. With PRIMARY strength set in the static block, slot text
	 * that differs only by case or accents compares as equal, and the later tie-breakers decide.
	 */
	private static Collator usCollator = java.text.Collator.getInstance(Locale.US);

	/**
	 * -1 marks an unset document id; toJSONObject writes the id only when it is above -1.
	 */
	protected int docid = -1;
	protected String userdocid;
	protected String patternSetName;
	protected String name;

	protected String termPattern;
	protected String typePattern;
	protected int docFreq; // # of docs where the pattern is present
	protected long globalFreq; // # of total occurrences of this pattern
	protected String text;
	/**
	 * -1 means unset, and the field is then left out of JSON.
	 */
	protected int nbConceptPatterns = -1;
	/**
	 * Parallel to types: index i of each list describes slot i+1, as toTlaNodeString and the
	 * nth-slot getters assume.
	 */
	protected	List<String> terms = new ArrayList<String>();
	protected	List<String> types = new ArrayList<String>();

	// for ordering of matches within a document
	protected int startOffset = -1;
	/**
	 * -1 means unset for both offsets, and such values are not written to JSON.
	 */
	protected int endOffset = -1;
	
	// orders tlas within a given offset
	protected int outputRank;
	/**
	 * Each of these flags adds one point to the score InCategoryComparator ranks by, and each is
	 * written to JSON only when true.
	 */
	private boolean descriptor = false;
	private boolean inCategoryRule = false;
	
	/**
	 * Nested patterns, serialized and parsed recursively as full TLAInfo objects; they take no
	 * part in equals or hashCode.
	 */
	protected List<TLAInfo> termPatterns = new ArrayList<TLAInfo>();

	static {
		usCollator.setStrength(Collator.PRIMARY);
	}

	/**
	 * Default constructor
	 */
	public TLAInfo() {
		super();
	}

	/**
	 * 
	 * @param termPattern
	 * @param typePattern
	 * @param docfreq
	 * @param globalfreq
	 */
	public TLAInfo(String termPattern, String typePattern, int docfreq, long globalfreq) {
		super();
		this.termPattern = termPattern;
		this.typePattern = typePattern;
		this.docFreq = docfreq;
		this.globalFreq = globalfreq;
	}

	/**
	 * Construct a TlaInfo from json object
	 *
	 * @param obj
	 * 					JSONObject
	 */
	public TLAInfo(JSONObject obj) {
		// Each key is read only when present, so absent keys keep the field defaults (-1 for ids,
		// counts and offsets, empty lists, false flags), matching what toJSONObject omits.
		Object obj2 = obj.get("docid");
		if (obj2 != null)
			this.docid = JSONUtils.getInt(obj,"docid");

		obj2 = obj.get("patternSetName");
		if (obj2 != null)
			this.patternSetName = (String) obj2;

		obj2 = obj.get("name");
		if (obj2 != null)
			this.name = (String) obj2;

		obj2 = obj.get("termPattern");
		if (obj2 != null)
			this.termPattern = (String) obj2;

		obj2 = obj.get("typePattern");
		if (obj2 != null)
			this.typePattern = (String) obj2;

		obj2 = obj.get("docFreq");
		if (obj2 != null)
			this.docFreq = JSONUtils.getInt(obj,"docFreq");

		obj2 = obj.get("globalFreq");
		// globalFreq is cast straight to Long, unlike the int fields read through
		// JSONUtils.getInt, so the stored value must already be a Long.
		if (obj2 != null)
			this.globalFreq = ((Long) obj2).longValue();

		obj2 = obj.get("nbConceptPatterns");
		if (obj2 != null)
			this.nbConceptPatterns = JSONUtils.getInt(obj,"nbConceptPatterns");

		obj2 = obj.get("startOffset");
		if (obj2 != null)
			this.startOffset = JSONUtils.getInt(obj,"startOffset");

		obj2 = obj.get("endOffset");
		if (obj2 != null)
			this.endOffset = JSONUtils.getInt(obj,"endOffset");

		obj2 = obj.get("text");
		if (obj2 != null)
			this.text = (String) obj2;

		// Elements are appended to the lists made by the field initializers, and each element must
		// be a String.
		JSONArray objList = (JSONArray) obj.get("terms");
		if (objList != null)
			for (Object o : objList)
				terms.add((String) o);

		objList = (JSONArray) obj.get("types");
		if (objList != null)
			for (Object o : objList)
				types.add((String) o);

		obj2 = obj.get("userdocid");
		if (obj2 != null)
			this.userdocid = (String) obj2;

		obj2 = obj.get("descriptor");
		// The cast needs a Boolean value; any other JSON type throws ClassCastException.
		if (obj2 != null)
			this.descriptor = (boolean) (Boolean) obj2;

		obj2 = obj.get("inCategoryRule");
		if (obj2 != null)
			this.inCategoryRule = (boolean) (Boolean) obj2;
		
		// Each element is parsed by this same constructor, so nesting can go to any depth.
		objList = (JSONArray) obj.get("termPatterns");
		if (objList != null)
			for (Object o : objList)
				termPatterns.add(new TLAInfo((JSONObject) o));
	}

	public List<TLAInfo> getTermPatterns() {
		return termPatterns;
	}

	public void addTermPattern(TLAInfo termPattern) {
		termPatterns.add(termPattern);
	}

	public void addTermsFromTermPattern(String termPattern) {
		// Replaces the terms list with a fresh one rather than appending, which drops earlier
		// slots; a null or empty pattern yields an empty list.
		terms = TLAInfo.getTermsFromTermPattern(termPattern);
	}

	public void addTypesFromTypePattern(String typePattern) {
		types = TLAInfo.getTypesFromTypePattern(typePattern);
	}

	/**
	 * Add a slot, casual interface
	 * 
	 * @param sterm
	 *          slot term
	 * @param stype
	 *          slot type
	 */
	public void addSlot(String sterm, String stype) {
		// Appends one slot to both lists together so they stay the same length.
		terms.add(sterm);
		types.add(stype);
	}

	/**
	 * Whether or not this TLA matches a search pattern
	 * 
	 * @param searchPattern
	 *          pattern to match
	 * @return true iff this TLA's term or type pattern matches the search pattern
	 */
	public boolean matchesSearchPattern(Pattern searchPattern) {
		// The branch depends on the termPattern field, not on the lists. Once a term pattern is
		// set, only terms are tested; otherwise only types are tested. Matcher.matches needs the
		// whole slot text to match, and empty lists give false.
		if (termPattern != null) {
			for (String term : terms) {
				Matcher m = searchPattern.matcher(term);
				if (m.matches())
					return true;
			}
		} else {
			for (String type : types) {
				Matcher m = searchPattern.matcher(type);
				if (m.matches())
					return true;
			}
		}
		return false;
	}

	public List<String> getTypesFromTypePattern() {
		List<String> typeNames = new ArrayList<String>();
		// getTypePattern returns "" when unset, and "".split yields one empty string. An unset
		// pattern therefore gives a one-element list here, not the empty list the static variant
		// returns.
		String typePattern = this.getTypePattern();

		// String.split drops trailing empty strings, so "A_+_B_+_" yields [A, B].
		String[] types = typePattern.split(TYPE_SEPARATOR_RE);
		for (String type : types) {
			typeNames.add(type);
		}
		return typeNames;
	}

	public List<String> getTermsFromTermPattern() {
		List<String> termNames = new ArrayList<String>();
		String termPattern = this.getTermPattern();

		if (termPattern == null)
			return termNames;

		// getTermPattern returns "" when unset, so an unset pattern reaches split and yields a
		// list holding one empty string.
		String[] terms = termPattern.split(TERM_SEPARATOR_RE);
		for (String term : terms) {
			termNames.add(term);
		}
		return termNames;
	}

	/**
	 * 
	 * 
	 * @param nth
	 *          nth Term
	 * @return the nth Term or ""
	 */
	public String getNthTermFromTermPattern(int nth) {
		// Slots are numbered from 1, so nth must be at least 1 or get throws. An empty list is
		// first filled from the term pattern, so this getter can replace the terms field as a side
		// effect.
		if (terms.isEmpty())
			this.setTermsFromTermPattern();
		// With terms [a, b], nth 3 returns "" while nth 2 returns "b".
		if (nth > terms.size())
			return "";
		String nthTerm = terms.get(nth - 1);
		return ((nthTerm == null) ? "" : nthTerm);
	}

	/**
	 * 
	 * 
	 * @param nth
	 *          nth Type
	 * @return the nth Type
	 */
	public String getNthTypeFromTypePattern(int nth) {
		// Same 1-based lookup as for terms, filling types lazily from the type pattern when the
		// list is empty.
		if (types.isEmpty())
			this.setTypesFromTypePattern();
		if (nth > types.size())
			return "";
		String nthTerm = types.get(nth - 1);
		return ((nthTerm == null) ? "" : nthTerm);
	}

	public void setTermsFromTermPattern() {
		this.terms = this.getTermsFromTermPattern();
	}

	public void setTypesFromTypePattern() {
		this.types = this.getTypesFromTypePattern();
	}

	/**
	 * 
	 * @param termPattern
	 * @return
	 */
	public static List<String> getTermsFromTermPattern(String termPattern) {
		List<String> termNames = new ArrayList<String>();
		// Null and empty input both give an empty list, so callers never see a lone empty slot.
		if (termPattern == null || termPattern.isEmpty())
			return termNames;
		String[] terms = termPattern.split(TERM_SEPARATOR_RE);
		for (String term : terms) {
			termNames.add(term);
		}
		return termNames;
	}

	public static List<String> getTypesFromTypePattern(String typePattern) {
		List<String> typeNames = new ArrayList<String>();
		if (typePattern == null || typePattern.isEmpty())
			return typeNames;
		String[] types = typePattern.split(TYPE_SEPARATOR_RE);
		for (String type : types) {
			typeNames.add(type);
		}
		return typeNames;
	}

	public List<String> getTerms() {
		return terms;
	}

	public List<String> getTypes() {
		return types;
	}

	public String getPatternSetName() {
		return patternSetName;
	}

	public void setPatternSetName(String patternSetName) {
		this.patternSetName = patternSetName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDocId() {
		return docid;
	}

	public void setDocId(int docid) {
		this.docid = docid;
	}

	public String getUserDocId() {
		return userdocid;
	}

	public void setUserDocId(String userdocid) {
		this.userdocid = userdocid;
	}

	public String getTermPattern() {
		// Null becomes "", which lets the comparators call compareTo on the result without null
		// checks.
		return termPattern == null ? "" : termPattern;
	}

	public void setTermPattern(String termPattern) {
		this.termPattern = termPattern;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}

	public int getEndOffset() {
		return endOffset;
	}

	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}

	public int getOutputRank() {
		return this.outputRank;
	}

	public void setOutputRank(int outputRank) {
		this.outputRank = outputRank;
	}

	public boolean isDescriptor() {
		return this.descriptor;
	}

	public void setDescriptor(boolean descriptor) {
		this.descriptor = descriptor;
	}

	public boolean isInCategoryRule() {
		return this.inCategoryRule;
	}

	public void setInCategoryRule(boolean inCategoryRule) {
		this.inCategoryRule = inCategoryRule;
	}

	/**
	 * Return Fancy Term Pattern. Missing slots among the first two are shown as
	 * "."; slots after a later missing slot are only kept if one of them is
	 * specified.
	 *
	 * @return Fancy Term Pattern
	 */
	public String getFancyTermPattern() {
		// Slots go to leading until a missing slot beyond the second; after that every later slot,
		// present or not, goes to trailing. For [a, b, null, d], leading is "a+b" and trailing is
		// "null+d", and since d is present the result is "a+b+null+d". For [a, b, null, null] the
		// result is "a+b".
		StringBuilder leading = new StringBuilder();
		StringBuilder trailing = new StringBuilder();
		StringBuilder sb = leading;
		boolean showTrailing = false;
		int i = 1;
		for (String ltForm : terms) {
			// A null element and the literal string "null" are handled alike.
			if (ltForm == null || ltForm.equals("null")) {
				ltForm = "null";
				// A gap in the first two slots stays in leading, so [a, null, c] renders as
				// "a+.+c".
				if (i <= 2)
					ltForm = ".";
				else
					sb = trailing;

			} else if (sb == trailing)
				showTrailing = true;

			// "+" is added only between entries of the same builder; the join between the two
			// builders happens at the return.
			if (sb.length() > 0)
				sb.append("+");
			sb.append(ltForm);
			i++;
		}
		
		if (showTrailing && trailing.length() > 0)
			return leading.toString() + "+" + trailing.toString();
		else
			return leading.toString();
	}

	/**
	 * Passed to StringUtil.escapeIfNotEscaped for each term in getFancyTermPattern_v2.
	 */
	public static final String CHARS_TO_ESCAPE="!&|+";
	
	/**
	 * Return Fancy Term Pattern as a bracketed list of escaped terms joined by
	 * "+".
	 * 
	 * @return Fancy Term Pattern
	 */
	public String getFancyTermPattern_v2() {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		int i = 0;
		for (String term : terms) {
			// The post-increment puts "+" before every term but the first, and an empty terms list
			// renders as "[]".
			if (i++ > 0)
				sb.append('+');
			sb.append(StringUtil.escapeIfNotEscaped(term,CHARS_TO_ESCAPE));
		}
		// For a single term a that needs no escaping, the result is "[a+.]".
		if (terms.size() == 1)
			sb.append("+.");	// a single term gets an underspecified second slot
		sb.append(']');
		return sb.toString();
	}
	
	/**
	 * Return Fancy Type Pattern. Missing slots among the first two are shown as
	 * "<<>>"; slots after a later missing slot are only kept if one of them is
	 * specified.
	 *
	 * @return Fancy Type Pattern
	 */
	public String getFancyTypePattern() {
		// Uses the same leading/trailing split as getFancyTermPattern, but wraps each slot in
		// angle brackets. For [A, null], the missing second slot becomes "<>" and then "<<>>",
		// giving "<A>+<<>>". A later missing slot renders as "<null>" in trailing.
		StringBuilder leading = new StringBuilder();
		StringBuilder trailing = new StringBuilder();
		StringBuilder sb = leading;
		boolean showTrailing = false;
		int i = 1;
		for (String ltForm : types) {
			if (ltForm == null || ltForm.equals("null")) {
				ltForm = "null";
				if (i <= 2)
					ltForm = "<>";
				else
					sb = trailing;

			} else if (sb == trailing)
				showTrailing = true;

			if (sb.length() > 0)
				sb.append("+");
			sb.append("<" + ltForm + ">");
			i++;
		}
		if (showTrailing && trailing.length() > 0)
			return leading.toString() + "+" + trailing.toString();
		else
			return leading.toString();
	}

	public String getTypePattern() {
		return typePattern == null ? "" : typePattern;
	}

	public void setTypePattern(String typePattern) {
		this.typePattern = typePattern;
	}

	public long getGlobalFreq() {
		return globalFreq;
	}

	public void setGlobalFreq(long freq) {
		this.globalFreq = freq;
	}

	public int getDocFreq() {
		return docFreq;
	}

	public void setDocFreq(int freq) {
		this.docFreq = freq;
	}

	public int getNbConceptPatterns() {
		return nbConceptPatterns;
	}

	public void setNbConceptPatterns(int nb) {
		this.nbConceptPatterns = nb;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String toString() {
		String result;
		// The parenthesized type pattern is added only when a term pattern is set; otherwise the
		// type pattern stands alone.
		if (termPattern != null)
			result = getTermPattern() + " (" + getTypePattern() + ")";
		else
			result = getTypePattern();

		result = result + " DocFreq=" + getDocFreq() + " GlobalFreq=" + getGlobalFreq();
		result = result + " IsDescriptor=" + isDescriptor() + " IsInCategoryRule=" + isInCategoryRule();
		return result;
	}

	/**
	 * Tab-separated term/type pairs, padded with "Null" pairs up to six slots,
	 * followed by the pattern set name, name and user doc id when a name is set.
	 * 
	 * @return tla node string
	 */
	public String toTlaNodeString() {
		String tabStr = "\t";
		String result = "";
		// types.get(i) is called for every term index, so types must be at least as long as terms.
		for (int i = 0; i < terms.size(); i++) {
			result = result + terms.get(i);
			result = result + tabStr;
			result = result + types.get(i);
			result = result + tabStr;
		}
		// Pads to six slot pairs. Two slots give two real pairs and four "Null" pairs, twelve
		// tab-ended fields in all; with six or more slots nothing is added.
		for (int i = terms.size(); i < 6; i++) {
			result = result + "Null";
			result = result + tabStr;
			result = result + "Null";
			result = result + tabStr;
		}
		// No tab follows the user doc id, and a null pattern set name or user doc id prints as
		// "null".
		if (getName() != null) {
			result = result + getPatternSetName() + "/" + getName();
			result = result + tabStr;
			result = result + getUserDocId();
		}
		return result;
	}

	public static class ConceptComparator implements Comparator<TLAInfo> {
		/**
		 * 1-based slot index, passed to getNthTermFromTermPattern.
		 */
		int nthSlot = 1;

		public ConceptComparator(int nthSlot) {
			this.nthSlot = nthSlot;
		}

		public int getNthSlot() {
			return nthSlot;
		}

		public void setNthSlot(int nthSlot) {
			this.nthSlot = nthSlot;
		}

		/**
		 * Orders by the chosen slot's term under the primary-strength collator, then by exact term
		 * pattern, then by exact type pattern, then by descending docFreq. Fetching the slot can
		 * fill an empty terms list on either argument.
		 */
		public int compare(TLAInfo tlaInfo1, TLAInfo tlaInfo2) {
			int diff = usCollator.compare(tlaInfo1.getNthTermFromTermPattern(nthSlot),
					tlaInfo2.getNthTermFromTermPattern(nthSlot));

			if (diff != 0)
				return diff;

			diff = tlaInfo1.getTermPattern().compareTo(tlaInfo2.getTermPattern());

			if (diff != 0)
				return diff;

			diff = tlaInfo1.getTypePattern().compareTo(tlaInfo2.getTypePattern());

			if (diff != 0)
				return diff;

			// note : doc freq is sorted in reverse order
			return tlaInfo2.docFreq - tlaInfo1.docFreq;
		}
	}

	public static final class TypeComparator implements Comparator<TLAInfo> {
		int nthSlot = 1;

		public TypeComparator(int nthSlot) {
			this.nthSlot = nthSlot;
		}

		public int getNthSlot() {
			return nthSlot;
		}

		public void setNthSlot(int nthSlot) {
			this.nthSlot = nthSlot;
		}

		/**
		 * Like ConceptComparator, but on the nth type, then the full type pattern, then descending
		 * docFreq; term patterns are not consulted.
		 */
		public int compare(TLAInfo tlaInfo1, TLAInfo tlaInfo2) {
			int diff = usCollator.compare(tlaInfo1.getNthTypeFromTypePattern(nthSlot),
					tlaInfo2.getNthTypeFromTypePattern(nthSlot));

			if (diff != 0)
				return diff;

			diff = tlaInfo1.getTypePattern().compareTo(tlaInfo2.getTypePattern());

			if (diff != 0)
				return diff;

			// note : doc freq is sorted in reverse order
			return tlaInfo2.docFreq - tlaInfo1.docFreq;
		}
	}

	/**
	 * Comparator of TLA frequencies. Compares by global frequency and then by term pattern or type pattern.
	 */
	public final static Comparator<TLAInfo> TlaFreqComparator = new Comparator<TLAInfo>() {
		public int compare(TLAInfo tla1, TLAInfo tla2) {
			// Ascending by global frequency. The long difference is narrowed to int, so only its
			// low 32 bits decide the sign.
			int freqDiff = (int) (tla1.globalFreq - tla2.globalFreq);
			// The tie-breaker compares raw fields in reverse (tla2 against tla1), so equal
			// frequencies sort by descending pattern. If tla1 has a term pattern, tla2 must have
			// one too, since its field is dereferenced directly.
			if (tla1.termPattern != null)
				return (freqDiff != 0) ? freqDiff : tla2.termPattern.compareTo(tla1.termPattern);
			else
				return (freqDiff != 0) ? freqDiff : tla2.typePattern.compareTo(tla1.typePattern);
		}
	};

	/**
	 * Comparator of TLA doc frequencies. Compares by doc frequency and then by term pattern or type pattern.
	 */
	public final static Comparator<TLAInfo> DocFreqComparator = new Comparator<TLAInfo>() {
		public int compare(TLAInfo tla1, TLAInfo tla2) {
			// Ascending by document frequency, with the same descending pattern tie-breaker and
			// the same need for both sides to have the chosen pattern set.
			int freqDiff = tla1.docFreq - tla2.docFreq;
			if (tla1.termPattern != null)
				return (freqDiff != 0) ? freqDiff : tla2.termPattern.compareTo(tla1.termPattern);
			else
				return (freqDiff != 0) ? freqDiff : tla2.typePattern.compareTo(tla1.typePattern);
		}
	};

	/**
	 * Comparator of TLA offsets.  Compares by document offsets and output rank
	 */
	public final static Comparator<TLAInfo> StartOffsetComparator = new Comparator<TLAInfo>() {
		public int compare(TLAInfo tla1, TLAInfo tla2) {
			// Equal start offsets fall back to outputRank, so matches at one position keep the
			// order set through setOutputRank.
			if (tla1.startOffset == tla2.startOffset)
				return tla1.outputRank - tla2.outputRank;
			return tla1.startOffset - tla2.startOffset;
		}
	};
	
	
	public static final Comparator<TLAInfo> InCategoryComparator = new Comparator<TLAInfo>() {
		@Override
		public int compare(TLAInfo tlaInfo1, TLAInfo tlaInfo2) {
			
			// Sort by category
			int valDiff = 0;
			// The score counts the set flags, from 0 to 2. val2 - val1 puts higher scores first,
			// e.g. a descriptor in a category rule (2) before a plain descriptor (1).
			int val1 = (tlaInfo1.isDescriptor()?1:0);
			val1+= (tlaInfo1.isInCategoryRule()?1:0);
			int val2= (tlaInfo2.isDescriptor()?1:0);
			val2+= (tlaInfo2.isInCategoryRule()?1:0);
			
			valDiff= val2 - val1;
			if ( valDiff != 0)
				return valDiff;

			// Sort by doc freq
			valDiff = tlaInfo1.getDocFreq() - tlaInfo2.getDocFreq();
			// Within one score, lower doc frequency comes first, the opposite of compareTo; the
			// last step uses the null-safe getters, in ascending order.
			if (valDiff != 0)
				return valDiff;
		
			// Sort by name
			if (tlaInfo1.termPattern != null)
				return tlaInfo1.getTermPattern().compareTo(tlaInfo2.getTermPattern());
			else
				return tlaInfo1.getTypePattern().compareTo(tlaInfo2.getTypePattern());
		}
	};

	@Override
	public JSONable fromJSON(Object json) {
		// Builds a new instance from the JSON and leaves this one unchanged.
		return new TLAInfo((JSONObject) json);
	}

	@Override
	public String toJSON() {
		// On IOException the stack trace is printed and null is returned, so callers must handle a
		// null string.
		try {
			JSONObject obj = (JSONObject) toJSONObject();
			String serialized = obj.serialize(false);
			return serialized;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Object toJSONObject() {
		JSONObject json = new JSONObject();

		if (docid > -1)
			json.put("docid", docid);

		if (patternSetName != null)
			json.put("patternSetName", patternSetName);

		// name is put even when null, unlike the other optional fields; docFreq and globalFreq are
		// also always written.
		json.put("name", name);

		if (termPattern != null)
			json.put("termPattern", termPattern);

		if (typePattern != null)
			json.put("typePattern", typePattern);

		json.put("docFreq", docFreq);

		json.put("globalFreq", globalFreq);

		if (nbConceptPatterns > -1)
			json.put("nbConceptPatterns", nbConceptPatterns);

		if (startOffset > -1)
			json.put("startOffset", startOffset);

		if (endOffset > -1)
			json.put("endOffset", endOffset);

		if (text != null)
			json.put("text", text);

		// Empty lists are left out, and the constructor then keeps its own empty lists, so the
		// round trip matches.
		if (!terms.isEmpty()) {
			JSONArray array = new JSONArray();
			json.put("terms", array);
			for (String term : terms)
				array.add(term);
		}
		
		if (!types.isEmpty()) {
			JSONArray array = new JSONArray();
			json.put("types", array);
			for (String type : types)
				array.add(type);
		}

		if (userdocid != null)
			json.put("userdocid", userdocid);

		// Flags are written only when true; the constructor defaults them to false.
		if (descriptor != false)
			json.put("descriptor", descriptor);

		if (inCategoryRule != false)
			json.put("inCategoryRule", inCategoryRule);

		// Nested patterns go through their own toJSONObject, recursing to any depth.
		if (!termPatterns.isEmpty()) {
			JSONArray array = new JSONArray();
			json.put("termPatterns", array);
			for (TLAInfo termPatternInfo : termPatterns)
				array.add(termPatternInfo.toJSONObject());
		}

		return json;
	}

	@Override
	public int compareTo(TLAInfo o) {
		// Natural order puts higher docFreq first, with ties broken by descending term pattern, or
		// type pattern when no term pattern is set. For this.docFreq 5 against o.docFreq 3, the
		// result is 3 - 5 = -2, so this sorts first.
		int freqDiff = o.docFreq - docFreq;
		if (termPattern != null)
			return (freqDiff != 0) ? freqDiff : o.termPattern.compareTo(termPattern);
		else
			return (freqDiff != 0) ? freqDiff : o.typePattern.compareTo(typePattern);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// nbConceptPatterns and termPatterns are left out here and in equals, which keeps the two
		// consistent.
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + ((descriptor) ? 1231 : 1237);
		result = prime * result + docFreq;
		result = prime * result + docid;
		result = prime * result + endOffset;
		result = prime * result + (int) (globalFreq ^ (globalFreq >>> 32));
		result = prime * result + ((inCategoryRule) ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + outputRank;
		result = prime * result + ((patternSetName == null) ? 0 : patternSetName.hashCode());
		result = prime * result + startOffset;
		result = prime * result + ((termPattern == null) ? 0 : termPattern.hashCode());
		// The terms and types lists feed the hash. Changing them, including the lazy fill in the
		// nth-slot getters, changes the hash of an object already held in a hash set or map.
		result = prime * result + ((terms == null) ? 0 : terms.hashCode());
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		result = prime * result + ((typePattern == null) ? 0 : typePattern.hashCode());
		result = prime * result + ((types == null) ? 0 : types.hashCode());
		result = prime * result + ((userdocid == null) ? 0 : userdocid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares the same fields that hashCode mixes, so equal objects always hash equally.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TLAInfo other = (TLAInfo) obj;
		if (descriptor != other.descriptor)
			return false;
		if (docFreq != other.docFreq)
			return false;
		if (docid != other.docid)
			return false;
		if (endOffset != other.endOffset)
			return false;
		if (globalFreq != other.globalFreq)
			return false;
		if (inCategoryRule != other.inCategoryRule)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (outputRank != other.outputRank)
			return false;
		if (patternSetName == null) {
			if (other.patternSetName != null)
				return false;
		} else if (!patternSetName.equals(other.patternSetName))
			return false;
		if (startOffset != other.startOffset)
			return false;
		if (termPattern == null) {
			if (other.termPattern != null)
				return false;
		} else if (!termPattern.equals(other.termPattern))
			return false;
		if (terms == null) {
			if (other.terms != null)
				return false;
		} else if (!terms.equals(other.terms))
			return false;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		if (typePattern == null) {
			if (other.typePattern != null)
				return false;
		} else if (!typePattern.equals(other.typePattern))
			return false;
		if (types == null) {
			if (other.types != null)
				return false;
		} else if (!types.equals(other.types))
			return false;
		if (userdocid == null) {
			if (other.userdocid != null)
				return false;
		} else if (!userdocid.equals(other.userdocid))
			return false;
		return true;
	}
}
