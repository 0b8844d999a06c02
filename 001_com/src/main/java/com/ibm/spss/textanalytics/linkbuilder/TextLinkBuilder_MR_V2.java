package com.ibm.spss.textanalytics.linkbuilder;

import com.ibm.spss.textanalytics.AbstractMRSimulator;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;
import com.ibm.spss.textanalytics.catbuilder.graph.LeadTerm;
import com.ibm.spss.textanalytics.catbuilder.graph.TermGraph;
import com.ibm.spss.textanalytics.catbuilder.graph.TextLink;
import com.ibm.spss.textanalytics.catbuilder.graph.TextLinks;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;
import com.ibm.spss.textanalytics.utils.MapUtils;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Iteration 2 of TextLinkBuilder, using MapReduce.
 */

public class TextLinkBuilder_MR_V2 extends AbstractMRSimulator
{
	static final EnumSet<LinkType> genericNodeLinkTypes = EnumSet.of(LinkType.HAS_GEN,LinkType.HAS_GEN_SEM);
	static final EnumSet<LinkType> genericLinkTypes = EnumSet.of(LinkType.HAS_GEN,LinkType.HAS_GEN_SEM);

	static final int MAX_SLOTS = 6;
	static final String SLOT_TERM_TO_TL_LINK_NAME = "HAS_SPE";

	static int maxCacheSize = 500000;

	private LinkBuildContext context;

	private static final String HAS_GEN_FLAG = "-G->";
	private static final String HAS_GEN_SEM_FLAG = "-S->";

	public TextLinkBuilder_MR_V2(LinkBuildContext context)
	{
		this.context = context;
	}

	boolean [] calculateSlotsToUse(List<String> types, String topicType) 
	{
		boolean [] slotsToUse = new boolean[types.size()];

		boolean foundSlot = false;
		for (int i = 0; i < types.size(); i++) {
			String typeName = types.get(i);
			boolean isTopicType = typeName.equals(topicType);
			if (isTopicType && !foundSlot){
				slotsToUse[i] = isTopicType;
			} else {
				slotsToUse[i] = false;
			}
			if (isTopicType){
				foundSlot = true;
			}
		}
		if (foundSlot) {
			return slotsToUse;
		}
		return null;
	}

	/**
	 * A text link is used to calculate up to 6 slot terms.
	 * 
	 * 
	 * map SRC_LINK =>
	 * $generalised_term1+$generalised_term2+$generalised_term3+$generalised_term4+$generalised_term5+$generalised_term6 \tab
	 * $type1+$type2+$type3+$type4+$type5+$type6 \tab
	 * $term1+$term2+$term3+$term4+$term5+$term6 \tab
	 * $LINK_nbOcc \tab 
	 * $path1 \tab $path2 \tab $path3 ... \tab
	 * 
	 */
	public List<String> buildInputRecords() 
	{
		List<String> records = new ArrayList<String>();
		MapUtils.createLRUMap(maxCacheSize);

		LinkReaderLucene linkReader;
		TLAReaderLucene tlaReader;
		TLAInfo tlaInfo;
		String linkDirName = "link";
		try {
			linkReader = new LinkReaderLucene(context.getRepository(), linkDirName);
			linkReader.open();

			tlaReader = new TLAReaderLucene(); 
			tlaReader.setStoragePath(context.getRepository());
			tlaReader.open();

			Set<String> allowedTypeNames = context.getParams().getAllowedTypeNames();
			for (Iterator<TLAInfo> tlaInfoIt = tlaReader.getTlas();  tlaInfoIt.hasNext(); ) {
				tlaInfo = tlaInfoIt.next();
				String typePattern = tlaInfo.getTypePattern();
				String termPattern = tlaInfo.getTermPattern();
				if (typePattern==null || termPattern==null)
					continue;
				if (allowedTypeNames.isEmpty() || allowedTypeNames.contains(typePattern)) {
				} else {
					continue;
				}
				long gNbD = tlaInfo.getGlobalFreq();
				List<String> terms = tlaInfo.getTermsFromTermPattern();
				List<String> types = tlaInfo.getTypesFromTypePattern();
				assert terms.size() == types.size();
				if (terms.size() == 1) {
					// if unigram TLA, make a term pattern that includes it in the right slot
					termPattern += "_+_.";
					typePattern += "_+_<>";
					terms.add(".");
					types.add("<>");
				} 
				boolean [] slotsToUse = calculateSlotsToUse(types,context.getParams().getTopicTypeName());
				if (slotsToUse == null) {
					continue;
				}

				TextLinkLinkerRecord record = new TextLinkLinkerRecord();
				record.typePattern = typePattern;
				record.termPattern = termPattern;
				record.gNbD = gNbD;
				makeInputRecordsForTL(linkReader,slotsToUse,terms,0,types,record,records);
			}
			tlaReader.close();
			linkReader.close();

		} catch (StorageException e) {
			e.printStackTrace();
		}

		return records;
	}

	private class TextLinkLinkerRecord {
		List<String> topTerms = new ArrayList<String>();
		String typePattern;
		String termPattern;
		long gNbD = -1;
		List<String> paths = new ArrayList<String>();
		
		TextLinkLinkerRecord () {}
		
		TextLinkLinkerRecord (TextLinkLinkerRecord r) {
			this.topTerms.addAll(r.topTerms);
			this.typePattern = r.typePattern;
			this.termPattern = r.termPattern;
			this.paths.addAll(r.paths);
			this.gNbD = r.gNbD;
		}
		
		public String toString () {
			StringBuilder sb = new StringBuilder();
			
			sb.append(makeKey(topTerms));
			sb.append("\t");
			sb.append(typePattern);
			sb.append("\t");
			sb.append(termPattern);
			sb.append("\t");
			sb.append(Long.toString(gNbD));
			for (int i = 0; i < paths.size(); i++) {
				sb.append("\t");
				sb.append(paths.get(i));
			}
			return sb.toString();
		}
	}
	
	private void makeInputRecordsForTL(LinkReader linkReader, boolean [] slotsToUse, List<String> terms, int termIndex, List<String> types, TextLinkLinkerRecord currentRecord, List<String> records) throws StorageException {
		if (termIndex >= terms.size()) {
			records.add(currentRecord.toString());
			return;
		}
		
		if (termIndex >= slotsToUse.length) {
			int i = 1;	// debug
		}
		if (slotsToUse[termIndex]) {
			String term = terms.get(termIndex);
			List<List<LinkInfo>> paths = linkReader.getPathsToTop(term,genericLinkTypes);
			if (paths.isEmpty()) {
				LinkInfo link = new LinkInfo(term,LinkType.HAS_GEN,term);
				List<LinkInfo> path = new ArrayList<LinkInfo>(1);
				path.add(link);
				paths.add(path);
			}
			for (List<LinkInfo> path : paths) {
				LinkInfo lastLink = path.get(path.size()-1);
				String topTerm = lastLink.getTargetTerm();
				String pathStringWithoutTop = linkPathToString(path);

				TextLinkLinkerRecord nextRecord = new TextLinkLinkerRecord(currentRecord);
				nextRecord.topTerms.add(topTerm);
				nextRecord.paths.add(pathStringWithoutTop);
				
				makeInputRecordsForTL(linkReader, slotsToUse, terms, termIndex+1, types, nextRecord, records);
			}
		} else {
			TextLinkLinkerRecord nextRecord = new TextLinkLinkerRecord(currentRecord);
			String type = types.get(termIndex);
			String typeName = type;
			if (type.equals("<>")) {
				typeName = "";
			}
			nextRecord.topTerms.add("<" + typeName + ">");
			nextRecord.paths.add("");
			makeInputRecordsForTL(linkReader, slotsToUse, terms, termIndex+1, types, nextRecord, records);
		}
	}

	private static final int flagLength = HAS_GEN_FLAG.length();
	private static String linkPathToString(List<LinkInfo> path) {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		int i = 0;
		for (LinkInfo link : path) {
			// Reduce the link string value from t1-L->t2-L->t3 to t1-L->t2-L->
			// The full path will be contructed from printing the repeated segments.
			// Full and terminated paths are needed because we cannot distinguish the 
			// last term in the TL from an intermediate node -- only the final trg term is
			// marked up with information about its type
			if (i>0) sb.append(",");
			sb.append(link.getSourceTerm());	// term/type
			LinkType linkType = link.getLinkType();
			String linkTypeFlag = HAS_GEN_FLAG;
			if (linkType == LinkType.HAS_GEN_SEM) {
				linkTypeFlag = HAS_GEN_SEM_FLAG;
			} 
			sb.append(linkTypeFlag);
			i++;
		}
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Nearest generalised terms are known from the link index, 
	 * provided the terms are marked with their types.
	 * 
	 * Reducer computes:
	 *
	 * 1) convert set of records R1 ... Rn to a term graph
	 * This involves adding nodes and arcs from path fields.
	 * A TLspecific record creates 1 node
	 * 
	 * 2) apply TextLinkBuilder algorithm
	 * 
	 * This generates both HAS_SPE TL-TL links
	 * 
	 *    [R1,R2, ..., Rn] ==> map
	 *    
	 * +------ key =====> value
	 * | 
	 * | key: Link$i.term_to_use \t Link$i.type \t form \t {[X \t Link$i.type],[Y \t Link$i.type],...}
	 * |
	 * | value: TLs with this LHS term
	 * |
	 * | \(
	 * |   \(for each TL$j_i with this term <- R1$i, R2$i, ... Rn$i \)
	 * |   \(
	 * |   \( if TL$j_i has $i specified   \)
	 * |   \(    create a record with TL$j_i target                \)
	 * |   \( else use the form of TL$j_i  \)
	 * |   \)
	 * |
	 * | $term1$j_i+$term2$j_i+$term3$j_i+$term4$j_i+$term5$j_i \t split+by+plus+with+tlId$j_i
	 * | $path1$j_i \t $path2$j_i \t $path3$j_i \t $path4$j_i...
	 * | \tab 
	 * | $type1$j_i+$type2$j_i+$type3$j_i+$type4$j_i+$type5$j_i \tab 
	 * | $LINK_nbOcc$j_i \n 
	 * |
	 * +------ key =====>
	 */
	public List<String> reduce(List<String> records) 
	{

		TermGraph graph = new TermGraph();
		String [] topTerms = null;
		String [] types = null;
		List<LeadTerm> topTermLeads = new ArrayList<LeadTerm>(); // aligned with slots
		List<String> outputRecords = new ArrayList<String>();
		int [] slots = null;
		
		/* Read the set of records (key + LHS TLs) and 
		 * add the content to the term graph.
		 * If an entry is a type flag <Action> then the term slot should be disregarded.
		 * Set the topTermLeads to be null.
		 */
		for (int r = 0; r < records.size(); r++) {
			String record = records.get(r);
			String fields [] = record.split("\t",10);		// The number of fields depends on the number of top terms.
			String keyField = fields[0];
			String typePatternField = fields[1];
			String termPatternField = fields[2];
			long gNbOcc = Long.parseLong(fields[3]);
			String [] terms = parseKey(termPatternField,MAX_SLOTS);
			if (r == 0) {
				topTerms = parseKey(keyField,MAX_SLOTS);
				types = parseKey(typePatternField,MAX_SLOTS);
				assert topTerms.length == types.length;
				for (int k = 0; k < topTerms.length; k++) {
					if (isTypeFlag(topTerms[k])) {
						topTermLeads.add(null);
					} else {
						topTermLeads.add(graph.getOrCreate(topTerms[k],types[k]));
					}
				}
				slots = leadList2slotList(topTermLeads);
			}
			assert topTerms.length == types.length;
			assert terms.length == types.length;
			assert fields.length == 4 + topTerms.length;
			for (int i = 0; i < topTermLeads.size(); i++) {
				LeadTerm topTerm = topTermLeads.get(i);
				if (topTerm != null) {
					String pathString = fields[4 + i];
					String path [] = parseLinkPath(pathString);
					addLinkPathToGraph(graph,topTerm,path);
				}
			}
			TextLink tl = graph.createTL(Arrays.asList(terms),Arrays.asList(types));
			tl.setgNbOcc(gNbOcc);
		}
		
		/* Carry out the equivalence class matching on the sub terms */
		createSlotEquivalents(graph,slots);

		/* Build LHS pointers to generic term nodes, and RHS pointers to immediate specific TLs.
		 * Creates records that make term \t type \t HAS_SPE \t tl (one per TL)
		 */
		outputRecords.addAll(link(graph,topTermLeads));

		// Link the slot terms to the TLs
		Iterator<TextLink> tlIter = graph.getTextLinks().iterator();
		while (tlIter.hasNext()) {
			TextLink tl = tlIter.next();
			if (!tl.isLead()) {
				continue;
			}
			String termPattern = tl.getForm();
			String typePattern = tl.getType().getForm();
			List<String> terms = StringUtil.splitWithEscape(termPattern,'+');
			for (int slot : slots) {
				String slotTerm = terms.get(slot);
				String slotType = types[slot];
				if (slotTerm.equals(termPattern)) {
					// a 1 gram TL
				} else {
					String slotTerm2TLRecord = makeOutputRecord(slotTerm,slotType,SLOT_TERM_TO_TL_LINK_NAME,termPattern,typePattern);;
					outputRecords.add(slotTerm2TLRecord);
				}
			}
		}
		
		return outputRecords;
	}

	private boolean isTypeFlag (String type) {
		return type.startsWith("<") && type.endsWith(">");
	}
	

	public void createSlotEquivalents(TermGraph graph, int [] slots) {
		
		graph.getTextLinks().buildSlotIndex(slots);
		Set<TextLink> seen = new HashSet<TextLink>();
		Iterator<TextLink> tlIter = graph.getTextLinks().iterator();
		while (tlIter.hasNext()) {
			TextLink tl = tlIter.next();
			if (!seen.add(tl)) {
				continue;
			}
			Set<TextLink> equivalents = graph.getTextLinks().getSlotEquivalents(tl,slots);
			List<TextLink> equivalents_sorted_by_nbOcc = new ArrayList<TextLink>(equivalents);
			Collections.sort(equivalents_sorted_by_nbOcc, new Comparator<TextLink>() {
				// order descending by no. occ of TextLinks
				public int compare(TextLink object1, TextLink object2) {
					return (int) (object2.getgNbOcc() - object1.getgNbOcc());
				}
			});
			TextLink lead = equivalents_sorted_by_nbOcc.get(0);
			seen.add(lead);
			for (int k = 1; k < equivalents_sorted_by_nbOcc.size(); k++) {
				TextLink follow = equivalents_sorted_by_nbOcc.get(k);
				seen.add(follow);
				lead.addFollowTextLink(follow);
			}
		}
	}
	
	private int [] leadList2slotList (List<LeadTerm> topTermLeads) {
		int nonNullSlots = 0;
		for (int i = 0; i < topTermLeads.size(); i++) {
			LeadTerm lead = topTermLeads.get(i);
			if (lead != null) {
				nonNullSlots ++;
			}
		}
		int [] slotsArray = new int[nonNullSlots];
		int j = 0;
		for (int i = 0; i < topTermLeads.size(); i++) {
			LeadTerm lead = topTermLeads.get(i);
			if (lead != null) {
				slotsArray[j++] = i;
			}
		}
		return slotsArray;
	}
	
	private String [] parsePath (String pathString) {
		if (pathString == null) return null;
		String pathWithoutSquareBrackets = pathString.substring(1,pathString.length()-1);
		if (pathWithoutSquareBrackets.isEmpty())
			return new String [0];
		else return pathWithoutSquareBrackets.split(",\\s*");
	}

	private String [] parseLinkPath (String pathString) {
		if (pathString == null) return null;
		String pathWithoutSquareBrackets = pathString.substring(1,pathString.length()-1);
		if (pathWithoutSquareBrackets.isEmpty())
			return new String [0];
		else return pathWithoutSquareBrackets.split(",\\s*");
	}
	
	// [human memory,knife,weapon]
	private void addPathToGraph(TermGraph graph, LeadTerm top, String [] path) {
		if (path != null) {
			LeadTerm parentTerm = top;
			for (int k = path.length-1; k >= 0; k--) {
				String pathTermString = path[k];
				if (!pathTermString.isEmpty()) {
					LeadTerm pathTerm = graph.getOrCreate(pathTermString);
					pathTerm.setType(top.getType());		// All nodes on the path should be of the same type
															// so that they can be taken into account
															// when doing TL-TL compatibility matching
					graph.addSpecific(parentTerm,pathTerm);
					parentTerm = pathTerm;
				}
			}
		}
	}

	// [human memory-G->,knife-S->,weapon-G->]
	private void addLinkPathToGraph(TermGraph graph, LeadTerm top, String [] path) {
		if (path != null) {
			LeadTerm parentTerm = top;
			for (int k = path.length-1; k >= 0; k--) {
				String pathTermString = path[k];
				if (!pathTermString.isEmpty()) {
					int startOfFlag = pathTermString.length() - flagLength;
					if (startOfFlag < 1) 
						continue;
					String flag = pathTermString.substring(startOfFlag);
					String term = pathTermString.substring(0,startOfFlag);
					assert flag.equals(HAS_GEN_FLAG) || flag.equals(HAS_GEN_SEM_FLAG);
					LinkType linkType = LinkType.HAS_SPE;
					if (flag.equals(HAS_GEN_SEM_FLAG)) {
						linkType = LinkType.HAS_SPE_SEM;
					} 
					LeadTerm pathTerm = graph.getOrCreate(term);
					pathTerm.setType(top.getType());		// All nodes on the path should be of the same type
																	// so that they can be taken into account
																	// when doing TL-TL compatibility matching
					graph.addSpecific(parentTerm,linkType,pathTerm);
					parentTerm = pathTerm;
				}
			}
		}
	}

	
	static class AscendingTLDistanceComparator implements Comparator<TextLink>
	{
		/*
		 * Order from closest to most distant from the top (generic) nodes
		 */
		List<LeadTerm> tops;

		AscendingTLDistanceComparator (List<LeadTerm> tops) {
			this.tops = tops;
		}
		@Override
		public int compare(TextLink o1, TextLink o2)
		{
			return (o1.getDistanceFromTop(tops) - o2.getDistanceFromTop(tops));
		}

	}

	Boolean [] tops2Flags (List<LeadTerm> tops) {
		Boolean [] flags = new Boolean [tops.size()];
		for (int i = 0; i <tops.size(); i++) {
			LeadTerm top = tops.get(i);
			flags[i] = top != null;
		}
		return flags;
	}

	/*
	 * Link elements of the TL forest.
	 * Find children of the generic arcs and add SPE links if they are in fact the immediate children.
	 */
	private List<String> link(TermGraph graph, List<LeadTerm> tops)
	{
		List<String> outputRecords = new ArrayList<String>();

		TextLinks textLinks = graph.getTextLinks();
		AscendingTLDistanceComparator comp = new AscendingTLDistanceComparator(tops);
		List<TextLink> tlsSortedByDistance = textLinks.getLeadTextLinksAsList();
		Collections.sort(tlsSortedByDistance,comp);
		Boolean [] flags = tops2Flags(tops);

		/* if a and b are both children of top, then use cover links */
		for (int i = 0; i < tlsSortedByDistance.size(); i++) {
			TextLink parentLink = tlsSortedByDistance.get(i);
			
			/* link up immediate children */
			Set<TextLink> immediateChildren = new HashSet<TextLink>();
			/* look at more distant links, and use cover links where appropriate */
			for (int j= i+1; j < tlsSortedByDistance.size(); j++) {
				TextLink candidateChildLink = tlsSortedByDistance.get(j);
				EnumSet<LinkType> seenTypes = EnumSet.noneOf(LinkType.class);
				if (candidateChildLink.hasGeneric(parentLink, flags, genericNodeLinkTypes,seenTypes)) {
					boolean isImmediateChild = true;
					for (TextLink immediateChild : immediateChildren) {
						EnumSet<LinkType> seenTypes2 = EnumSet.noneOf(LinkType.class);
						if (candidateChildLink.hasGeneric(immediateChild, flags, genericNodeLinkTypes,seenTypes2)) {
							isImmediateChild = false;
							break;
						}
					}
					if (isImmediateChild) {
						assert (candidateChildLink.getLinksSeen() == null || candidateChildLink.getLinksSeen().isEmpty());
						candidateChildLink.setLinksSeen(seenTypes);
						immediateChildren.add(candidateChildLink);
					}
				}
			}
			if (!immediateChildren.isEmpty()) {
				for (TextLink immediateChild : immediateChildren) {
					EnumSet<LinkType> linkTypesSeen = immediateChild.getLinksSeen();
					String linkType = LinkType.HAS_SPE.toString();
					if (linkTypesSeen.contains(LinkType.HAS_SPE)) {
						if (linkTypesSeen.contains(LinkType.HAS_SPE_SEM)) {
							linkType = LinkType.HAS_SPE_AND_SEM.toString();
						}
					} else {
						linkType = LinkType.HAS_SPE_SEM.toString();
					}
					String hasSpeRecord = makeOutputRecord(parentLink,linkType,immediateChild);
					outputRecords.add(hasSpeRecord);
				}
			}
		}
		
		/* link up equivalent textlinks */
		Iterator<TextLink> tlIter = textLinks.iterator();
		while (tlIter.hasNext()) {
			TextLink tl = tlIter.next();
			for (TextLink equiv : tl.getFollowTextLinks()) {
				String hasEquRecord = makeOutputRecord(tl,"HAS_EQU",equiv);
				outputRecords.add(hasEquRecord);
			}
		}
		
		return outputRecords;
	}
	
	private String makeOutputRecord(TextLink parent, String linkType, TextLink immediateChild) {
		return makeOutputRecord(parent.getForm(), parent.getType().getForm(),linkType,immediateChild.getForm(),immediateChild.getType().getForm());
	}
	
	
	private String makeOutputRecord(String srcTerm, String srcType, String linkType, String trgTerm, String trgType) {
		StringBuilder sb = new StringBuilder();
		sb.append(srcTerm);
		sb.append("\t");
		sb.append(srcType);
		sb.append("\t");
		sb.append(linkType);
		sb.append("\t");
		sb.append(trgTerm);
		sb.append("\t");
		sb.append(trgType);
		sb.append("\t");
		return sb.toString();
	}

	/**
	 * We can write all link records in 1 block for the TL-TL linkbuilder, since LH terms should be unique.
	 */
	public void writeOutputRecords (List<String> outputRecords) throws StorageException {
		String linkDirName = "tl_tl_link";
		LinkWriter linkWriter = new LinkWriterLucene(context.getRepository(), linkDirName);
		linkWriter.open();
		for (String record : outputRecords) {
			writeOutputRecord(linkWriter,record);
		}
		linkWriter.close();
	}
	
	public void writeOutputRecords (LinkWriter linkWriter, List<String> outputRecords) throws StorageException {
		for (String record : outputRecords) {
			writeOutputRecord(linkWriter,record);
		}
	}
	
	void writeOutputRecord (LinkWriter writer, String outputRecord) throws StorageException {
		String [] fields = outputRecord.split("\t");
		String srcTL = fields[0];
		String srcTypePattern = fields[1];
		String linkTypeStr = fields[2];
		LinkType linkType = LinkType.valueOf(linkTypeStr);
		String trgTL = fields[3];
		String trgTypePattern = fields[4];
		writer.write(srcTL, srcTypePattern, linkType, trgTL, trgTypePattern);
	}
	
	private void printTL(String prefix, TextLink tl) {
		System.out.print(prefix + tl + " ");
		Set<TextLink> equivalents = tl.getFollowTextLinks();
		if (equivalents != null) {
			System.out.print(equivalents);
		}
		System.out.println();
	}
	
	private List<String>makeTestRecords_Action_Location() {
		List<String> testRecords = new ArrayList<String>();
		testRecords.add("attack_+_pakistan\tAction_+_Location\tattack_+_pakistan\t1\t[]\t[]");
		testRecords.add("attack_+_pakistan\tAction_+_Location\tattack_+_peshawar\t1\t[]\t[peshawar, tribal area]");
		testRecords.add("attack_+_pakistan\tAction_+_Location\tbomb attack_+_peshawar\t1\t[bomb attack]\t[peshawar, tribal area]");
		testRecords.add("attack_+_pakistan\tAction_+_Location\tbomb attack_+_pakistan\t1\t[bomb attack]\t[]");
		testRecords.add("attack_+_pakistan\tAction_+_Location\tbomb attack_+_tribal area\t1\t[bomb attack]\t[tribal area]");
		testRecords.add("attack_+_pakistan\tAction_+_Location\troad ambush_+_peshawar\t1\t[road ambush, ambush]\t[peshawar,tribal area]");
		testRecords.add("attack_+_pakistan\tAction_+_Location\tambush_+_rawalpindi\t1\t[ambush]\t[rawalpindi]");
		testRecords.add("attack_+_pakistan\tAction_+_Location\tknife attack_+_pakistan\t1\t[knife attack]\t[]");
		return testRecords;
	}

	private List<String> makeTestRecords_Action() {
		List<String> testRecords = new ArrayList<String>();
		testRecords.add("attack_+_\tAction_+_Location\tattack_+_pakistan\t1\t[]\t[]");
		testRecords.add("attack_+_\tAction_+_Location\tattack_+_peshawar\t2\t[]\t[peshawar, tribal area]");
		testRecords.add("attack_+_\tAction_+_Location\tbomb attack_+_peshawar\t3\t[bomb attack]\t[peshawar, tribal area]");
		testRecords.add("attack_+_\tAction_+_Location\tbomb attack_+_pakistan\t1\t[bomb attack]\t[]");
		testRecords.add("attack_+_\tAction_+_Location\tbomb attack_+_tribal area\t6\t[bomb attack]\t[tribal area]");
		testRecords.add("attack_+_\tAction_+_Location\troad ambush_+_peshawar\t1\t[road ambush, ambush]\t[peshawar,tribal area]");
		testRecords.add("attack_+_\tAction_+_Location\tambush_+_rawalpindi\t1\t[ambush]\t[rawalpindi]");
		testRecords.add("attack_+_\tAction_+_Location\tknife attack_+_pakistan\t1\t[knife attack]\t[]");
		return testRecords;
	}

	private List<String> makeTestRecords_Location() {
		List<String> testRecords = new ArrayList<String>();
		testRecords.add("_+_pakistan\tAction_+_Location\tattack_+_pakistan\t1\t[]\t[]");
		testRecords.add("_+_pakistan\tAction_+_Location\tattack_+_peshawar\t1\t[]\t[peshawar, tribal area]");
		testRecords.add("_+_pakistan\tAction_+_Location\tbomb attack_+_peshawar\t1\t[bomb attack]\t[peshawar, tribal area]");
		testRecords.add("_+_pakistan\tAction_+_Location\tbomb attack_+_pakistan\t1\t[bomb attack]\t[]");
		testRecords.add("_+_pakistan\tAction_+_Location\tbomb attack_+_tribal area\t1\t[bomb attack]\t[tribal area]");
		testRecords.add("_+_pakistan\tAction_+_Location\troad ambush_+_peshawar\t1\t[road ambush, ambush]\t[peshawar,tribal area]");
		testRecords.add("_+_pakistan\tAction_+_Location\tambush_+_rawalpindi\t1\t[ambush]\t[rawalpindi]");
		testRecords.add("_+_pakistan\tAction_+_Location\tknife attack_+_pakistan\t1\t[knife attack]\t[]");
		return testRecords;
	}
	
	
	void test() {
		List<String> inputRecordsForMR = makeTestRecords_Action_Location();
		shuffleAndReduce(inputRecordsForMR);
	}

	public static void main(String[] args) throws StorageException
	{
		String STORAGE_DIR = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/foodForStudents_EnglishOpinion";

		LinkBuildContext context = new LinkBuildContext(STORAGE_DIR,Language.en);
		context.getParams().addAllowedTypeName("Unknown_+_Negative");
		context.getParams().addAllowedTypeName("Unknown_+_Positive");
		TextLinkBuilder_MR_V2 tlbuilder = new TextLinkBuilder_MR_V2(context);
		List<String> inputRecordsForMR = tlbuilder.buildInputRecords();
		List<String> outputRecordsFromReduce = tlbuilder.shuffleAndReduce(inputRecordsForMR);
		for (String s : outputRecordsFromReduce) {
		}
		
		// Test writing
		String linkDirName = "tl_tl_tmp";
		LinkWriter linkWriter = new LinkWriterLucene(context.getRepository(), linkDirName);
		linkWriter.open();
		for (String record : outputRecordsFromReduce) {
			tlbuilder.writeOutputRecord(linkWriter,record);
		}
		linkWriter.close();

	}

}
