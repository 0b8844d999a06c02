/*
 * Turns a ScoreResult into rows of strings and describes the matching columns. The constructor
 * builds every row at once in init, and getModelerScoreRecords iterates them. The static
 * getDataModel picks its columns with the same three-way test on the scoring parameter
 * (interactive, scoring as fields, otherwise the default), so its column list and init's rows must
 * change together. Interactive and default modes yield one row per score record, while fields mode
 * yields a single row with one value per selected category.
 */
package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModelerScoreResult {
	private final static Logger log = LogManager.getLogger(ModelerScoreResult.class.getName());

	public ModelerScoreResult(SPSSScoringParameter scoringParameter, ScoreResult scoreResult) {
		this.scoringParameter = scoringParameter;
		this.scoreResult = scoreResult;
		init();
	}

	private void init()
	{
		// Interactive rows hold six values in the order of the interactive columns: "T" or "F" for
		// category or not, the target, the id, the occurrence count, and the comma-joined concept
		// and TL matches, which stay empty when their lists are null.
		if(scoringParameter.isInteractiveScoring())
		{
			Iterator<ScoreRecord> scoreRecordIt = scoreResult.getScoreRecords();
			nbMatchedTargets=0;
			while (scoreRecordIt.hasNext()) {
				ScoreRecord scoreRecord = scoreRecordIt.next();
				ModelerScoreRecord record = new ModelerScoreRecord();
				lRecords.add(record);
				record.addField(scoreRecord.isCategory()? "T":"F");
				record.addField(scoreRecord.getTarget());
				record.addField(scoreRecord.getId());
				record.addField(Integer.toString(scoreRecord.getNbOcc()));
				String concepts="";
				List<String> conceptMatches = scoreRecord.getConceptMatches();
				if(conceptMatches != null) {
					concepts = StringUtil.joinWithEscape(conceptMatches, ',');;
				}
				record.addField(concepts);
				String tlas="";
				List<String> tlaMatches = scoreRecord.getTlaMatches();
				if(tlaMatches != null) {
					tlas = StringUtil.joinWithEscape(tlaMatches, ',');;
				}
				record.addField(tlas);
				++nbMatchedTargets;
			}
		}
		else if(scoringParameter.isScoringAsFields())
		{
			ModelerScoreRecord record = new ModelerScoreRecord();
			lRecords.add(record);
			HashMap<String, String> resultsAsFields = new HashMap<String, String>();
			// Every selected category starts at the false value, or at "0" when a concept model
			// counts occurrences; matched targets then overwrite their entry.
			String defaultValue = scoringParameter.getFalseValue();
			if (scoringParameter.isConceptModel() && scoringParameter.isFieldAsCounts()) {
				defaultValue = "0";
			}
			Set<String> categories = scoringParameter.getSelectedCategoriesCodes().keySet();
			for (Iterator<String> it = categories.iterator(); it.hasNext(); ) {
				resultsAsFields.put(it.next(), defaultValue);
			}
			Iterator<ScoreRecord> scoreRecordIt = scoreResult.getScoreRecords();
			nbMatchedTargets=0;
			while (scoreRecordIt.hasNext()) {
				ScoreRecord scoreRecord = scoreRecordIt.next();
				String target = scoreRecord.getTarget();
				String entry = scoringParameter.getTrueValue();
				if (scoringParameter.isConceptModel() && scoringParameter.isFieldAsCounts()) {
						entry = Integer.toString(scoreRecord.getNbOcc());
				}
				// In counts mode the entry is the record's occurrence count, such as "3", instead
				// of the true value.
				resultsAsFields.put(target, entry);
				++nbMatchedTargets;
			}
        	// Values go out in sorted key order, the same order getDataModel uses for columns.
        	// Example: selected codes {B, A, C}, true value "T", false value "F", one match on A
        	// gives the map A=T, B=F, C=F and the row T, F, F.
        	Set<String> fields = resultsAsFields.keySet();
        	String[] cats = fields.toArray(new String[fields.size()]);
        	Arrays.sort(cats);
        	for (String cat : cats){
        		String key=cat;
        		String value=resultsAsFields.get(key) ;
				record.addField(value);
        	}
		}
		else
		{
			Iterator<ScoreRecord> scoreRecordIt = scoreResult.getScoreRecords();
			nbMatchedTargets=0;
			while (scoreRecordIt.hasNext()) {
				ScoreRecord scoreRecord = scoreRecordIt.next();
				ModelerScoreRecord record = new ModelerScoreRecord();
				lRecords.add(record);
				// Default rows carry the target's output name, and for concept models also its
				// type name and count, matching the Concept, Type and Count columns.
				record.addField(scoringParameter.getOutputCategoryName(scoreRecord.getTarget()));
				if(scoringParameter.isConceptModel())
				{
					record.addField(scoreRecord.getTypeName());
					record.addField(Integer.toString(scoreRecord.getNbOcc()));
				}
				++nbMatchedTargets;
			}
		}
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
	 * both return false here.
	 */
	private static boolean isInteger(String s) {
	    try {
	        Integer.parseInt(s);
	    } catch(NumberFormatException e) { 
	        return false; 
	    }
	    return true;
	}
	
	/**
	 * Depends only on the scoring parameter, not on any ScoreResult, and uses the same branch
	 * order as init.
	 */
	public static ArrayList<ModelerScoreField> getDataModel(SPSSScoringParameter scoringParameter)
	{
		ArrayList<ModelerScoreField> dataModel = new ArrayList<ModelerScoreField>();
		
		if(scoringParameter.isInteractiveScoring())
		{
			ModelerScoreField field = new ModelerScoreField("Category", ModelerScoreField.Storage.STRING, "");
			dataModel.add(field);
			field = new ModelerScoreField("Target", ModelerScoreField.Storage.STRING, "");
			dataModel.add(field);
			field = new ModelerScoreField("Id", ModelerScoreField.Storage.STRING, "");
			dataModel.add(field);
			field = new ModelerScoreField("NbOcc", ModelerScoreField.Storage.STRING, "");
			dataModel.add(field);
			field = new ModelerScoreField("Concepts", ModelerScoreField.Storage.STRING, "");
			dataModel.add(field);
			field = new ModelerScoreField("TLs", ModelerScoreField.Storage.STRING, "");
			dataModel.add(field);
		}
		else if(scoringParameter.isScoringAsFields())
		{
			ModelerScoreField.Storage storage = ModelerScoreField.Storage.STRING;
			String type = ModelerScoreField.Type_FLAG;
			// Counts mode gives INT columns with an empty type, so no true or false values are
			// attached; otherwise a pair such as "1" and "0" that both parse as integers switches
			// storage to INT while the type stays FLAG.
			if (scoringParameter.isConceptModel() && scoringParameter.isFieldAsCounts()) {
				storage = ModelerScoreField.Storage.INT;
				type="";
			} else if (isInteger(scoringParameter.getTrueValue()) && isInteger(scoringParameter.getFalseValue())) {
				storage=ModelerScoreField.Storage.INT;
			}
			Set<String> categories = scoringParameter.getSelectedCategoriesCodes().keySet();
        	String[] cats = categories.toArray(new String[categories.size()]);
        	Arrays.sort(cats);
        	// Columns follow sorted category codes, while each column's displayed name comes from
        	// getOutputCategoryName.
        	for (String cat : cats){
        		String name = scoringParameter.getOutputCategoryName(cat);
    			ModelerScoreField field = new ModelerScoreField(name, storage, type);
    			if(type.equalsIgnoreCase(ModelerScoreField.Type_FLAG))
    			{
    				field.setFalseValue(scoringParameter.getFalseValue());
    				field.setTrueValue(scoringParameter.getTrueValue());
    			}
    			dataModel.add(field);
        	}
		} 
		else
		{
			if(scoringParameter.isConceptModel()) {
				ModelerScoreField field = new ModelerScoreField("Concept", ModelerScoreField.Storage.STRING, "");
				dataModel.add(field);
				field = new ModelerScoreField("Type", ModelerScoreField.Storage.STRING, "");
				dataModel.add(field);
				field = new ModelerScoreField("Count", ModelerScoreField.Storage.INT, "");
				dataModel.add(field);
			} else {
				ModelerScoreField field = new ModelerScoreField("Category", ModelerScoreField.Storage.STRING, "");
				dataModel.add(field);
			}
		}
		
		return dataModel;
	}
	
	public Iterator<ModelerScoreRecord> getModelerScoreRecords()
	{
		return new ModelerScoreRecordIterator();
	}

	/**
	 * Walks the rows built in init in the order they were added, using the list's own iterator.
	 */
	public class ModelerScoreRecordIterator implements Iterator<ModelerScoreRecord> {

		ModelerScoreRecordIterator()
		{
			it = lRecords.iterator();
		}
		
		public boolean hasNext() {
			return it.hasNext();
		}
		
		public ModelerScoreRecord next() {
			return it.next();
		}

		public void remove() {	
		}
		
		private Iterator<ModelerScoreRecord> it;
	}

	/**
	 * Counts the score records read in init, so in fields mode it can differ from the single row
	 * produced.
	 */
	public int getNbMatchedTargets()
	{
		return nbMatchedTargets;
	}
	
	private SPSSScoringParameter scoringParameter;
	private ScoreResult scoreResult;
	/**
	 * Filled only by init, which runs in the constructor.
	 */
	private Vector<ModelerScoreRecord> lRecords = new Vector<ModelerScoreRecord>();
	private int nbMatchedTargets=0;
}
