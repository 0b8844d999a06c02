/*
 * Maps a "follow" text to its "lead" text using a table built from a two-column tuple list. Both
 * lookup methods first build the static follow/lead and synonym-rule managers under a shared lock
 * when the follow/lead map for the list's size is missing. They then collapse control and
 * whitespace runs into single spaces, lowercase the input and look it up. Unmatched input comes
 * back in its cleansed or normalized form.
 */
package ta;

import com.ibm.avatar.algebra.datamodel.AbstractTupleSchema;
import com.ibm.avatar.algebra.datamodel.TLIter;
import com.ibm.avatar.algebra.datamodel.Text;
import com.ibm.avatar.algebra.datamodel.Tuple;
import com.ibm.avatar.algebra.datamodel.TupleList;
import com.ibm.spss.textanalytics.StaticFollowLeadManagerForAQL;
import com.ibm.spss.textanalytics.synorules.StaticSynoRuleManagerForAQL;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AqlUdfFollowLeadMapper {
	private static final Logger log = LogManager.getLogger(AqlUdfFollowLeadMapper.class.getName());

	private static final Pattern patternStripBlanks = Pattern.compile("[\\p{Cntrl}\\p{Space}]+");
	/**
	 * Matches "Null" as a whole word at the start, middle or end, e.g. "Null red car" becomes "red
	 * car" after the replace and trim.
	 */
	private static final Pattern patternStripNull = Pattern.compile("^Null | Null | Null$");

	private static final Object typeConceptv2lock = new Object();

	public static String getLead(TupleList tups, String follow) {
		// The check and the init share one lock so concurrent first calls build the maps once.
		synchronized (typeConceptv2lock) {
			if (StaticFollowLeadManagerForAQL.getMapFollow2Lead(tups.size()) == null) {
				init(tups);
			}
		}

		if ((follow == null) || follow.isEmpty())
			return "Null";
		if (follow.equals("Null"))
			return follow;
		// Example: "Red\t\nCar" becomes "red car".
		String cleansedFollow = patternStripBlanks.matcher(follow).replaceAll(" ").toLowerCase();

		String lead = (String) StaticFollowLeadManagerForAQL.getMapFollow2Lead(tups.size()).get(cleansedFollow);
		if (lead == null) {
			String normalized = StringUtil.normalizeFormForSystemT(cleansedFollow);

			// Normalization changed nothing, so a second lookup would repeat the first one.
			if (cleansedFollow.equals(normalized))
				return cleansedFollow;
			lead = (String) StaticFollowLeadManagerForAQL.getMapFollow2Lead(tups.size()).get(normalized);
			if (lead == null) {
				return normalized;
			}
		}
		return lead;
	}

	public String getLeadBySyno(TupleList tups, String follow) {
		synchronized (typeConceptv2lock) {
			if (StaticFollowLeadManagerForAQL.getMapFollow2Lead(tups.size()) == null) {
				init(tups);
			}
		}
		if ((follow == null) || follow.isEmpty()) {
			return "Null";
		}
		String wihoutNull = patternStripNull.matcher(follow).replaceAll(" ").trim();
		String cleansedFollow = patternStripBlanks.matcher(wihoutNull).replaceAll(" ").toLowerCase();
		String lead = StaticSynoRuleManagerForAQL.getLead(tups.size(), cleansedFollow);
		if (lead == null) {
			return cleansedFollow;
		}
		return lead;
	}

	private static void init(TupleList tups) {
		log.info("AqlUdfFollowLeadMapper init started...");
		Map<String, String> mapFollow2Lead = new HashMap<String, String>();
		AbstractTupleSchema schema = tups.getSchema();
		TLIter itr = tups.iterator();
		while (itr.hasNext()) {
			Tuple tup = itr.next();
			// Column 0 holds the follow key and column 1 the lead; a repeated follow keeps the
			// last lead read.
			Text follow = (Text) schema.getCol(tup, 0);
			Text lead = (Text) schema.getCol(tup, 1);
			mapFollow2Lead.put(follow.getText(), lead.getText());
		}
		// Both managers are initialized from the same map.
		StaticFollowLeadManagerForAQL.init(mapFollow2Lead);
		StaticSynoRuleManagerForAQL.init(mapFollow2Lead);
		log.info("AqlUdfFollowLeadMapper init completed");
	}
}
