/*
 * Turns the TLA pattern definitions held in an SPSSMLRawBean into AQL module files under
 * outputDir/textAnalytics/src/tla_<lang>. getPatternsFromSPSSML walks the bean's def groups and
 * builds TlaPattern objects, cleaning each value and initialising its groups. generateAql then
 * writes one base file of shared merge views, then one pattern file and one union file per
 * non-empty pattern set, then a file joining all sets, and finally deletes files left over from
 * earlier runs with higher set ids. Code branches on `this instanceof TlaTypeReassignManager` to
 * change view names, file contents and which files are written.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import com.qualara.rosetta.spssml.SPSSMLDefBean;
import com.qualara.rosetta.spssml.SPSSMLDefGroupBean;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;
import com.qualara.rosetta.spssml.SPSSMLValBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instance fields hold no state between calls, so a manager can be reused for several languages or
 * beans; the subclass check decides whether type-reassignment naming is used.
 */
public class TlaPatternManager {
	private static final Logger log = org.apache.logging.log4j.LogManager.getLogger(TlaPatternManager.class.getName());

	/**
	 * These role names are matched case-insensitively against def-group roles, and they are
	 * non-final protected instance fields, so a subclass can assign other values that every lookup
	 * below will read.
	 */
	protected String TAG_SETS = "PATTERN_SETS";
	protected String TAG_SET = "PATTERN_SET";

	protected String TAG_ELEMENT = "PATTERN";

	/**
	 * File-name prefixes; each is followed by a set id and/or the language code and ".aql", e.g.
	 * FILENAME_AQL_PREFIX_BASE with "en" gives "tlapatterns_base_en.aql".
	 */
	protected String FILENAME_AQL_PREFIX_TYPEVIEWS = "tlapatterns_types_";
	protected String FILENAME_AQL_PREFIX_BASE = "tlapatterns_base_";
	protected String FILENAME_AQL_PREFIX_SET = "tlapatterns_set";
	protected String FILENAME_AQL_PREFIX_SETS = "tlasets_";

	final static private String PREFIX_REPEATABLE = "Repeatable_";

	/**
	 * Manual run: prints the cleaned form of a list of sample expressions, then reads an SPSSML
	 * XML file and writes its AQL under the relative folder "aql".
	 */
	public static void main(String[] args) {
		try {			
			Set<String> availableTypes1 = new HashSet<String>();
			availableTypes1.add("mHave");
			availableTypes1.add("mAdvNeg");
			
			TlaPattern tlaPattern = new TlaPattern();
			ArrayList<String> ltest = new ArrayList<String>();
			ltest.add("(without|with out|w/out|any)");
			ltest.add("$mDet{0,2}?");
			ltest.add("($mRegV|zou (zijn)?|kan zijn|$mQuant)");
			ltest.add("($mHave $mAdvNeg)");
			ltest.add("($mBe|$mHave $mAdvNeg)");
			ltest.add("$mBe|$mHave|$mBe2 $mAdvNeg");	
			ltest.add("$mBe|($mHave $mbe2)|$mBe2 $mAdvNeg");
			ltest.add("($mBe|($mHave $mbe2)|$mBe2 $mAdvNeg)");
			ltest.add("(($mBe|$mHave $mAdvNeg))");
			ltest.add("(($mHave $mbe2)|$mBe $mAdvNeg)");
			ltest.add("($mHave $mbe|$mbe2)|$mBe $mAdvNeg");
			ltest.add("($mBeHave|$mDet|of|in|single){0,3}");
			ltest.add("($SEP|$mCoord){0,2}");
			ltest.add("($mSupportNegPart|($mBe|$mHave $mAdvNeg)){1,3}");
			ltest.add("($mHave $mAdvNeg){1,3}");
			ltest.add("(loss|very? little|low on)");

			ltest
			.add("($mSupportNeg|$mAdvNeg|no|without|with out|w/out|any|((devoid|short) (of)?)|loss|very? little|low on|low of)");
			ltest.add("like?");
			ltest.add("(a little)?");
			ltest.add("$mHave?");
			ltest.add("($Negative|$mPronoun? $mHave? $Contextual)?");
			ltest.add("($mSupportNeg|$mMiscNeg) $mDet? (single)? $mOpinionPos $mCoord{1,2} $mOpinionPos");
			ltest.add("($mOpinionPos $mCoord{1,2} $mPos)");
			ltest.add("($be ($mOpinionPos $mCoord){1,2} $mPos)");
			ltest.add("$mOpinionNeg $mSupportNeg @{0,1} (been)? $mOpinionPos");
			ltest.add("($Negative|$mPronoun? $mHave? $Contextual)?");
			ltest.add("($mPrep) ($mPrep){0,2}");
			

			ltest.add("(anything|((any|some) single? thing?))");
			ltest.add("($mRegV|zou zijn?|kan zijn|$mQuant)");

			// One TlaPattern is reused; each sample overwrites its value before cleaning, and only
			// two types are declared, so other $names are cleaned as unknown to cleanValueForAql.
			for(String test:ltest){
				tlaPattern.setValue(test);
				
				String cleansedValue = tlaPattern.cleanValueForAql(tlaPattern.getValue(), availableTypes1);
				System.out.println(test+" => "+cleansedValue);
			}

			BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream("C:/spss/text-analytics/systemt/defects/ECM00216582 AQL compilation error with specific rule from opinions template/tmp236.xml"), "UTF-8"));
			SPSSMLRawBean bean = new SPSSMLRawBean();
			SPSSMLXercesReader xercesReader = new SPSSMLXercesReader();
			xercesReader.readSPSSML(stream, bean);

			String lang = "en";

			String outputDir ="aql";

			TlaPatternManager myTlaPatternManager = new TlaPatternManager();
			
			// The same type set is passed below as both the available types and the available
			// macros.
			Set<String> availableTypes = UserTermsManager.getTypesFromSPSSML(bean);
			ArrayList<TlaPattern> allpatterns = myTlaPatternManager.getAllPatternsFromSPSSML(bean, availableTypes);
			
			myTlaPatternManager.generateAql(allpatterns, availableTypes, availableTypes, lang, outputDir);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (SPSSMLHelperException e) {
			e.printStackTrace();
		} catch (ConverterException e) {
			e.printStackTrace();
		}
	}

	// generate AQLs for all patterns
	public List<String> generateAqlFromSPSSML(SPSSMLRawBean bean, String lang, String outputDir) throws ConverterException{
		// get the most exhaustive list of available types
		Set<String> availableTypes = UserTermsManager.getTypesFromSPSSMLTolerantWithUnknowTypes(bean, lang);
		// Macro names feed only the merge views, where they decide whether a $-referenced view
		// name gets the typeReassign_ infix.
		ArrayList<TlaMacro> lavailableMacros = TlaMacroManager.getMacrosFromSPSSML(bean, lang);
		Set<String> availableMacros = new HashSet<String>();
		for (TlaMacro macro : lavailableMacros) {
			availableMacros.add(macro.getName());
		}
		
		// Types come from the tolerant lookup so that patterns referring to unknown types can
		// still be cleaned and generated.
		ArrayList<TlaPattern> allpatterns = getAllPatternsFromSPSSML(bean, availableTypes);
	
		// Returns the module names of patterns whose AQL generation failed.
		return generateAql(allpatterns, availableTypes, availableMacros, lang, outputDir);
	}
	
	// generate all pattern AQL files; returns the module names of the invalid patterns
	public List<String> generateAql(ArrayList<TlaPattern> allpatterns, Set<String> availableTypes, Set<String> availableMacros,  String lang, String outputDir) throws ConverterException {
		// Filled only after each set's pattern file is written, because generateAqlPatterns is
		// what marks failing patterns invalid.
		List<String> invalidPatterns = new ArrayList<String>();
		try {
			// Create the folder if needed
			String dir = outputDir+"/textAnalytics/src/tla_"+lang;
			File file = new File(dir);
			file.mkdirs();
			// Create the base aql file
			String path = dir+File.separator+FILENAME_AQL_PREFIX_BASE+lang+".aql";
			// The base file is overwritten on every run; it holds only the merge views shared by
			// all pattern sets.
			BufferedWriter aql = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path),"UTF-8"));
			// Write the module header
			aql.write("module tla" + '_' + lang + ';');
			aql.newLine();
			aql.newLine();
			aql.newLine();
			aql.newLine();

			// generate the merge views
			generateAqlMergeViews(aql, lang, allpatterns, availableTypes, availableMacros, this instanceof TlaTypeReassignManager);

			// Merge views must exist before any pattern file, because generateAqlMergeViews
			// assigns the AQL view names to the or-groups that the pattern AQL later refers to.
			aql.close();

			// Set ids are ranks 0..n-1, but a rank may have no patterns left, so the loop below
			// runs until it has seen as many non-empty ids as there are distinct ids, skipping
			// empty ranks on the way.
			int nbPatternSets = getNbPatternSets(allpatterns, lang);
			List<Integer> lValidPatternSetIds = new ArrayList<Integer>();
			int ipatternSetId = 0;
			int countValidPatternSet = 0;
			// foreach pattern sets
			while(countValidPatternSet < nbPatternSets) {
				// Example: patterns in sets 0 and 2 give nbPatternSets = 2; id 1 is empty and only
				// cleaned up, and the loop stops after id 2.
				ArrayList<TlaPattern> patterns = getPatternInPatternSet(allpatterns, ipatternSetId);
				// An empty id has no output this time, so any file written for it by an earlier
				// run would still be compiled; both of its files are removed.
				if (patterns.isEmpty()) {
					// no patterns in this set: delete the files left by a previous generation
					String dir1= outputDir+"/textAnalytics/src/tla_"+lang;
					String path1= dir1+File.separator+getPatternSetFileName(ipatternSetId, lang);
					File f = new File(path1);
					if(f.exists()) {
						log.debug("delete obsolete file: "+path1);
						if(!f.delete()){
							log.debug("delete obsolete file failed: "+path1);							
						}
					}
					path1= dir1+File.separator+getPatternSetUnionFileName(ipatternSetId, lang);
					f = new File(path1);
					if(f.exists()) {
						log.debug("delete obsolete file: "+path1);
						if(!f.delete()){
							log.debug("delete obsolete file failed: "+path1);							
						}
					}
				}
				else {
					// Only ids recorded here are joined in the final sets union view.
					lValidPatternSetIds.add(ipatternSetId);
					countValidPatternSet++;
	
					String dir1= outputDir+"/textAnalytics/src";
					File file1 = new File(dir1);
					file1.mkdirs();
	
					log.info(patterns.size() + " TLA patterns found in Pattern Set #" + ipatternSetId);
	
					// generate the pattern set file
					generateAqlPatterns(dir1, lang, patterns, availableTypes);
					// add invalid patterns for later on error message
					for(TlaPattern pattern: patterns) {
						// isValid is read after generateAqlPatterns, which clears it when a
						// pattern's AQL generation throws.
						if (!pattern.isValid()) {
							invalidPatterns.add(pattern.getModuleName(lang));
						}
					}
					// generate type views file for type Reassignment
					if (this instanceof TlaTypeReassignManager) {
						// Type-reassignment runs also need a type views file; it is built from the
						// valid patterns only, since invalid ones have no AQL views to select
						// from.
						String dir2 = outputDir+"/textAnalytics/src/tla_"+lang;
						File file2 = new File(dir2);
						file2.mkdirs();
						String path1 = dir2+File.separator+FILENAME_AQL_PREFIX_TYPEVIEWS+lang+".aql";
	
						// The type views file name has no set id and is opened without append, so
						// each set with patterns rewrites it.
						BufferedWriter aql1 = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path1),"UTF-8"));
	
						// only create type view for valid pattern
						ArrayList<TlaPattern> validpatterns = new ArrayList<TlaPattern>();
						for(TlaPattern pattern: patterns) {
							if (pattern.isValid()) {
								validpatterns.add(pattern);
							}
						}
						((TlaTypeReassignManager)this).generateAqlTypeViews(aql1, lang, validpatterns, availableTypes);
						aql1.close();
					}
	
					// generate the union file of the pattern set
					String dir2 = outputDir+"/textAnalytics/src/tla_"+lang;
					File file2 = new File(dir2);
					file2.mkdirs();
					// The union-file name already starts with File.separator, so the path holds
					// two separators in a row.
					String path1 = dir2+File.separator+getPatternSetUnionFileName(ipatternSetId, lang);
					BufferedWriter aql1 = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path1),"UTF-8"));
					// The set id is passed as text because it is only concatenated into view
					// names.
					generateAqlPatternsUnion(aql1, lang, Integer.toString(ipatternSetId), patterns, availableTypes);
					aql1.close();				
				}
				
				// Increment happens for empty and non-empty ids alike, so after the loop this is
				// one past the last id handled.
				ipatternSetId ++;
			}

			// generate the union file of all pattern sets
			if (!(this instanceof TlaTypeReassignManager)) {
				// Type-reassignment runs write no sets union file; only the plain pattern run
				// exports Final_Tlas_<lang>.
				String dir1 = outputDir+"/textAnalytics/src/tla_"+lang;
				File file1 = new File(dir1);
				file1.mkdirs();
				String path1 = dir1+File.separator+FILENAME_AQL_PREFIX_SETS+lang+".aql";
				BufferedWriter aql1 = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path1),"UTF-8"));
				generateAqlSetsUnion(aql1, lang, lValidPatternSetIds);
				aql1.close();
			}
			
			// delete the now obsolete files of the pattern sets beyond the last one
			boolean found = true;
			String dir1 = outputDir+"/textAnalytics/src/tla_"+lang;
			// Starts just after the last id generated; e.g. an earlier run with ids 0..4 and a
			// current run ending at id 1 deletes the files of ids 2, 3 and 4, then stops at 5.
			int i = ipatternSetId;
			// The loop ends at the first id whose union file does not exist; the set file of that
			// id is still deleted before the check.
			while(found) {
				String path1= dir1+File.separator+getPatternSetFileName(i, lang);
				File f = new File(path1);
				if(f.exists()) {
					log.debug("delete obsolete file: "+path1);
					if(!f.delete()){
						log.debug("delete obsolete file failed: "+path1);							
					}
				}
				path1= dir1+File.separator+getPatternSetUnionFileName(i, lang);
				f = new File(path1);
				if(f.exists()) {
					log.debug("delete obsolete file: "+path1);
					if(!f.delete()){
						log.debug("delete obsolete file failed: "+path1);							
					}
				}
				else{
					found = false;
				}
				i++;
			}	
			
		}catch (IOException e) {
			throw new ConverterException(e);
		}

		return invalidPatterns;		
	}

	/**
	 * Return the number of distinct pattern sets used by the patterns
	 * @param allpatterns
	 * @param lang
	 * @return number
	 */
	private int getNbPatternSets(ArrayList<TlaPattern> allpatterns, String lang) {
		// Counts distinct ids, not patterns; e.g. three patterns in sets 0, 0 and 2 give 2. The
		// lang argument is not used.
		Set<Integer> result = new HashSet<Integer>();
		for(TlaPattern pattern: allpatterns) {
			result.add(pattern.getPatternSetid());
		}
		return result.size();
	}

	/**
	 * Return the list of TlaPattern contain in a speficied patternSetId
	 * @param allpatterns
	 * @param ipatternSetId
	 * @return TlaPattern's list
	 */
	private ArrayList<TlaPattern> getPatternInPatternSet(
			ArrayList<TlaPattern> allpatterns, int ipatternSetId) {
		// Keeps the input order, which later becomes the priority rank in the union views.
		ArrayList<TlaPattern> result = new ArrayList<TlaPattern>();
		for(TlaPattern pattern: allpatterns) {
			if (pattern.getPatternSetid() == ipatternSetId) {
				result.add(pattern);
			}
		}
		return result;
	}

	/**
	 * Return the maximum number of slots used by the outputs of the TlaPatterns
	 * @param lpatterns
	 * @param lang
	 * @return int number of slots
	 */
	public int getMaxSlotsUsed(ArrayList<TlaPattern> lpatterns, String lang) {
		// Both counters start at 0, so patterns whose outputs are all "null" give a maximum of 0.
		int nbMaxSlots = 0;
		int nbSlots = 0;
		for(TlaPattern pattern: lpatterns) {
			ArrayList<TlaOutput> loutputs = pattern.getOutputs();
			for(TlaOutput output: loutputs) {
				// An output whose value is "null" in any case is skipped and counts no slots.
				if (!output.getValue().equalsIgnoreCase("null")) {
					// The regex matches a backslash followed by the letter t, not a tab character;
					// pieces are taken in pairs, so e.g. four pieces give 2 slots and three pieces
					// give 1.
					String[] splitted = output.getValue().split("\\\\t");
					nbSlots = splitted.length/2;
					if (nbMaxSlots < nbSlots)
						nbMaxSlots = nbSlots;
				}
			}
		}
		return nbMaxSlots;
	}

	/**
	 * Generates the sets union file to unify all the Final_Tlas_set<ID>_unconsolidated_<lang> views
	 * @param aql
	 * @param lang
	 * @param lValidPatternSetIds 
	 * @throws IOException 
	 */
	private void generateAqlSetsUnion(BufferedWriter aql, String lang, List<Integer> lValidPatternSetIds) throws IOException {
		// init header 
		aql.write("-- ----------------------------------------------");
		// Every AQL file written here declares the same module tla_<lang>, so views defined in one
		// file can be named from the others.
		aql.newLine();
		aql.write("-- auto generated by FinalPatternManager::generateAqlSetsUnion");
		aql.newLine();
		aql.write("-- ----------------------------------------------");
		aql.newLine();
		aql.newLine();
		aql.write("module tla" + '_' + lang + ';');
		aql.newLine();
		aql.newLine();
		aql.newLine();

		// generate Final_Tlas_<lang> output view
		aql.write("create view Final_Tlas_unconsolidated"+'_'+lang);
		aql.newLine();
		aql.write("as");
		aql.newLine();
		// Builds "select * from Final_Tlas_set<id>_unconsolidated_<lang>" for each valid id,
		// joined by "union all"; with ids [0, 2] the view unions set0 and set2.
		for(int i=0; i<lValidPatternSetIds.size(); i++) {
			if (i>0) {
				aql.write("union all");
				aql.newLine();
			}
			// Brackets are written only when more than one select is unioned; a single id gives a
			// bare select.
			if (lValidPatternSetIds.size() > 1) {
				aql.write("(");
			}
			aql.write("select * from Final_Tlas_set"+lValidPatternSetIds.get(i)+"_unconsolidated"+"_"+lang);			
			if (lValidPatternSetIds.size() > 1) {
				aql.write(")");
			}
			aql.newLine();
		}
		aql.write(";");
		aql.newLine();
		aql.newLine();
		// The ordered view sorts the merged rows by the begin offset of pattern_val and is the one
		// exported.
		aql.write("-- to force all results to have the correct order (required for lucene)");
		aql.newLine();
		aql.write("create view Final_Tlas_"+lang+" as");
		aql.newLine();
		aql.write("select * from Final_Tlas_unconsolidated"+'_'+lang+" X");
		aql.newLine();
		aql.write("order by GetBegin(X.pattern_val);");
		aql.newLine();
		aql.newLine();
		aql.write("export view Final_Tlas_"+lang+";");
		aql.newLine();
		aql.newLine();
		aql.write("-- output view Final_Tlas_"+lang+";");
		aql.newLine();
		// The writer is closed here, and the caller closes it again after this returns.
		aql.close();
	}

	/**
	 * Retrieves all Pattern from a SPSSMLRawBean
	 * 
	 * @param bean
	 * @return
	 */
	public ArrayList<TlaPattern> getAllPatternsFromSPSSML(SPSSMLRawBean bean, Set<String> availableTypes) {
		// A rank of -1 selects every pattern set, and deleted sets and patterns are skipped.
		return getPatternsFromSPSSML(bean, -1, availableTypes, true);
	}

	/**
	 * Retrieves all Pattern from a SPSSMLRawBean
	 * 
	 * @param bean
	 * @param skipDeleted
	 * @return
	 */
	public ArrayList<TlaPattern> getAllPatternsFromSPSSML(SPSSMLRawBean bean, Set<String> availableTypes, boolean skipDeleted) {
		// Same as above, but skipDeleted=false also loads entries whose status is DELETED.
		return getPatternsFromSPSSML(bean, -1, availableTypes, skipDeleted);
	}
	
	/**
	 * Retrieves all TlaPattern in a given TlaPatternSet
	 * @param bean
	 * @param patternSetId
	 * @param availableTypes
	 * @return
	 */
	public ArrayList<TlaPattern> getPatternsFromSPSSML(SPSSMLRawBean bean, int patternSetId, Set<String> availableTypes) {
		// Here the int is the set's rank in read order, not its id in the XML; deleted entries are
		// skipped.
		return getPatternsFromSPSSML(bean, patternSetId, availableTypes, true);
	}
	
	/**
	 * Retrieves all TlaPattern in a given TlaPatternSet
	 * @param bean
	 * @param patternSetRank : not the ID found in the XML, but the rank of the PatternSet as it is read in the XML
	 * @param availableTypes
	 * @param skipDeleted
	 * @return
	 */
	public ArrayList<TlaPattern> getPatternsFromSPSSML(SPSSMLRawBean bean, int patternSetRank, Set<String> availableTypes, boolean skipDeleted) {
		// get all patterns from all patternSet if patternSetRank == -1
		// get patterns only of the Xth patternSet if patternSetRank is specified as == X
		// (Xth, is de Xth found in the XML raw, not the ID pattern set  as found in the XML)
	
		ArrayList<TlaPattern> patterns = new ArrayList<TlaPattern>();
		// One counter for the whole bean, so ranks keep counting across several Extractor services
		// or TLA groups.
		int currentPatternSetRank = 0;

		// Path followed: text service named "Extractor" → def group with role TLA → role TAG_SETS
		// → each TAG_SET → each TAG_ELEMENT; all names are compared ignoring case.
		for (Object textServiceObj : bean.getTextServices()) {
			SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean) textServiceObj;
			if (textServiceBean.getName().equalsIgnoreCase("Extractor")) {
				for (Object defGroupObj : textServiceBean.getDefGroups()) {
					SPSSMLDefGroupBean defGroupBean = (SPSSMLDefGroupBean) defGroupObj;
					if (defGroupBean.getRole().equalsIgnoreCase("TLA")) {
						for (Object defGroup2Obj : defGroupBean.getDefGroups()) {
							SPSSMLDefGroupBean defGroup2Bean = (SPSSMLDefGroupBean) defGroup2Obj;
							if (defGroup2Bean.getRole().equalsIgnoreCase(TAG_SETS)) {
								// iterate over list of PatternSets
								for (Object defGroup3Obj : defGroup2Bean.getDefGroups()) {
									SPSSMLDefGroupBean defGroup3Bean = (SPSSMLDefGroupBean) defGroup3Obj;
									// A deleted set is skipped before it gets a rank when
									// skipDeleted is true, so ranks of the remaining sets stay
									// contiguous.
									if (defGroup3Bean.getRole().equalsIgnoreCase(TAG_SET)
											&&
												(!skipDeleted
														|| !defGroup3Bean.getStatus().equalsIgnoreCase(SPSSMLUtils.SPSSML_STATUS_FLAG.DELETED.name()))) {
										// Sets that are not selected still advance the rank, so
										// e.g. rank 2 always picks the third set that passes the
										// deleted-filter.
										if (patternSetRank == -1 || currentPatternSetRank == patternSetRank) {
																					
											// get all patterns belonging in PatternSet
											for (Object defGroup4Obj : defGroup3Bean.getDefGroups()) {
												SPSSMLDefGroupBean defGroup4Bean = (SPSSMLDefGroupBean) defGroup4Obj;
												if (defGroup4Bean.getRole().equalsIgnoreCase(TAG_ELEMENT) 
														&& 
															(!skipDeleted ||
																	!defGroup4Bean.getStatus().equalsIgnoreCase(SPSSMLUtils.SPSSML_STATUS_FLAG.DELETED.name()))) {
													// add a single TlaPattern (pattern)
													TlaPattern tlaPattern = new TlaPattern();
													// The rank, not the XML id, becomes the pattern's
													// set id; generateAql relies on these ids to number
													// files and views.
													tlaPattern.setPatternSetid(currentPatternSetRank);
													tlaPattern.setPatternSetName(defGroup3Bean.getName());
													tlaPattern.setName(defGroup4Bean.getName());
													// add values & outputs for a single TlaPattern & initialize the tlaPattern
													for (Object defsObj : defGroup4Bean.getDefs()) {
														SPSSMLDefBean defBean = (SPSSMLDefBean) defsObj;
														if (defBean.getName().equalsIgnoreCase("value")) {
															// A value def with several vals keeps only the last
															// one, since each call replaces the value.
															for (Object valsObj : defBean.getVals()) {
																SPSSMLValBean valBean = (SPSSMLValBean) valsObj;
																tlaPattern.setValue(valBean.getV());
															}
														}
														if (defBean.getName().equalsIgnoreCase("output")) {
															// Each val of an output def is added as a separate
															// output, in document order.
															for (Object valsObj : defBean.getVals()) {
																SPSSMLValBean valBean = (SPSSMLValBean) valsObj;
																tlaPattern.addOutput(valBean.getV());
															}
														}
													}
													// clean the value for AQL
													String cleansedValue = tlaPattern.cleanValueForAql(tlaPattern.getValue(), availableTypes);
													// The cleaned value replaces the raw one before
													// initTlaGroups, so the groups are built from the
													// cleaned text.
													tlaPattern.setValue(cleansedValue);
	
													// validateOutputs runs after the groups exist, as it
													// checks outputs against the pattern's groups and
													// types.
													tlaPattern.initTlaGroups(availableTypes);
													tlaPattern.validateOutputs(availableTypes);
													patterns.add(tlaPattern);
												}
											}
										}
										// Counts only sets that passed the deleted-filter, whether
										// or not they were selected.
										currentPatternSetRank ++;	
									}
								}
							}
						}
					}
				}
			}
		}

		// Only when nothing matched, e.g. no Extractor service or every set deleted; the dummy
		// gets id 0, so callers always receive at least one pattern.
		if (patterns.isEmpty()) {
			// no patterns found: creates an empty pattern with an empty set
			// dummy pattern 'xxxtlaemptyxxx' will never match, so that there is at least something in the final view
			TlaPattern emptyPattern = new TlaPattern();
			emptyPattern.setPatternSetid(0);
			emptyPattern.setPatternSetName(this instanceof TlaTypeReassignManager ? "emptyTypeReassignSet" : "emptySet");
			emptyPattern.setName(this instanceof TlaTypeReassignManager ? "emptyTypeReassign" : "empty");				
			emptyPattern.setValue("xxxtlaemptyxxx");
			emptyPattern.addOutput("$1\tNull");

			emptyPattern.initTlaGroups(availableTypes);

			patterns.add(emptyPattern);									
		}

		return patterns;

	}

	/**
	 * Retrieves all Patterns from a native file
	 * 
	 * @param inputs
	 *            The native file input read line by line
	 * @param patterns
	 *            A list of all patterns wanted
	 * @param availableTypes
	 */
	private void loadPatternsFromNativeFile(String[] inputs, ArrayList<TlaPattern> patterns, Set<String> availableTypes) {
		// True while the lines after a value= line are continuation lines that must be appended to
		// the value.
		boolean bInValue = false;
		TlaPattern currentPattern = null;
		for (String line : inputs) {
			// A new [pattern section first finishes the previous pattern by building its groups;
			// the pattern being built at the end of the input is left without that call.
			if (line.startsWith("[pattern")) {
				// init patternGroups on a complete pattern
				if (currentPattern != null)
					currentPattern.initTlaGroups(availableTypes);

				// Create new pattern entry
				patterns.add(new TlaPattern());
				currentPattern = patterns.get(patterns.size() - 1);
				bInValue = false;
			}
			else if (line.startsWith("[")) {
				// Any other section header ends the current pattern, so the lines that follow are
				// ignored until the next [pattern.
				bInValue = false;
				currentPattern = null;
			}
			else if (line.startsWith("#")) {
				// A comment line ends a multi-line value but keeps the current pattern.
				bInValue = false;
			}
			else {
				// Lines outside a pattern section are ignored.
				if (currentPattern != null) {
					// Keys are matched as line prefixes, and only the text between the first and
					// second '=' is kept.
					if (line.startsWith("name")) {
						String[] s = line.split("=");
						currentPattern.setName(s[1].trim());
						bInValue = false;
					}
					else if (line.startsWith("value")) {
						// The value may carry on over the next lines; they are appended trimmed
						// with no space between.
						String[] s = line.split("=");
						currentPattern.setValue(s[1].trim());
						bInValue = true;
					}
					else if (line.startsWith("output")) {
						String[] s = line.split("=");
						// Takes the single character after '(' as the output number, e.g.
						// "output(2) = ..." gives "2" and "output(12)" gives "1".
						String snum = s[0].substring(s[0].indexOf('(') + 1, s[0].indexOf('(') + 2);
						currentPattern.addOutput(s[1].trim(), snum);
						bInValue = false;
					}
					else {
						// A line that is not a key continues the value only right after value=;
						// otherwise it ends the current pattern.
						if (bInValue) {
							currentPattern.setValue(currentPattern.getValue() + line.trim());
						}
						else {
							bInValue = false;
							currentPattern = null;
						}
					}
				}
			}
		}
	}

	/**
	 * generates the AQL file of a pattern set
	 * 
	 * @param outputDir
	 * @param lang
	 * @param patterns
	 * @param availableTypes
	 * @throws IOException
	 * @throws ConverterException 
	 */
	private void generateAqlPatterns(String outputDir, String lang, ArrayList<TlaPattern> patterns, Set<String> availableTypes) throws IOException, ConverterException {
		// Create the folder if needed
		String dir = outputDir+"/tla_"+lang;
		// The folder is created here because this method can be called on its own; outputDir is
		// the src folder and tla_<lang> is appended.
		File file = new File(dir);
		file.mkdirs();
		// Create the pattern set aql file
		String path = dir+File.separator+getPatternSetFileName(patterns.get(0).getPatternSetid(), lang);
		// The set id is read from the first pattern, so the list must not be empty and all its
		// patterns are taken to share one set id; append is false so old contents are replaced.
		BufferedWriter aql = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path,false),"UTF-8"));
		// Write the module header
		aql.write("-- ----------------------------------------------");
		aql.newLine();
		aql.write("-- auto generated by TlaPatternManager::generateAqlPatterns");
		aql.newLine();
		aql.write("-- ------------------------------------------------");
		aql.newLine();
		aql.newLine();
		aql.write("module tla" + '_' + lang + ';');
		aql.newLine();
		aql.newLine();
		aql.newLine();
		aql.newLine();

		// Each pattern is written to an in-memory buffer first, so a pattern that throws halfway
		// leaves nothing in the file.
		for(TlaPattern pattern: patterns) {
			StringWriter s = new StringWriter();
			BufferedWriter aql_pattern = new BufferedWriter(s);

			try {
				// The last argument switches the pattern's AQL to type-reassignment naming.
				pattern.generateAql(aql_pattern, lang, availableTypes, this instanceof TlaTypeReassignManager);
				aql.write("-- ------------------------------------------------");
				aql.newLine();
				aql.newLine();
				aql_pattern.flush();
				aql.write(s.toString());
				aql.newLine();
				aql.newLine();
			}
			catch (ConverterException e) {
				// A failing pattern is marked invalid and skipped; the other patterns of the set
				// are still written, and callers later use isValid to leave it out of unions and
				// report it.
				log.warn("Invalid pattern (skipped)" + pattern.getName() + " (see details below)");
				pattern.setValid(false);
				log.warn(e);
			}

		}
		aql.close();
	}

	/**
	 * Example: id 3 and lang "en" give "tlapatterns_set3_en.aql".
	 */
	protected String getPatternSetFileName(int ipatternSetId, String lang) {
		return FILENAME_AQL_PREFIX_SET+Integer.toString(ipatternSetId)+"_"+lang+".aql";
	}

	/**
	 * Example: id 3 and lang "en" give the separator followed by "tlapatterns_set3_union_en.aql".
	 */
	protected String getPatternSetUnionFileName(int ipatternSetId, String lang) {
		return File.separator+FILENAME_AQL_PREFIX_SET+Integer.toString(ipatternSetId)+"_union_"+lang+".aql";
	}

	/**
	 * Writes, for one set: the union of every valid pattern's outputs, the union of their matches,
	 * the matches consolidated by priority, a join that brings back the outputs of the surviving
	 * matches, and a final view that maps types through the lead-type table.
	 */
	protected void generateAqlPatternsUnion(BufferedWriter aql, String lang, String patternSetId, ArrayList<TlaPattern> patterns, Set<String> availableTypes) throws IOException {
		// generated one specific patternSet_outputs_union_unconsolided
		aql.write("-- ------------------------------------------------");
		aql.newLine();
		aql.write("-- auto generated by TlaPatternManager::generateAqlPatternsUnion");
		aql.newLine();
		aql.write("-- ------------------------------------------------");
		aql.newLine();
		aql.newLine();
		aql.write("module tla" + '_' + lang + ';');
		aql.newLine();
		aql.newLine();

		// With an empty list only the header is written and no view is defined.
		if (patterns.size() > 0) {

			aql.newLine();
			aql.write("create view pattern_set"+patternSetId+"_outputs_union_unconsolidated as");
			aql.newLine();
			boolean first = true;
			// Brackets around each select are left out only when the set holds one pattern.
			boolean singlePattern = (patterns.size() == 1);
			// The rank follows the pattern order in the set and grows only for valid patterns, so
			// priority levels stay contiguous, e.g. 1, 2, 3 when the second of four patterns is
			// invalid.
			int rank = 1;
			for(TlaPattern pattern: patterns) {

				if (!pattern.isValid()) {
					continue;
				}
				if (!first) {
					aql.write("union all");
					aql.newLine();
				}
				if (singlePattern) {
					aql.write("select "+rank+" as priorityLevel, X.* from "+pattern.getMainModuleName(lang)+"."+pattern.getAqlName(lang)+"_output_all X");			
				}
				else {
					aql.write("(select "+rank+" as priorityLevel, X.* from "+pattern.getMainModuleName(lang)+"."+pattern.getAqlName(lang)+"_output_all X)");
				}
				aql.newLine();

				first = false;

				rank ++;
			}
			// If every pattern is invalid, the view has no select before this semicolon.
			aql.write(";");

			// generate the union view
			aql.newLine();
			// Match view: one row per pattern match, with only the span, the pattern name and the
			// priority.
			aql.write("create view patterns_set"+patternSetId+"_union_unconsolidated as");
			aql.newLine();
			first = true;
			rank = 1;
			for(TlaPattern pattern: patterns) {
				if (!pattern.isValid()) {
					continue;
				}

				if (!first) {
					aql.write("union all");
					aql.newLine();
				}
				if (singlePattern) {
					aql.write("select "+rank+" as priorityLevel, X.pattern_val, X.patternName from "+pattern.getMainModuleName(lang)+"."+pattern.getAqlName(lang)+" X");
				}
				else {
					aql.write("(select "+rank+" as priorityLevel, X.pattern_val, X.patternName from "+pattern.getMainModuleName(lang)+"."+pattern.getAqlName(lang)+" X)");					
				}
				aql.newLine();

				first = false;
				rank ++;
			}

			aql.write(";");

			aql.newLine();
			// Overlapping matches are reduced to one per overlap using the priority, so the order
			// of patterns in the set decides which pattern wins.
			aql.write("create view patterns_set"+patternSetId+"_union_consolidated as");
			aql.newLine();
			aql.write("select * from patterns_set"+patternSetId+"_union_unconsolidated X");
			aql.newLine();
			// LeftToRight consolidation with priority chooses among overlapping pattern_val spans
			// using priorityLevel.
			aql.write("consolidate on X.pattern_val using 'LeftToRight' with priority from X.priorityLevel;");
			aql.newLine();
			aql.newLine();
			aql.write("-- output view patterns_set"+patternSetId+"_union_consolidated;");
			aql.newLine();

			aql.newLine();
			aql.write("-- to put back all outputs of consolidated patterns");
			aql.newLine();
			// Consolidation kept only spans and names, so the surviving matches are joined back to
			// the output rows by pattern name and identical span to recover every output.
			aql.write("create view Final_Tlas_set"+patternSetId+"_unconsolidated_nofinaltype_"+lang+" as");
			aql.newLine();
			aql.write("select");
			aql.newLine();
			aql.write("Y.priorityLevel as priorityLevel,");
			aql.newLine();
			aql.write("Y.concept1 as concept1, Y.type1 as type1,");
			aql.newLine();
			aql.write("Y.concept2 as concept2, Y.type2 as type2,");
			aql.newLine();
			aql.write("Y.concept3 as concept3, Y.type3 as type3,");
			aql.newLine();
			aql.write("Y.concept4 as concept4, Y.type4 as type4,");
			aql.newLine();
			aql.write("Y.concept5 as concept5, Y.type5 as type5,");
			aql.newLine();
			aql.write("Y.concept6 as concept6, Y.type6 as type6,");
			aql.newLine();
			aql.write("Y.pattern_val as pattern_val,");
			aql.newLine();
			aql.write("Y.outputRank as outputRank,");
			aql.newLine();
			aql.write("Y.patternName as patternName,");
			aql.newLine();
			aql.write("Y.patternSetName as patternSetName,");
			aql.newLine();
			aql.write("Y.span_concept1 as span_concept1,");
			aql.newLine();
			aql.write("Y.span_concept2 as span_concept2,");
			aql.newLine();
			aql.write("Y.span_concept3 as span_concept3,");
			aql.newLine();
			aql.write("Y.span_concept4 as span_concept4,");
			aql.newLine();
			aql.write("Y.span_concept5 as span_concept5,");				
			aql.newLine();
			aql.write("Y.span_concept6 as span_concept6");
			aql.newLine();
			// Six concept/type slots are always selected, so each pattern's _output_all view is
			// expected to provide all of them.
			aql.write("from patterns_set"+patternSetId+"_union_consolidated X, pattern_set"+patternSetId+"_outputs_union_unconsolidated Y");
			aql.newLine();
			aql.write("where " );
			aql.newLine();
			// The name is compared as text, while the span must be equal.
			aql.write("Equals(GetText(X.patternName), GetText(Y.patternName))");
			aql.newLine();
			aql.write("and");
			aql.newLine();
			aql.write("Equals(X.pattern_val, Y.pattern_val);");						
			aql.newLine();

			aql.newLine();
			aql.newLine();
			aql.write("-- to put back lead's type");
			aql.newLine();
			// Each type is passed through udf.getType with the language's lead-type mapping table
			// from core_<lang>, using the concept or its span.
			aql.write("create view Final_Tlas_set"+patternSetId+"_unconsolidated"+'_'+lang+" as");
			aql.newLine();
			aql.write("select");
			aql.newLine();
			aql.write("Y.priorityLevel as priorityLevel,");
			aql.newLine();
			// Concepts 1..6 are copied unchanged; only the types are mapped.
			aql.write("Y.concept1 as concept1, udf.getType(core_"+lang+".leadtype_mapping_table_"+lang+", Y.concept1, Y.type1) as type1,");
			aql.newLine();
			aql.write("Y.concept2 as concept2, udf.getType(core_"+lang+".leadtype_mapping_table_"+lang+", Y.concept2, Y.type2) as type2,");
			aql.newLine();
			aql.write("Y.concept3 as concept3, udf.getType(core_"+lang+".leadtype_mapping_table_"+lang+", Y.concept3, Y.type3) as type3,");
			aql.newLine();
			aql.write("Y.concept4 as concept4, udf.getType(core_"+lang+".leadtype_mapping_table_"+lang+", Y.concept4, Y.type4) as type4,");
			aql.newLine();
			aql.write("Y.concept5 as concept5, udf.getType(core_"+lang+".leadtype_mapping_table_"+lang+", Y.concept5, Y.type5) as type5,");
			aql.newLine();
			aql.write("Y.concept6 as concept6, udf.getType(core_"+lang+".leadtype_mapping_table_"+lang+", Y.concept6, Y.type6) as type6,");
			aql.newLine();
			aql.write("Y.pattern_val as pattern_val,");
			aql.newLine();
			aql.write("Y.outputRank as outputRank,");
			aql.newLine();
			aql.write("Y.patternName as patternName,");
			aql.newLine();
			aql.write("Y.patternSetName as patternSetName,");
			aql.newLine();
			aql.write("Y.span_concept1 as span_concept1, udf.getType(core_"+lang+".leadtype_mapping_table_"+lang+", Y.span_concept1, Y.type1) as span_type1,");
			aql.newLine();
			aql.write("Y.span_concept2 as span_concept2, udf.getType(core_"+lang+".leadtype_mapping_table_"+lang+", Y.span_concept2, Y.type2) as span_type2,");
			aql.newLine();
			aql.write("Y.span_concept3 as span_concept3, udf.getType(core_"+lang+".leadtype_mapping_table_"+lang+", Y.span_concept3, Y.type3) as span_type3,");
			aql.newLine();
			aql.write("Y.span_concept4 as span_concept4, udf.getType(core_"+lang+".leadtype_mapping_table_"+lang+", Y.span_concept4, Y.type4) as span_type4,");
			aql.newLine();
			aql.write("Y.span_concept5 as span_concept5, udf.getType(core_"+lang+".leadtype_mapping_table_"+lang+", Y.span_concept5, Y.type5) as span_type5,");				
			aql.newLine();
			aql.write("Y.span_concept6 as span_concept6, udf.getType(core_"+lang+".leadtype_mapping_table_"+lang+", Y.span_concept6, Y.type6) as span_type6");
			aql.newLine();
			aql.write("from Final_Tlas_set"+patternSetId+"_unconsolidated_nofinaltype_"+lang+" Y;");
			aql.newLine();
			aql.newLine();
			aql.newLine();
			aql.write("export view Final_Tlas_set"+patternSetId+"_unconsolidated"+'_'+lang+";");
			aql.newLine();
			aql.newLine();
			aql.newLine();
			aql.write("-- output view Final_Tlas_set"+patternSetId+"_unconsolidated"+'_'+lang+";");
			aql.newLine();
		}
	}

	/**
	 * generates the merge views of the or-expressions used in outputs
	 * 
	 * @param aql
	 * @param lang
	 * @param patterns
	 * @param availableTypes
	 * @param availableMacros
	 * @param isTypeReassignment
	 * 
	 * @throws IOException
	 * @throws ConverterException 
	 */

	private void generateAqlMergeViews(BufferedWriter aql, String lang, ArrayList<TlaPattern> patterns, Set<String> availableTypes, Set<String> availableMacros, boolean isTypeReassignment) throws IOException, ConverterException {
		// Three steps: make views for word sequences inside or-groups, collect each distinct
		// or-expression and give its groups a view name, then write one dictionary per literal and
		// one union view per or-expression.
		aql.write("-- ------------------------------------------------");
		aql.newLine();
		aql.write("-- auto generated by TlaPatternManager::generateAqlMergeViews");
		aql.newLine();
		aql.write("-- ------------------------------------------------");
		aql.newLine();
		aql.newLine();

		// Only or-groups that some output of the pattern refers to are considered, because only
		// their matches need a merged view.
		Set<String> lSeqExprs = new HashSet<String>();
		for(TlaPattern pattern: patterns) {
			// gather sequences inside orExpr
			for(TlaGroup group: pattern.getTlaGroups()) {
				// The group number links the group to the output slot that uses it.
				if (group.isOrExpr() && pattern.isUsedInOutput(group.getNum())) {
					Set<TlaSubExpr> lexpr = getSortedOrExpr(group.getValue());
					for(TlaSubExpr sexpr: lexpr) {
						if (sexpr.isSequence()) {
							lSeqExprs.add(sexpr.getValue());
						}
					}
				}
			}
		}

		// Maps a sequence value to its SeqTypeUnknown view; it must be filled before any view name
		// is built, because getAqlViewNameFromOrExpr embeds these names.
		Map<String, String> lSeqTypeUnknownExprs = new HashMap<String, String>();
		for(String seqExpr: lSeqExprs) {
			// Each sequence becomes a temporary pattern whose AQL is written into this base file,
			// so the union views below can select from it.
			TlaPattern pattern = new TlaPattern();
			pattern.setValue(seqExpr);
			pattern.setName(ConverterUtil.sanitizeName("Seq_"+seqExpr));
			pattern.initTlaGroups(availableTypes);
			// The sequence's own pattern views come first in the file, followed by a view that
			// labels each match with the type 'Unknown'.
			pattern.generateAql(aql, lang, availableTypes, this instanceof TlaTypeReassignManager);

			// Replaces the "Seq_" part of the sequence's view name with "SeqTypeUnknown_" to name
			// the wrapper view.
			String viewName = pattern.getAqlName(lang).replace("Seq_", "SeqTypeUnknown_");
			aql.write("create view "+viewName+" as");
			aql.newLine();
			aql.write("select");
			aql.newLine();
			aql.write("   'Unknown' as typeName,");
			aql.newLine();
			aql.write("   X.pattern_val as concept,");
			aql.newLine();
			aql.write("   X.pattern_val as lead");
			aql.newLine();
			aql.write("from "+pattern.getAqlName(lang)+" X");
			aql.newLine();
			aql.write("consolidate on X.pattern_val;");
			aql.newLine();
			aql.newLine();
			// The key is the pattern's value after initTlaGroups; lookups below use the
			// sub-expression values.
			lSeqTypeUnknownExprs.put(pattern.getValue(), viewName);
		}

		// Or-expressions are stored in their sorted, rewritten form, so two groups listing the
		// same choices in another order share one view.
		Set<String> lOrExprs = new HashSet<String>();
		for(TlaPattern pattern: patterns) {
			// gather orExpr
			for(TlaGroup group: pattern.getTlaGroups()) {
				if (group.isOrExpr() && pattern.isUsedInOutput(group.getNum())) {
					lOrExprs.add(cleanOrExpr(group.getValue()));
					// The name is built from the raw group value, but sorting makes it equal to
					// the name of its cleaned form written below.
					group.setAqlViewName(getAqlViewNameFromOrExpr(group.getValue(), lang, lSeqTypeUnknownExprs, isTypeReassignment));
				}
			}
		}

		// write create view on orExprs
		Set<String> ldict = new HashSet<String>();
		// Each distinct or-expression gets a comment line, any missing dictionaries, then its
		// union view and an export statement.
		for(String sOrExpr: lOrExprs) {			
			aql.write("-- "+sOrExpr);
			aql.newLine();

			// create the dictionary/extract
			Set<TlaSubExpr> lexpr = getSortedOrExpr(sOrExpr);
			// A sub-expression not starting with "$" is a literal and needs its own dictionary and
			// token view.
			for(TlaSubExpr sexpr: lexpr) {
				// if dict required and dict is not already defined/created
				if (!sexpr.getValue().startsWith("$") && !ldict.contains(sexpr.getValue())) {
					// The set is shared by all or-expressions, so a literal used in several of
					// them is defined only once.
					ldict.add(sexpr.getValue());
					// Example: a literal whose sanitized form is "none", lang "en": "noneDict_en"
					// and "token_none_en" normally, "noneDict_typeReassign_en" and
					// "none_typeReassign_en" in type reassignment.
					String dictname = ConverterUtil.sanitizeName(sexpr.getValue())+"Dict"+'_'+(isTypeReassignment?"typeReassign"+'_':"")+lang;
					String vname = (isTypeReassignment?"":"token"+'_') + ConverterUtil.sanitizeName(sexpr.getValue()) + '_' + (isTypeReassignment?"typeReassign"+'_':"") + lang;
					// Single quotes in the literal are escaped with a backslash so the dictionary
					// entry string stays closed.
					aql.write("create dictionary "+dictname+" as ('"+sexpr.getValue().replace("'","\\'")+"');");
					aql.newLine();
					aql.newLine();
					aql.write("create view "+vname+" as");
					aql.newLine();
					aql.write("select X.typeName as typeName, X.concept as concept, X.concept as lead");
					aql.newLine();
					aql.write("from (");
					aql.newLine();
					aql.write(" extract 'token' as typeName, dictionary '"+dictname+"' on Sentences"+'_'+lang+".sentence as concept");
					aql.newLine();
					aql.write(" from Sentences"+'_'+lang+" )X");
					aql.newLine();
					aql.write("consolidate on X.concept;");
					aql.newLine();
					aql.newLine();
				}
			}

			// The union view selects typeName, concept and lead from each sub-view; the name is
			// rebuilt here with the same inputs, so it equals the one stored on the groups.
			aql.write("create view "+getAqlViewNameFromOrExpr(sOrExpr, lang, lSeqTypeUnknownExprs, isTypeReassignment)+" as");
			aql.newLine();
			int i = 0;

			// add the sub-expressions
			for(TlaSubExpr subExpr: lexpr) {
				if (i > 0) {
					aql.newLine();
					aql.write("union all");
					aql.newLine();
				}
				aql.write("(select X.typeName as typeName, X.concept as concept, X.lead as lead from ");
				// A sequence's wrapper view is used as it is.
				if (lSeqTypeUnknownExprs.containsKey(subExpr.getValue())) {
					aql.write(lSeqTypeUnknownExprs.get(subExpr.getValue()));					
				}
				else {
					String stypeReassign;
					// dictionary views are prefixed with token_ outside of type reassignment
					if (!isTypeReassignment && !subExpr.getValue().startsWith("$")) {
						aql.write("token_");
					}
					// The sanitized name is also used to check membership in the macro and type
					// sets.
					String sexpr = ConverterUtil.sanitizeName(subExpr.getValue());
					aql.write(sexpr);
					// if the value/expression has already been dictionarized
					// the type reassignment depends on wether we are currently doing the TypeReassignment or not 
					if (ldict.contains(subExpr.getValue())) {
						// A literal is always in ldict by now, so it gets the typeReassign_ infix
						// only in type-reassignment mode, matching the name given above.
						stypeReassign = isTypeReassignment?"typeReassign"+'_':"";
					}
					else {
						// A $-reference gets the opposite infix: typeReassign_ in the plain run,
						// none in type reassignment.
						stypeReassign = !isTypeReassignment?"typeReassign"+'_':"";
						// A reference that is neither a known macro nor a known type never gets
						// the infix.
						if (!availableMacros.contains(sexpr) && !availableTypes.contains(sexpr)) {
							stypeReassign = "";
						}	
					}
					// Example in the plain run with lang "en": a known type reference gives its
					// sanitized name + "_typeReassign_en".
					aql.write('_'+stypeReassign+lang);
				}
				aql.write(" X)");
				i++;
			}

			aql.write(";");
			aql.newLine();
			aql.newLine();

			// The view is exported so the pattern modules can select from it.
			aql.write("export view "+getAqlViewNameFromOrExpr(sOrExpr, lang, lSeqTypeUnknownExprs, isTypeReassignment)+";");
			aql.newLine();
			aql.newLine();
		}
	}

	/**
	 * Example: sub-expressions $mBe and $mHave in that set order, lang "en", no reassignment give
	 * "PtnMerge_mBe_mHave_en" before sanitizing.
	 */
	public static String getAqlViewNameFromOrExpr(String sOrExpr, String lang, Map<String, String> lSeqTypeUnknownExprs, boolean isTypeReassignment) {
		// The set order makes the name independent of the order in which the choices were written.
		Set<TlaSubExpr> lexpr = getSortedOrExpr(sOrExpr);
		String sresult = "PtnMerge";
		for(TlaSubExpr sexpr: lexpr) {
			sresult += "_";
			// A sequence contributes the name of its wrapper view instead of its text.
			if (lSeqTypeUnknownExprs.containsKey(sexpr.getValue())) {			
				sresult += lSeqTypeUnknownExprs.get(sexpr.getValue());
			}
			else if (sexpr.getValue().startsWith("$")) {
				sresult += sexpr.getValue().substring(1);
			}
			else {
				// Other sub-expressions are added through the TlaSubExpr's string form, not
				// getValue.
				sresult += sexpr;
			}
		}
		// The typeReassign_ infix keeps names from the two runs apart in the same module.
		sresult += '_'+(isTypeReassignment?"typeReassign"+'_':"")+lang;
		// Sanitizing comes last, so the whole name, including parts added from other views, passes
		// through it once.
		sresult = ConverterUtil.sanitizeName(sresult);
		return sresult;
	}

	/**
	 * Splits an or-expression into its choices, ordered and de-duplicated by TlaSubExpr's
	 * ordering.
	 */
	public static Set<TlaSubExpr> getSortedOrExpr(String sOrExpr) {
		// Drops the first character and everything from the last ')', so the input must contain a
		// ')'; without one, substring throws.
		sOrExpr = sOrExpr.substring(1, sOrExpr.lastIndexOf(")")); // remove (,) and trailing last ')'
		sOrExpr = sOrExpr.replace("(", "");
		sOrExpr = sOrExpr.replace(")", "");
		Scanner myScanner = new Scanner(sOrExpr);
		myScanner.useDelimiter("\\|");
		// Inner brackets are removed before splitting, so "($mBe|($mHave $mbe2)|$mBe2 $mAdvNeg)"
		// gives the choices "$mBe", "$mHave $mbe2" and "$mBe2 $mAdvNeg".
		SortedSet<TlaSubExpr> lexpr = new TreeSet<TlaSubExpr>();
		while (myScanner.hasNext()) {
			String svalue = myScanner.next();
			TlaSubExpr subExpr = new TlaSubExpr();
			subExpr.setValue(svalue);
			lexpr.add(subExpr);
		}
		myScanner.close();
		return lexpr;
	}

	/**
	 * Rebuilds the or-expression as "(a|b|c)" in sorted order, e.g. "(b|a)" and "(a|b)" both
	 * become "(a|b)" if a sorts first.
	 */
	public static String cleanOrExpr(String sOrExpr) {
		String sout = "";
		Set<TlaSubExpr> lexpr = getSortedOrExpr(sOrExpr);
		for(TlaSubExpr exp: lexpr) {
			if (!sout.isEmpty()) {
				sout += "|";
			}
			sout += exp.getValue();
		}
		// An input with no choices becomes "()".
		sout = "("+sout+")";
		return sout;
	}

	// only valid when doing a delta delpoyment
	// if there is something to regenerate 
	public boolean isGenerateAqlRequired(SPSSMLRawBean deltaBean, String lang) {
		// An empty type set is enough here, since only whether any pattern is found matters.
		Set<String> availableTypes = new HashSet<String>();
		// Deleted entries are included, as a delta that only deletes patterns must also count as a
		// change.
		ArrayList<TlaPattern> patterns = getAllPatternsFromSPSSML(deltaBean, availableTypes, false);
		if (!patterns.isEmpty()) {
			return true;
		}
		return false;
	}


	/**
	 * Return the main module name of the patterns found in a delta SPSSML rawbean
	 * 
	 * @param deltaBean
	 * @param lang
	 * @return list containing the main module name of the first pattern found
	 */
	public List<String> getAddedOrModifiedPatterns(SPSSMLRawBean deltaBean, String lang) {
		// Only one module name is ever added.
		List<String> result = new ArrayList<String>();
		Set<String> availableTypes = new HashSet<String>();
		ArrayList<TlaPattern> patterns = getAllPatternsFromSPSSML(deltaBean, availableTypes);
		// get(0) relies on getPatternsFromSPSSML never returning an empty list.
		result.add(patterns.get(0).getMainModuleName(lang));
		return result;
	}
	
}
