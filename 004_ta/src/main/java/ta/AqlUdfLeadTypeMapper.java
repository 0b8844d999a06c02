/*
 * Gives the type of a concept's lead for AQL. The first call fills StaticLeadTypeManagerForAQL
 * with a lead-to-type table read from the tuple list. Each call then looks up the cleansed concept
 * there and keeps the AQL type when nothing matches.
 */
package ta;

import com.ibm.avatar.algebra.datamodel.AbstractTupleSchema;
import com.ibm.avatar.algebra.datamodel.TLIter;
import com.ibm.avatar.algebra.datamodel.Text;
import com.ibm.avatar.algebra.datamodel.Tuple;
import com.ibm.avatar.algebra.datamodel.TupleList;
import com.ibm.spss.textanalytics.StaticLeadTypeManagerForAQL;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AqlUdfLeadTypeMapper {
	private static final Logger log = LogManager.getLogger(AqlUdfLeadTypeMapper.class.getName());

	private static final Pattern patternStripBlanks = Pattern.compile("[\\p{Cntrl}\\p{Space}]+");

	private static final Object leadTypelock = new Object();

	/** the type of the lead in the lead-to-type table, else the type found by the AQL */
	public static String getType(TupleList tups, String concept, String type) {
		// The check and the init run under one lock, so concurrent callers cannot both build the
		// table.
		synchronized (leadTypelock) {
			if (StaticLeadTypeManagerForAQL.getMapLead2Type(tups.size()) == null) {
				init(tups);
			}
		}

		if ((concept == null) || concept.isEmpty() || concept.equals("Null"))
			return type;
		// Runs of control and blank characters become one blank and letters go to lower case, e.g.
		// "New\tYork " becomes "new york "; there is no trim.
		String cleansedConcept = patternStripBlanks.matcher(concept).replaceAll(" ").toLowerCase();

		String leadType = StaticLeadTypeManagerForAQL.getMapLead2Type(tups.size()).get(cleansedConcept);
		if (leadType == null)
			return type;
		return leadType;
	}

	private static void init(TupleList tups) {
		log.info("AqlUdfLeadTypeMapper init started...");
		Map<String, String> mapLead2Type = new HashMap<String, String>();
		AbstractTupleSchema schema = tups.getSchema();
		TLIter itr = tups.iterator();
		while (itr.hasNext()) {
			Tuple tup = itr.next();
			// Column 0 is the lead and column 1 its type. Leads are stored as read, so only those
			// already lower-cased and single-spaced can match a cleansed concept. A repeated lead
			// keeps its last type.
			Text lead = (Text) schema.getCol(tup, 0);
			Text type = (Text) schema.getCol(tup, 1);
			mapLead2Type.put(lead.getText(), type.getText());
		}
		StaticLeadTypeManagerForAQL.init(mapLead2Type);
		log.info("AqlUdfLeadTypeMapper init completed");
	}
}
