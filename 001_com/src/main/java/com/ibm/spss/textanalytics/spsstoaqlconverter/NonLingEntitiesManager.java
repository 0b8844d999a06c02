/*
 * Turns non-linguistic entity definitions (regex macros, plus named regex entities with case and
 * accent flags and a part-of-speech tag) into two AQL modules for one language. Definitions come
 * either from a parsed SPSSML bean or from native text lines, and are loaded into the two instance
 * lists that every generator reads afterwards, so loading must happen before generation.
 * generateAqlFromSPSSML drives the whole path: load, write nonling_<lang>.aql, then write
 * pos_<lang>.aql, or copy an embedded module for "jpp". Macro expansion is applied both when
 * regexes are checked for validity and when they are emitted, so both see the same text. Entities
 * are looked up by name case-insensitively.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import com.ibm.spss.textanalytics.utils.FileContentProvider;
import com.qualara.rosetta.spssml.SPSSMLDefBean;
import com.qualara.rosetta.spssml.SPSSMLDefGroupBean;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLTypeBean;
import com.qualara.rosetta.spssml.SPSSMLTypesBean;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NonLingEntitiesManager 
{

	private final static Logger log = LogManager.getLogger(NonLingEntitiesManager.class.getName());

	/**
	 * Macros in load order; expandMacro substitutes them in this order on every pass, so one macro
	 * may reference another defined before or after it.
	 */
	List<NonLingMacro> lNonLingMacros 			= new ArrayList<NonLingMacro>();
	/**
	 * Entities in load order; the generated views and unions follow this order.
	 */
	List<NonLingEntity> lNonLingEntities 	= new ArrayList<NonLingEntity>();

	
	/**
	 * Sample driver: reads an SPSSML file as UTF-8 into a raw bean, collects the PoS tags found in
	 * English language dictionaries under the current directory, and writes both modules under
	 * ./textAnalytics/src/pos_en. Errors are only printed.
	 */
	@SuppressWarnings("nls")
	public static void main(String[] args) 
	{
		try 
		{
			BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream("C:\\Users\\sampleuser\\Documents\\spss_dicts\\extract_input.xml"), "UTF-8"));

			SPSSMLRawBean bean = new SPSSMLRawBean();
			SPSSMLXercesReader xercesReader = new SPSSMLXercesReader();
			
			xercesReader.readSPSSML(stream, bean);
			
			// Generate a pos_en treatment which contains as Nonlings all the PoS which exist in the language dictionary
			Set<String> lLangDictPoses = LangDicsManager.getPosesFromLangDicts(".", "en");
			NonLingEntitiesManager myNonLingEntitiesManager = new NonLingEntitiesManager();
			myNonLingEntitiesManager.generateAqlFromSPSSML(bean, "en",".", lLangDictPoses, true);
			
		} catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} catch (IOException e) 
		{
			e.printStackTrace();
		} catch (SPSSMLHelperException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Loads the bean into this manager, then writes the nonling module before the pos module,
	 * because the pos module selects from the <entity>_Consolidated and Nonling_<lang> views
	 * defined in the nonling module. Both generator calls may modify the caller's PoS set. Returns
	 * true whenever it does not throw.
	 */
	public boolean generateAqlFromSPSSML(SPSSMLRawBean bean, String lang, String outputDir, Set<String> lLangDictPoses, boolean bextractNonLing) throws IOException 
	{
		// Loading replaces both lists, so calling this twice on one manager does not accumulate
		// entities.
		Set<String> lnonling_pos = loadFromSPSSML(bean,lang);

		String dir = outputDir + "/textAnalytics/src/pos_" + lang; //$NON-NLS-1$ //$NON-NLS-2$
		File file = new File(dir);
		// The directory is created first because FileOutputStream cannot open a file whose parent
		// folder is missing.
		file.mkdirs();
		String path = dir + "/nonling_" + lang + ".aql";

		BufferedWriter aql = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));

		generateNonLingModule(aql,lang,lnonling_pos, lLangDictPoses);

		aql.close();

		dir = outputDir + "/textAnalytics/src/pos_" + lang; //$NON-NLS-1$ //$NON-NLS-2$
		file = new File(dir);
		file.mkdirs();
		
		// Japanese uses a fixed embedded pos module
		if (lang.equals("jpp"))
		{
			// For "jpp" the nonling module has already been written to pos_jpp, but the pos module
			// is the embedded file saved as pos_ja/pos_ja.aql, and generatePosModule is not
			// called.
			List<String> aqlPosJa = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/pos_ja.aql"); //$NON-NLS-1$
			SPSSToAQLConverter.saveAqlInFile(aqlPosJa,outputDir + "/textAnalytics/src/pos_ja/" + "pos_ja.aql"); //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
	
		
		path = dir + "/pos_" + lang + ".aql";
		aql = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8")); //$NON-NLS-1$

		// generatePosModule removes "s" from lnonling_pos and "all_hyphen", "s_compound" and "all"
		// from lLangDictPoses, so the caller's sets come back changed.
		generatePosModule(aql,lang, lnonling_pos,lLangDictPoses,bextractNonLing);

		aql.close();

		return true;
	}

	private Set<String>  loadFromSPSSML(SPSSMLRawBean bean, String lang)
	{
		// Reset objects to avoid possible duplications
		lNonLingMacros 			= new ArrayList<NonLingMacro>();
		lNonLingEntities 	= new ArrayList<NonLingEntity>();
		
		loadMacrosFromSPSSML(bean, lang);

		loadEntitiesFromSPSSML(bean,lang);

		Set<String> lnonling_pos =  loadPosFromSPSSML(bean);

		return lnonling_pos;
	}

	/**
	 * Walks text services named Extractor, then child groups with role NONLINGUISTIC_ENTITIES,
	 * then their MACRO groups; each def there becomes one macro named after the def. Role and
	 * service names are compared case-insensitively.
	 */
	private void loadMacrosFromSPSSML(SPSSMLRawBean bean, String lang)
	{

		Iterator<?> itextService = bean.getTextServices().iterator();
		while( itextService.hasNext() )
		{
			SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean) itextService.next();
			if (textServiceBean.getName().equalsIgnoreCase("Extractor"))
			{
				Iterator<?> idefGroup = textServiceBean.getDefGroups().iterator();
				while( idefGroup.hasNext() )
				{
					SPSSMLDefGroupBean defGroupBean = (SPSSMLDefGroupBean) idefGroup.next();
					if (defGroupBean.getRole().equalsIgnoreCase("NONLINGUISTIC_ENTITIES"))
					{
						Iterator<?> idefGroup2 = defGroupBean.getDefGroups().iterator();
						while( idefGroup2.hasNext() )
						{
							SPSSMLDefGroupBean defGroup2Bean = (SPSSMLDefGroupBean) idefGroup2.next();
							if (defGroup2Bean.getRole().equalsIgnoreCase("MACRO"))
							{
								Iterator<?> idef = defGroup2Bean.getDefs().iterator();
								while( idef.hasNext() )
								{
									SPSSMLDefBean defBean = (SPSSMLDefBean) idef.next();
									String name = defBean.getName();

									// When a def holds several values the last one wins; with none
									// the macro expands to an empty string.
									String exp = "";
									Iterator<?> ival = defBean.getVals().iterator();
									while( ival.hasNext() )
									{
										SPSSMLValBean valBean = (SPSSMLValBean) ival.next();
										exp = valBean.getV();
									}

									addMacro(name, exp);
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Same walk as the macro loader, but keeps REGEX groups whose lang is the requested one,
	 * "all", or empty while the bean's own lang matches. Example: bean lang "en" and a group with
	 * lang "" is kept for "en" and dropped for "fr".
	 */
	private void loadEntitiesFromSPSSML(SPSSMLRawBean bean, String lang)
	{
		
		String mainLang = bean.getLang(); // take care of lang="" in this case the lang of the treatment is equal to the one of the defgroup
		Iterator<?> itextService = bean.getTextServices().iterator();
		while( itextService.hasNext() )
		{
			SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean) itextService.next();
			if (textServiceBean.getName().equalsIgnoreCase("Extractor"))
			{
				Iterator<?> idefGroup = textServiceBean.getDefGroups().iterator();
				while( idefGroup.hasNext() )
				{
					SPSSMLDefGroupBean defGroupBean = (SPSSMLDefGroupBean) idefGroup.next();
					if (defGroupBean.getRole().equalsIgnoreCase("NONLINGUISTIC_ENTITIES"))
					{
						Iterator<?> idefGroup2 = defGroupBean.getDefGroups().iterator();
						while( idefGroup2.hasNext() )
						{
							SPSSMLDefGroupBean defGroup2Bean = (SPSSMLDefGroupBean) idefGroup2.next();
							if (defGroup2Bean.getRole().equalsIgnoreCase("REGEX") &&
									// filter on lang or all or lang at default for a lang with no variants
									(defGroup2Bean.getLang().equalsIgnoreCase(lang) || 
											defGroup2Bean.getLang().equalsIgnoreCase("all") ||
											(defGroup2Bean.getLang().equalsIgnoreCase("") && mainLang.equalsIgnoreCase(lang))))
							
							{
								
								// Check possible duplication
								NonLingEntity nonlingentity = getNonLingEntitiyByName(defGroup2Bean.getName());
								// The first group with a given name wins. The comparison ignores
								// case, so "Email" and "EMAIL" count as duplicates.
								if (nonlingentity != null)
								{
									log.warn("Duplicated NonLingEntity " + defGroup2Bean.getName() + " not allowed (skipped)");
									continue;
								}
								
								NonLingEntity current_NonLingEntity = addEntity(defGroup2Bean.getName());
								// The counter only advances on regexp defs, so defs "regexp" and
								// "regexp2" become regexes "regexp_1" and "regexp2_2". Defs with
								// any other name are ignored.
								int idregexp = 1;
								Iterator<?> idef2 = defGroup2Bean.getDefs().iterator();
								while( idef2.hasNext() )
								{
									SPSSMLDefBean defBean = (SPSSMLDefBean) idef2.next();

									if (defBean.getName().equalsIgnoreCase("caseSensitive"))
									{
										// A missing value leaves "0", and only an exact "1"
										// enables the flag. The same rule applies to
										// accentSensitive below.
										String val = "0";
										Iterator<?> ival = defBean.getVals().iterator();
										while( ival.hasNext() )
										{
											SPSSMLValBean valBean = (SPSSMLValBean) ival.next();
											val = valBean.getV();
										}
										current_NonLingEntity.setCaseSensitive((val.equals("1")) ? true : false);
									}
									else if (defBean.getName().equalsIgnoreCase("accentSensitive"))
									{
										String val = "0";
										Iterator<?> ival = defBean.getVals().iterator();
										while( ival.hasNext() )
										{
											SPSSMLValBean valBean = (SPSSMLValBean) ival.next();
											val = valBean.getV();
										}
										current_NonLingEntity.setAccentSensitive((val.equals("1")) ? true : false);
									}
									else if (defBean.getName().startsWith("regexp"))
									{
										String val = "";
										Iterator<?> ival = defBean.getVals().iterator();
										while( ival.hasNext() )
										{
											SPSSMLValBean valBean = (SPSSMLValBean) ival.next();
											val = valBean.getV();
										}

										current_NonLingEntity.addRegExp(defBean.getName() + "_" + idregexp, val);
										idregexp++;
									}

								}

							}
						}
					}
				}
			}
		}
	}

	/**
	 * Only NONLING type groups count, and only types whose name matches an entity that is already
	 * loaded. Entities must therefore be loaded first, or the set stays empty. If the same name
	 * appears again, the later PoS overwrites the entity's earlier one, while both PoS values stay
	 * in the returned set.
	 */
	public Set<String> loadPosFromSPSSML(SPSSMLRawBean bean)
	{
		Set<String> lnonling_pos = new HashSet<String>();
		Iterator<?> itypes = bean.getTypess().iterator();
		while( itypes.hasNext() )
		{
			SPSSMLTypesBean typesBean = (SPSSMLTypesBean) itypes.next();

			if (typesBean.getRole().equalsIgnoreCase("NONLING"))
			{
				Iterator<?> itype = typesBean.getTypes().iterator();
				while( itype.hasNext() )
				{
					SPSSMLTypeBean typeBean = (SPSSMLTypeBean) itype.next();
					String name = typeBean.getName();
					NonLingEntity nonlingentity =  getNonLingEntitiyByName(name);
					if (nonlingentity != null)
					{
						lnonling_pos.add(typeBean.getPoses());
						nonlingentity.setPos(typeBean.getPoses());
					}
				}
			}
		}

		return lnonling_pos;
	}

	/**
	 * Unlike the SPSSML path, the lists are not reset here, so entities and macros are appended to
	 * whatever is already loaded. PoS lines are read last because they attach to entities by name.
	 */
	public Set<String>  loadFromNativeFiles(String[] nonling, String[] nonling_pos)
	{
		loadMacrosFromNativeFile(nonling);

		loadEntitiesFromNativeFile(nonling);

		Set<String> lnonling_pos = loadPosFromNativeFile(nonling_pos);

		return lnonling_pos;

	}


	/**
	 * Lines starting with # are skipped. The [macros] header (any case) switches collection on,
	 * and the first other bracketed line stops the scan. Macros are therefore only read when
	 * [macros] is the first section.
	 */
	private void loadMacrosFromNativeFile(String[] text)
	{

		boolean bmacro = false;
		for (String line : text)
		{
			if (line.startsWith("#")) {continue;} //$NON-NLS-1$

			if (line.equalsIgnoreCase("[macros]")) { bmacro = true;}
			else if (line.startsWith("[")) { break;} 
			if (bmacro)
			{
				int isep = line.indexOf('=');
				// Requires a non-empty name before the first '='. The value is trimmed but the
				// name is not. Example: "DIGIT= [0-9]" gives name "DIGIT" and value "[0-9]".
				if (isep > 0)
				{
					String name = line.substring(0,isep);
					String exp = line.substring(isep+1).trim();
					addMacro(name,exp);
				}
			}
		}

	}

	private void addMacro(String name, String value)
	{
		NonLingMacro macro = new NonLingMacro(name,value);
		lNonLingMacros.add(macro);
	}

	/**
	 * Every bracketed line other than [macros] opens a new entity. Key=value lines before the
	 * first such header, including the macro lines, are ignored. No duplicate check is done on
	 * this path.
	 */
	private void loadEntitiesFromNativeFile(String[] text)
	{
		boolean bentity = false;
		NonLingEntity current_NonLingEntity = null;
		for (String line : text)
		{
			if (line.startsWith("#")) {continue;} //$NON-NLS-1$
			if (line.equalsIgnoreCase("[macros]")) {continue; }

			if (line.startsWith("["))
			{
				bentity = true;
				// Strips the first and last characters, so "[Email]" names the entity "Email".
				String entity = line.substring(1,line.length()-1);

				current_NonLingEntity = addEntity(entity);
			}

			if (bentity)
			{
				int isep = line.indexOf('=');
				if (isep > 0)
				{
					String name = line.substring(0,isep);
					String value = line.substring(isep+1).trim();


					if (current_NonLingEntity != null)
					{
						if(name.equals("caseSensitive"))
						{
							current_NonLingEntity.setCaseSensitive((value.equals("1")) ? true : false);
						}
						else if(name.equals("accentSensitive"))
						{
							current_NonLingEntity.setAccentSensitive((value.equals("1")) ? true : false);
						}
						else  
						{
							// Any key other than the two flags becomes a regex named exactly by
							// the key, with no counter suffix. Flag keys are case-sensitive here,
							// unlike the SPSSML path.
							current_NonLingEntity.addRegExp(name, value);
						}
					}
				}
			}

		}

	}

	/**
	 * Accepts tab-separated lines with exactly three fields: entity name, an ignored middle field,
	 * and PoS. Example: "Email\tx\tn" adds "n" and tags Email with it. The PoS is added to the set
	 * even when no entity of that name exists.
	 */
	public Set<String> loadPosFromNativeFile(String[] nonling_pos)
	{
		Set<String> lnonling_pos = new HashSet<String>();
		for (String line : nonling_pos)
		{
			if (line.startsWith("#")) {continue;} //$NON-NLS-1$
			String tokens[] = line.split("\t");
			if (tokens.length == 3)
			{
				String name = tokens[0];
				String pos = tokens[2];
				lnonling_pos.add(pos);
				// need to set the pos for the corresponding NonLing entity
				NonLingEntity nonlingentity =  getNonLingEntitiyByName(name);
				if (nonlingentity != null)
				{
					nonlingentity.setPos(pos);
				}
			}
		}
		return lnonling_pos;
	}

	/**
	 * Linear scan that ignores case and returns the first match, or null.
	 */
	private NonLingEntity getNonLingEntitiyByName(String name)
	{
		for (NonLingEntity nlentity : lNonLingEntities)
		{
			if (nlentity.getName().equalsIgnoreCase(name))
			{
				return nlentity;
			}
		}
		return null;
	}

	private NonLingEntity addEntity(String name)
	{

		NonLingEntity entity = new NonLingEntity(name);
		lNonLingEntities.add(entity);

		return entity;
	}


	public void loadFromSPSSML(String[] spssml)
	{
		
	}

	/**
	 * Emits module pos_<lang> in a fixed order. First come per-PoS unions of entity views, then
	 * each such PoS merged with its dictionary view, a fallback noun view, and per-dictionary-PoS
	 * unconsolidated views. After these come a compound-and-hyphen view, a consolidated and
	 * exported view per dictionary PoS, and a pos_Z union. It selects from views defined in other
	 * modules (pos_base_and_forced_*, Nonling_<lang>), whose names follow the same
	 * <prefix>_<pos>_<lang> pattern.
	 */
	public void generatePosModule(BufferedWriter aql, String lang, Set<String> lnonling_pos, Set<String> lLangDictPoses, boolean bextractNonLing) throws IOException
	{
		aql.write("-- -----------------------------------------------------"); aql.newLine();
		aql.write("-- auto generated by NonLingEntitiesManager::generatePosModule"); aql.newLine();
		aql.write("-- -----------------------------------------------------"); aql.newLine();

		aql.newLine();

		aql.write("module pos_" + lang + ";"); aql.newLine();
		aql.newLine();

		// 's' not allowed
		lnonling_pos.remove("s");
		// Each PoS carried by an entity gets one view Nonling_pos_<pos>_<lang> unioning that
		// entity's _Consolidated views. Entity PoS is matched case-insensitively.
		for (String nonling_pos : lnonling_pos)
		{
			aql.write("-- Nonling with PoS " + nonling_pos); aql.newLine();
			aql.write("create view Nonling_pos_" + nonling_pos + "_" + lang + " as"); aql.newLine();

			boolean first = true;
			for (NonLingEntity nonling : lNonLingEntities)
			{
				if (nonling.getPos().equalsIgnoreCase(nonling_pos))
				{
					if (!first) {aql.write("union all"); aql.newLine();}

					// Only put parenthesis if more than one nonling has this PoS
					int nbpos = getNbNonLingWithPos(nonling_pos);
					if (nbpos > 1) {aql.write("(");} 
					aql.write("select " + nonling.getNameForView(lang) + "_Consolidated.partOfSpeech from " + nonling.getNameForView(lang) + "_Consolidated");
					if (nbpos > 1) {aql.write(")");}
					aql.newLine();
					first = false;
				}
			}
			aql.write(";"); aql.newLine();
		}

		aql.newLine();

		// NONLING to be taken into account  pos_base_and_forced dictionaries for the corresponding pos


		for (String nonling_pos: lnonling_pos)
		{
			// 's' not allowed
			if (nonling_pos.equals("s"))
			{
				continue;
			}
			aql.write("create view pos_" + nonling_pos + "_with_nonling_unconsolidated_" + lang + " as");
			aql.newLine();
			
			// If the language dictionaries know this PoS, the dictionary view and the nonling view
			// are unioned, each in parentheses. Otherwise only the nonling view is selected.
			if (lLangDictPoses.contains(nonling_pos))// only for a PoS existing in the dictionary for this language
			{
				aql.write("(select pos_base_and_forced_" + nonling_pos + "_" + lang +".partOfSpeech as partOfSpeech from pos_base_and_forced_" + nonling_pos + "_" + lang + ")");
				aql.newLine();
				aql.write("union all");
				aql.newLine();
				aql.write("(");
			}
					
			aql.write("select Nonling_pos_" + nonling_pos + "_" + lang +".partOfSpeech as partOfSpeech from Nonling_pos_" + nonling_pos + "_" + lang);
			if (lLangDictPoses.contains(nonling_pos)) 
			{
				aql.write(")");
			}
			aql.write(";");
			aql.newLine();

			aql.newLine();

			// Consolidates the combined spans LeftToRight, so overlapping dictionary and nonling
			// matches reduce to one span.
			aql.write("create view pos_base_and_forced_" + nonling_pos + "_with_nonling_" + lang + " as");
			aql.newLine();
			aql.write("select * from pos_" + nonling_pos + "_with_nonling_unconsolidated_" + lang);
			aql.newLine();
			aql.write("consolidate on pos_" + nonling_pos + "_with_nonling_unconsolidated_" + lang + ".partOfSpeech using 'LeftToRight';");
			aql.newLine();

			aql.newLine();
		}

		// When no entity carries "n", this still defines and exports
		// pos_base_and_forced_n_with_nonling_<lang> by passing dictionary nouns straight through.
		if (!lnonling_pos.contains("n"))
		{
			aql.write("create view pos_base_and_forced_n_with_nonling_" + lang + " as");
			aql.newLine();
			String vname = "pos_base_and_forced_n_" + lang;
			aql.write("select " + vname + ".partOfSpeech as partOfSpeech from " + vname + ";");

			aql.newLine();
			aql.newLine();
			aql.write("export view pos_base_and_forced_n_with_nonling_" + lang + ";");
			aql.newLine();
			aql.newLine();
		}





		// Each dictionary PoS except all_hyphen, all and n gets pos_<pos>_unconsolidated_<lang>.
		// It reads the with_nonling view when some entity carries that PoS, and the plain
		// dictionary view otherwise.
		for (String pos : lLangDictPoses)
		{
			if (pos.equals("all_hyphen")) { continue;}
			if (pos.equals("all")) { continue;}
			if (pos.equals("n")) { continue;} // n is already treated
			// Do merge all dic and nonling
			// trick to add nonling to pos_
			if (lnonling_pos.contains(pos))
			{



				aql.write("create view pos_" + pos + "_unconsolidated_" + lang + " as"); aql.newLine();
				String vname = "pos_base_and_forced_" + pos + "_with_nonling_" + lang;
				aql.write("select " + vname + ".partOfSpeech from " + vname + ";");

				aql.newLine();
				aql.newLine();
			}
			else // normal treatment
			{
				aql.write("create view pos_" + pos + "_unconsolidated_" + lang + " as"); aql.newLine();
				String vname = "pos_base_and_forced_" + pos + "_" + lang;
				aql.write("select " + vname + ".partOfSpeech from " + vname + ";");

				aql.newLine();
				aql.newLine();
			}

			aql.write("-- output view pos_" + pos + "_unconsolidated_" + lang + ";"); aql.newLine();

			aql.newLine();
		}

		// treat pos_base_and_forced_all_compound_lang independently

		lLangDictPoses.remove("all_hyphen");
		lLangDictPoses.remove("s_compound");
		lLangDictPoses.remove("all");

		aql.write("create view pos_base_and_forced_all_compound_and_hyphen_" + lang + " as"); aql.newLine();

		aql.write("(select P.partOfSpeech from pos_base_and_forced_all_compound_" + lang + " P)"); aql.newLine();
		aql.write("union all"); aql.newLine();
		aql.write("(select P.partOfSpeech from pos_base_and_forced_all_hyphen_" + lang + " P)"); aql.newLine();
		
		// Only when nonling extraction is requested are the entity concepts added, renamed to
		// partOfSpeech so the union columns line up.
		if (bextractNonLing)
		{
			aql.write("union all"); aql.newLine();
			aql.write("(select P.concept as partOfSpeech from Nonling_" + lang + " P)"); aql.newLine();
		}
		
		aql.write(";"); aql.newLine();

		// "m" reads pos_m_unconsolidated, which may include nonling spans, while every other PoS,
		// n included, reads its dictionary view. Each is then unioned with the compound-and-hyphen
		// spans and consolidated LeftToRight.
		for (String pos : lLangDictPoses)
		{
			aql.write("create view pos_" + pos + "_and_all_compound_unconsolidated_" + lang + " as"); aql.newLine();


			if (pos.equals("m"))
			{
				aql.write("(select P.partOfSpeech from pos_" + pos + "_unconsolidated_" + lang + " P)"); aql.newLine();
			}
			else
			{
				aql.write("(select P.partOfSpeech from pos_base_and_forced_" + pos + "_" + lang + " P)"); aql.newLine();
			}
			aql.write("union all"); aql.newLine();
			aql.write("(select P.partOfSpeech from pos_base_and_forced_all_compound_and_hyphen_" + lang + " P);"); aql.newLine();


			aql.newLine();

			aql.write("create view pos_" + pos + "_and_all_compound_" + lang + " as"); aql.newLine();
			aql.write("select * from pos_" + pos + "_and_all_compound_unconsolidated_" + lang + ""); aql.newLine();
			aql.write("consolidate on pos_" + pos + "_and_all_compound_unconsolidated_"+ lang + ".partOfSpeech using 'LeftToRight';"); aql.newLine();

			aql.newLine();

			// The final view joins the base spans against the consolidated spans on equal extent.
			// Base spans that consolidation dropped in favour of a compound or hyphen span are
			// therefore not returned.
			aql.write("create view pos_" + pos + "_" + lang + " as"); aql.newLine();
			aql.write("select A.partOfSpeech as partOfSpeech");
			aql.newLine();
			if (pos.equals("m"))
			{
				aql.write("from pos_" + pos + "_unconsolidated_" + lang + " A, pos_" + pos + "_and_all_compound_" + lang + " B");
			}
			else
			{
				aql.write("from pos_base_and_forced_" + pos + "_" + lang + " A, pos_" + pos + "_and_all_compound_" + lang + " B");
			}
			aql.newLine();
			aql.write("where Equals(A.partOfSpeech, B.partOfSpeech);");
			aql.newLine();

			aql.newLine();
			aql.write("export view pos_" + pos + "_" + lang + ";");
			aql.newLine();

			aql.newLine();

			aql.write("-- output view pos_" + pos + "_" + lang + ";");
			aql.newLine();

			aql.newLine();
		}


		aql.write("create view pos_Z_" + lang + "_unclean as"); aql.newLine();


		boolean first_time = true;
		// Works on a copy so that removing s, n and u does not alter the dictionary set. "m" is
		// added because m-marked lemmas may be proposed as nouns.
		Set<String> lcandidateForPoSZ_unclean = new HashSet<String>(lLangDictPoses);

		lcandidateForPoSZ_unclean.remove("s");
		lcandidateForPoSZ_unclean.remove("n");
		lcandidateForPoSZ_unclean.remove("u");
		lcandidateForPoSZ_unclean.add("m"); // The m marked lemma as well as nonling can be proposed as nouns


		// keep single-character PoS only
		Set<String> lcandidateForPoSZ = new HashSet<String>();
		// Example: {v, a, m, s_compound} gives {v, a, m}, and the multi-character tag is dropped.
		for (String pos : lcandidateForPoSZ_unclean)
		{
			if (pos.length() == 1)
			{
				lcandidateForPoSZ.add(pos);
			}
		}

		for (String pos : lcandidateForPoSZ)
		{

			if (!first_time) {aql.write("union all"); aql.newLine();}

			// Parentheses are added only when more than one candidate is unioned.
			if (lcandidateForPoSZ.size() > 1){aql.write("(");}
			aql.write("select P.partOfSpeech from pos_" + pos + "_" + lang + " P");
			if (lcandidateForPoSZ.size() > 1){aql.write(")");}
			aql.newLine();

			first_time = false;

		}
		aql.write(";");
		aql.newLine();

		aql.newLine();

		aql.write("-- output view pos_Z_" + lang + "_unclean;");
		aql.newLine();

		aql.newLine();


	}


	/**
	 * Runs checkValidity first so that isValid and getValidRegExps reflect the compile results.
	 * Each valid entity then gets one extract view per valid regex, an optional priority union,
	 * and an exported <entity>_Consolidated view. Finally, Nonling_<lang> unions all entities and
	 * is always exported.
	 */
	public void generateNonLingModule(BufferedWriter aql, String lang, Set<String> lnonling_pos, Set<String> lLangDictPoses ) throws IOException
	{
		aql.write("-- -----------------------------------------------------"); aql.newLine();
		aql.write("-- auto generated by NonLingEntitiesManager::generateNonLingModule"); aql.newLine();
		aql.write("-- -----------------------------------------------------"); aql.newLine();

		aql.newLine();

		aql.write("module pos_" + lang + ";"); aql.newLine();
		aql.newLine();

		checkValidity();

		boolean bValidNonLings = false;
		for (NonLingEntity nonling : lNonLingEntities)
		{

			if (!nonling.isValid()) { continue;}

			bValidNonLings = true;

			for (NonLingEntityRegExp regexp : nonling.getValidRegExps())
			{
				aql.write("create view " + nonling.getNameForView(lang)); 
				// The regex name is appended only when the entity has several valid regexes, so a
				// single-regex entity's extract view takes the bare entity view name.
				if (nonling.getValidRegExps().size()  > 1) { aql.write("_" + regexp.getName());}
				aql.write(" as"); aql.newLine();
				aql.write("extract"); aql.newLine();
				// The regex is trimmed and macro-expanded here exactly as in checkValidity. The
				// slashes inside macro values are escaped because AQL delimits the regex with '/'.
				aql.write("regex /" + expandMacro(regexp.getRegexp().trim()) + "/"); aql.newLine();
				// The case flag is added only for case-insensitive entities. The accent flag is
				// not used in the output.
				if (!nonling.isCaseSensitive()){aql.write("with flags 'CASE_INSENSITIVE'"); aql.newLine();}
				aql.write("on between 1 and 40 tokens in D.text as partOfSpeech"); aql.newLine(); // TODO see if 40 is ok
				aql.write("from Doc_" + lang + " D"); aql.newLine();
				// skip matches glued to separators or inside numbers such as 50.40 or 50,40
				aql.write("having Not(MatchesRegex(/[^\\p{Space}][:\\/-]|[0-9][.,]/, LeftContext(partOfSpeech, 2)))"); aql.newLine();
				// Example: in "50.40", a match on "40" has left context "0.", and a match on "50"
				// has right context ".4", so both are rejected. Likewise, "a/b" rejects "b"
				// through its left context "a/".
				aql.write("and Not(MatchesRegex(/[:\\/-][^\\p{Space}]|[.,][0-9]/, RightContext(partOfSpeech, 2)));"); aql.newLine();
				aql.newLine();

			}


			// In case of more than one we need to consolidate
			if (nonling.getValidRegExps().size()  > 1)
			{

				// Priority levels number the regexes 1, 2, … in their load order, and the
				// consolidation below reads them from priorityLevel.
				int i = 1;

				// Put the union corresponding to the nonling
				boolean first_time = true;
				aql.write("create view " + nonling.getNameForView(lang) + " as"); aql.newLine();
				for (NonLingEntityRegExp regexp : nonling.getValidRegExps())
				{
						if (!first_time) {aql.write("union all"); aql.newLine();}
						aql.write("(select " + i + " as priorityLevel, R.partOfSpeech as partOfSpeech from " + nonling.getNameForView(lang) + "_" + regexp.getName() + " R)"); aql.newLine();
						i++;
						first_time = false;
				}
				aql.write(";");
				
				aql.newLine();

				aql.newLine();

				aql.write("-- output view " + nonling.getNameForView(lang) + ";"); aql.newLine();

				aql.newLine();
				
			}	

			
			// With one regex this is a plain copy of the entity view. With several it is the union
			// consolidated LeftToRight with priority.
			aql.write("create view " + nonling.getNameForView(lang) + "_Consolidated" + " as"); aql.newLine();
			aql.write("select * from " + nonling.getNameForView(lang)); aql.newLine();
			if (nonling.getValidRegExps().size()  > 1)
			{
				aql.write("consolidate on " + nonling.getNameForView(lang) + ".partOfSpeech using 'LeftToRight' with priority from " + nonling.getNameForView(lang) + ".priorityLevel;"); aql.newLine();
			}
			else
			{
				aql.write(";"); aql.newLine();
			}

			aql.newLine();

			aql.write("export view " + nonling.getNameForView(lang) + "_Consolidated" + ";"); aql.newLine();
			aql.newLine();

			aql.write("-- output view " + nonling.getNameForView(lang) + "_Consolidated" + ";"); aql.newLine();
			aql.newLine();

		}

		if (bValidNonLings)
		{
			boolean first_time = true;
			aql.write("create view Nonling_union_unconsolidated_" + lang + " as"); aql.newLine();
			for (NonLingEntity nonling : lNonLingEntities)
			{

				if (!nonling.isValid()) { continue;}

				if (!first_time) {aql.write("union all"); aql.newLine();}

				String consolidated = "";
				if (nonling.getValidRegExps().size()  > 1) { consolidated = "_Consolidated";}

				// The parentheses decision counts all loaded entities, including invalid ones, not
				// just the ones written.
				if (lNonLingEntities.size() > 1){aql.write("(");}
				// typeName is emitted as a quoted string literal. Single-regex entities are read
				// from the plain view and multi-regex ones from _Consolidated.
				aql.write("select '" + nonling.getTypeName() + "' as typeName, " + nonling.getNameForView(lang) + consolidated + ".partOfSpeech as concept from " + nonling.getNameForView(lang) + consolidated);
				if (lNonLingEntities.size() > 1){aql.write(")");}
				aql.newLine();


				first_time = false;

			}
			aql.write(";");
			aql.newLine();

			aql.newLine();

			aql.write("-- output view Nonling_union_unconsolidated_" + lang + ";");
			aql.newLine();

			aql.newLine();


			aql.write("create view Nonling_union_" + lang + " as"); aql.newLine();
			aql.write("select * from Nonling_union_unconsolidated_" + lang + " V"); aql.newLine();
			// Overlaps between different entities are resolved LeftToRight on the concept span.
			aql.write("consolidate on V.concept using 'LeftToRight';"); aql.newLine();
			aql.newLine();

			aql.write("create view Nonling_" + lang + " as"); aql.newLine();
			aql.write("select * from Nonling_union_" + lang + " V;"); aql.newLine();
			aql.newLine();
		}
		else
		{
			// We only  need to ensure this view will return nothing
			aql.write("-- We only  need to ensure this view will return nothing");
			aql.newLine();
			// The fallback keeps the same two columns, typeName and concept, so views that select
			// from Nonling_<lang> compile whether or not any entity was valid.
			aql.write("create view Nonling_" + lang + " as");
			aql.newLine();
			aql.write("select D.text as typeName, D.text as concept from Doc_" + lang + " D");
			aql.newLine();
			aql.write("where Equals(D.text, 'fooEmptyNonLing');");
			aql.newLine();
			aql.newLine();

		}
		aql.write("export view Nonling_" + lang + ";"); aql.newLine();
		aql.newLine();

		aql.write("-- output view  Nonling_" + lang + ";");
		aql.newLine();

		aql.newLine();


	}


	/**
	 * Check validity of the regexp, warn user and set to invalid if not valid
	 * An NonLing entity is valid as soon as 1 regexp is valid
	 */
	private void checkValidity() 
	{
		// Java's regex compiler is used as the syntax check. A compile failure marks only that
		// regex invalid, and one successful regex marks the whole entity valid.
		for (NonLingEntity nonling : lNonLingEntities)
		{
			for (NonLingEntityRegExp regexp : nonling.getRegExps())
			{
				String sregexp = expandMacro(regexp.getRegexp().trim());
				try
				{
					Pattern.compile(sregexp);
					nonling.setValid(true);
				}
				catch (PatternSyntaxException e)
				{
					// TODO to AQL Warning
					log.warn("error in non ling regexp (skipped) " + nonling.getName() + "/" + regexp.getName() + ": " + e);
					regexp.setValid(false);
				} 
			}
		}

	}

	
	/**
	 * Counts the entities whose PoS equals the argument, ignoring case.
	 */
	private int getNbNonLingWithPos(String nonling_pos)
	{
		int nb = 0;
		for (NonLingEntity nonling : lNonLingEntities)
		{
			if (nonling.getPos().equalsIgnoreCase(nonling_pos))
			{	
				nb++;
			}
		}
		return nb;
	}

	/**
	 * Expands macros repeatedly until nothing changes, since a macro can refer to other macros.
	 * @param regexp
	 * @return
	 */
	private String expandMacro(String regexp)
	{

		// Each pass substitutes every "$(name)" occurrence, and the loop stops when a pass changes
		// nothing. Example with D="[0-9]" and DD="$(D)$(D)": "$(DD)" becomes "$(D)$(D)", then
		// "[0-9][0-9]", then stops. Macro definitions must not refer to themselves, directly or
		// through others.
		String prev_regexp = "";
		while (!prev_regexp.equalsIgnoreCase(regexp))
		{
			prev_regexp = regexp;
			for (NonLingMacro nlmacro : lNonLingMacros)
			{
				String s = "$(" + nlmacro.getName() + ")";
				regexp = regexp.replace(s, nlmacro.getValue().replace("/", "\\/"));
			}
		}

		// patch to avoid matching -/.
		// patch to avoid matching , space
		// patch to fix extraneous space before or after parentheses
		regexp = regexp.replace("[ -]?", "([-]?|[ ]*)");
		regexp = regexp.replace("[ .,]?", "([.,]?|[ ]*)");
		// Turns one optional space into any number of spaces.
		regexp = regexp.replace("[ ]?", "[ ]*");


		// Allows zero or more spaces between adjacent groups instead of exactly one. Example: "(a)
		// (b)" becomes "(a)[ ]*(b)".
		regexp = regexp.replace(") (", ")[ ]*(");
		regexp = regexp.replace("* (", "*[ ]*(");
		
		return regexp;
	}

	
	/**
	 * Returns true when the delta bean holds any non-linguistic macro or entity for the language.
	 * @param deltaBean
	 * @return
	 */
	public boolean isGenerateAqlRequired(SPSSMLRawBean deltaBean, String lang) 
	{
		loadFromSPSSML(deltaBean, lang);
		return (!lNonLingMacros.isEmpty() || !lNonLingEntities.isEmpty());
	}


}
