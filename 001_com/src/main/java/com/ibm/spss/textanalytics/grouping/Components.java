package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.utils.CSVParser;
import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.ibm.spss.textanalytics.utils.PerfTimer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Holds the components (word forms) of the grouping word list, indexed by form
 * and by diacritic-stripped form, and links them to one another.
 */
public class Components { 

	private static final Logger log = LogManager.getLogger(Components.class.getName());

	private int totalNbOcc = 0;

	public static final String FILE_FIELD_SEP = ",";

	private ComponentLinker  componentLinker;
	private Language lang = null;
	private CSVParser csvParser = null;
	private Dictionary dictionary = null;

	private Map<String,Component> componentMap; // Map from form to component
	private Map<String,Component> strippedComponentMap;

	private ComponentLinkManager componentLinkManager;
	private boolean testKeyBasedGrouping = false;

	/** Returns a new Components object for use in non-large data cases.
	 * Represents the "world" of the components that can be found in the dictionary.
	 * 
	 * @param dictionary Dictionary
	 * @return Components object
	 */
	public static Components newInstance_MEMORY(Dictionary dictionary) {
		// The in-memory variant keeps both component maps on the heap.
		return new Components(false, dictionary, new ComponentLinkManager_MapDB_Mem());
	}

	/** Returns a new Components object for use in large data cases. This uses the disk cache mechanism.
	 * 
	 * @param dictionary Dictionary
	 * @return Components object
	 */
	public static Components newInstance_DISK(Dictionary dictionary) {
		// The disk variant keeps both component maps in temporary MapDB files.
		return new Components(true, dictionary, new ComponentLinkManager_MapDB_DB());
	}

	/** Returns a new Components object for use in large data cases. This uses the disk cache mechanism.
	 * 
	 * @param dictionary Dictionary
	 * @param storageDir String name of the directory
	 * @return Components object
	 */
	public static Components newInstance_LUCENE(Dictionary dictionary, String storageDir) {
		return new Components(true, dictionary, new ComponentLinkManager_Lucene(storageDir));
	}

	/** Instantiates a new Components object.
	 * @param useDisk determines whether to use mapDB's file-based storage
	 * @param dictionary used to lookup language components for looking up compound words and the lead component of a word
	 * @param linkManager manager of the links between components
	 */
	private Components(boolean useDisk, Dictionary dictionary, ComponentLinkManager linkManager) {
		if (dictionary!=null) {
			lang = dictionary.getLanguage();
			this.dictionary = dictionary;
		}	
		// The maps are built before this object is handed to the link manager and the linker, so
		// anything they read through it already has its maps.
		initComponentMap(useDisk);
		initStrippedMap(useDisk);

		componentLinkManager = linkManager;
		linkManager.setComponents(this);
		// The linker variant follows the same disk or memory choice as the maps.
		componentLinker= (useDisk) ? ComponentLinker.newInstance_DISK(this, dictionary) : ComponentLinker.newInstance_MEMORY(this, dictionary);
	}

	/** Creates componentMap, which is indexed by component form
	 * @param onDisk a boolean which is true when addressing large data situations
	 */
	private void initComponentMap(boolean onDisk) {

		DB componentDb=null;
		if (onDisk) {
			File mapdbFile=null;
			try {
				mapdbFile = File.createTempFile("mapdb", null);
			} catch (IOException e1) {		
				e1.printStackTrace();
			}
			// The map lives in a temporary file that MapDB deletes when the DB closes, including
			// at JVM shutdown. Values stored here go through MapDB serialization.
			componentDb = DBMaker.newFileDB(mapdbFile).closeOnJvmShutdown().transactionDisable().deleteFilesAfterClose().cacheDisable().make();
			componentMap=componentDb.createHashMap("gworlist").<String, Component>make();
		} else {
			// do this in heap
			componentDb = DBMaker.newMemoryDB().closeOnJvmShutdown()
					.transactionDisable()
					.make();
			componentMap = new HashMap<String,Component>();
		}
	}

	/** Initialize stripped map **/
	private void initStrippedMap(boolean onDisk) {
		DB strippedMapDB = null;
		if (onDisk) {

			File strippedMapDBFile = null;

			try {
				strippedMapDBFile = File.createTempFile("mapdb", null);
			} catch (IOException e1) {		
				e1.printStackTrace();
			}
			strippedMapDB = DBMaker.newFileDB(strippedMapDBFile).closeOnJvmShutdown()
					.transactionDisable().deleteFilesAfterClose().cacheDisable().make();

			// This disk-backed stripped map is separate from componentMap and has its own
			// temporary file.
			strippedComponentMap = strippedMapDB.createHashMap("strippedMap").make();
		} else {
			strippedMapDB = DBMaker.newMemoryDB().closeOnJvmShutdown()
					.transactionDisable()
					.deleteFilesAfterClose()
					.cacheDisable()
					.make();
			strippedComponentMap = new HashMap<String,Component>();
		}

	}

	ComponentLinkManager getComponentLinkManager() {
		return componentLinkManager;
	}

	/** Returns a component with the given form, or failing that, one with the same stripped form.
	 * Returns null if neither is in the internal maps. 
	 * @param form case sensitive componentName
	 * @return Component component with matching form
	 */
	public Component get (String form) {
		Component c = componentMap.get(form); 
		if (c!=null) {
			return c;
		}
		// The fallback covers a form that reaches here without diacritics while the stored form
		// has them.
		return getStripped(form); // In case the definitive form is missing diacritics
	}

	/** Adds the given component to the map of components.
	 * If a component with the same form already exists, then over-writes it.
	 * @param node Component object
	 * @return always true
	 */
	public boolean add (Component node) {
		String form = node.getForm();
		componentMap.put(form, node);
		// This dereferences dictionary, so add, getStripped and getOrCreate need a Components
		// built with a non-null dictionary.
		String strippedForm = dictionary.stripDiacritics(form);
		// Only forms that change when stripped go into strippedComponentMap. Adding "José" stores
		// "Jose" -> José; adding "Jose" stores nothing there. A later form with the same stripped
		// key overwrites the earlier one.
		if (!strippedForm.equals(form)) {
			strippedComponentMap.put(strippedForm, node);
		}

		return true;
	}

	/** Get the correctly spelled form for this component, if any 
	 * @param comp
	 * @return This component's correct form, or null */
	Component getCorrectlySpelledForm(Component comp) {
		return componentLinkManager.getCorrectlySpelledForm(comp);
	}

	/** Return the lead component for an incoming misspelled component, or incoming correctly spelled component, where exists
	 * @param comp Incoming Component 
	 * @param bFollowDerivation 
	 * @return leadComp of incoming component
	 */
	public Component getLeadComp(Component comp, boolean bFollowDerivation) {
		return componentLinkManager.getLeadComp(comp, bFollowDerivation);			
	}

	/** Deliver the components linked from this component. 
	 * @param comp
	 * @return components linked from this component */
	public Iterable<Component> getHAS_BASE(Component comp) {
		return componentLinkManager.getHAS_BASE(comp);
	}

	/** Returns an iterator over all components.
	 * @return components 
	 */
	Iterator<Component> getComponents () {
		// The order is the backing map's order and is not sorted.
		return componentMap.values().iterator();
	}

	/** Returns a component whose name is the same as that of the given component when diacritical marks are stripped from both.
	 * If there are many such components, return one of them.  
	 * e.g. José matches both "José" and "Jose" => return one of them.
	 * @param form String form of a component
	 * @return Component with a matching stripped form
	 */
	public Component getStripped(String form) {
		String stripped = dictionary.stripDiacritics(form);
		return strippedComponentMap.get(stripped); // whatever happens to be here
	}

	/** Returns the component with the given case sensitive componentName. 
	 * Create a new component when none exists in the local store which really means componentMap.
	 * @param form String form of a component
	 * @return Component with given form
	 */
	public Component	getOrCreate (String form) {
		// Because get falls back to the stripped map, asking for "Jose" after "José" was added
		// returns the "José" component instead of creating a "Jose" one.
		Component comp = this.get(form);
		if (comp==null) {
			comp = new Component(form);
			add(comp);
		}
		return comp;
	}

	/** Load all the components that make up the given term to the component list
	 * @param term
	 */
	public void	addComponents (Term term) {
		for (Component comp :  term.getComponents()) {
			// Components are looked up or created by name, so the term's own Component objects are
			// not stored.
			getOrCreate(comp.getName()); // No-op if already there
		}
	}

	/** Link all the components to one another.
	 * @param bAlsoLinkByDerivation Whether to also link by derivation
	 * @throws GrouperException
	 * @throws StorageException 
	 */
	public void	link(boolean bAlsoLinkByDerivation) throws GrouperException, StorageException {		
		componentLinker.link(bAlsoLinkByDerivation);		
	}

	public Language getLang() {
		return lang;
	}

	public void setLang(Language lang) {
		this.lang = lang;
	}

	/** Gets the total # of component occurrences
	 * @return
	 */
	public int getTotalNbOcc() {
		return totalNbOcc;
	}

	/** Returns the approximate size of the configured grouping word list with some early exiting
	 * @param threshold Break off after a threshold number of entries to reduce i/o for example
	 * @param envProvider Environment provider, used to access the word list
	 * @return true if the word list has >= threshold entries; false otherwise or on error
	 * @throws GrouperException
	 */
	public static boolean globalWordListSizeIsGreaterThan(int threshold, GrouperEnvirProvider envProvider) throws GrouperException {
		int nbLinesLoaded = 0;

		try {
			CSVParser csvParser = new CSVParser();
			InputStream inputStream = envProvider.getGlobalWordList();
			if (inputStream==null) {
				log.warn("grouping: no global word list to count");
				return false;
			}

			csvParser.open(inputStream);

			List<String> line=null;
			while ((line = csvParser.next()) != null) {				
				// Pre-increment means the check fires on the threshold-th line. With threshold 3,
				// it returns true while reading the third line. With threshold 0 or less, any
				// non-empty list returns true at its first line, and an empty list returns false.
				if (++nbLinesLoaded >= threshold) {
					return true;
				} 			
			}
			csvParser.close();
		} catch (IOException x) {
			System.err.format("IOException: %s%n", x);
		}

		return false;
	}

	/** Load the components in the global word list provided by the given environment provider
	 * @param envProvider Environment provider, used to access the global word list
	 * @throws GrouperException
	 */
	public void loadComponentList(GrouperEnvirProvider envProvider) throws GrouperException	{
		try {
			csvParser = new CSVParser();
			InputStream inputStream = envProvider.getGlobalWordList();
			if (inputStream==null) {
				log.warn("grouping: no global word list to load");
				return;
			}

			csvParser.open(inputStream);

			List<String> line=null;
			// Columns are: form, an optional occurrence count (default 1), and an optional flag
			// where only "1" marks an extracted term.
			while ((line = csvParser.next()) != null) {				
				loadLine(line);
			}
			csvParser.close();
		} catch (IOException x) {
			System.err.format("IOException: %s%n", x);
		}

	}

	/**
	 * This is a slimmer record that holds the form as UTF-8 bytes. It is filled only by
	 * loadLineLite.
	 */
	static class ComponentLite {
		private static final long serialVersionUID = 1L;

		private int				nbOcc = 0;				
		private boolean    isExtractedTerm = false;
		private byte[] form;
		private int nbTerms = 0;
		private boolean isKnown = false;

	}



	/**
	 * Keys are byte arrays, which hash and compare by identity, so every loaded line adds its own
	 * entry, even for a repeated form.
	 */
	Map<byte[],ComponentLite> term2comp = new HashMap<byte[],ComponentLite>();
	Charset utf8 = Charset.forName("UTF-8");

	private void loadLineLite(List<String> line) throws IOException	{

		String compForm = line.get(0).trim(); // desc definition= Petrol, col 1
		byte[] form = compForm.getBytes(utf8);
		compForm = null;
		ComponentLite component = new ComponentLite();
		component.form=form;
		term2comp.put(form,component);
		int nbOccs = 1;
		if (line.size() > 1) {
			nbOccs = Integer.parseInt(line.get(1).trim()); // desc definition= 195, col 2	
		}
		component.nbOcc = nbOccs;
		totalNbOcc += nbOccs;

		if (line.size() > 2) {
			//desc definition= 0, col 3		
			component.isExtractedTerm = line.get(2).trim().equals("1");		
		}
		component.nbTerms= 1; // VITAL	   

	}

	/**
	 * Field initializers run in declaration order, so this map exists only if testKeyBasedGrouping
	 * is already true where it is declared; otherwise it stays null, and loadLine must not reach
	 * key2cnt.
	 */
	Map<String, Integer> key2cnt = (testKeyBasedGrouping  ? new HashMap<String,Integer>() : null);
	private void loadLine(List<String> line) throws IOException	{		
		
		String compForm = line.get(0).trim(); // desc definition= Petrol, col 1
		if (testKeyBasedGrouping  ) {

			Set<String> otherForm = dictionary.getLexicalException(compForm, LinkType.HAS_BASE);
			if (otherForm==null) {
				otherForm = dictionary.getLexicalException(compForm, LinkType.DERIVED_FROM);
			}
			String fkey = null;
			if (otherForm!= null) {
				System.out.println(compForm + " => " + otherForm);
				// A set with several forms gives whichever element its iterator returns first.
				String otherFormString = otherForm.iterator().next();
				fkey = MorphoUtils.makeFuzzyKey(otherFormString);
			} else {
				fkey = MorphoUtils.makeFuzzyKey(compForm);
			}
			// In key-based mode, a line whose fuzzy key is shorter than 2 is skipped entirely, so
			// its form never becomes a component.
			if (fkey.length() < 2)	{
				return; // too short
			}
			int lenKey = 2;
			// Lines are counted by the first two characters of the fuzzy key.
			String key = fkey.substring(0, lenKey);
			Integer cnt = key2cnt.get(key);
			key2cnt.put(key, cnt==null ? 1 : cnt+1);
		}
		Component component = getOrCreate(compForm);
		// This resets the flag first, so a form loaded again without a third column loses a flag
		// set by an earlier line.
		component.setExtractedTerm (false);
		int nbOccs = 1;
		if (line.size() > 1) {
			// A non-numeric count throws NumberFormatException, which is not an IOException and so
			// is not caught by the loading loops.
			nbOccs = Integer.parseInt(line.get(1).trim()); // desc definition= 195, col 2	
		}
		// The count is overwritten, while totalNbOcc keeps adding. Lines "car,5" and "car,3" leave
		// car with nbOcc 3 and totalNbOcc 8.
		component.setNbOcc( nbOccs);
		totalNbOcc += nbOccs;

		if (line.size() > 2) {
			//desc definition= 0, col 3		
			component.setExtractedTerm (line.get(2).trim().equals("1"));		
		}
		// Each loaded line counts as exactly one term, whatever its occurrence count.
		component.setNbTerms(1); // VITAL	   
	}

	/** Save the components in componentMap to the given file.
	 * @param componentList The file to save the components to
	 */
	public void writeComponentList(File componentList) {
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(componentList));

			for (Component component : componentMap.values()) {

				// Each line holds the form and nbTerms, not nbOcc. Line order follows the map's
				// iteration order.
				writer.write(component.getForm()+ FILE_FIELD_SEP + component.getNbTerms());
				writer.newLine();
			}
			writer.close();
		}
		catch(IOException x) {
			System.err.format("IOException: %s%n", x);
		}

	}



	int test_loading(String  filepath,
			int maxLines
			) {
		int nbLines = 0;

		try {
			csvParser = new CSVParser();
			csvParser.open(filepath);

			List<String> line=null;
			while ((line = csvParser.next()) != null) {				
				loadLine(line);

				if (nbLines >= maxLines) {
					break;
				}
				nbLines++;
				// Progress is logged every 100000 lines.
				if (nbLines % 100000==0) {
					log.info(nbLines);
				}
			}

			csvParser.close();
		} catch (IOException x) {
			System.err.format("IOException: %s%n", x);
		}

		return nbLines;
	}


	int test_loading_lite(String  filepath,
			int maxLines
			) {
		int nbLines = 0;

		try {
			csvParser = new CSVParser();
			csvParser.open(filepath);

			List<String> line=null;
			while ((line = csvParser.next()) != null) {				
				loadLineLite(line);

				if (nbLines >= maxLines) {
					break;
				}
				nbLines++;
				if (nbLines % 100000==0) {
					log.info(nbLines);
				}
			}

			csvParser.close();
		} catch (IOException x) {
			System.err.format("IOException: %s%n", x);
		}

		return nbLines;
	}


	public static void main(String[] args) throws GrouperException, StorageException {

		//=====================================================
		// Initialization
		//=====================================================

		System.out.println("OS properties:"+System.getProperty("os.arch"));

		Dictionary dictionary = new Dictionary(Language.en);
		dictionary.loadGoWords();

		String bigFilePath = "./testData/gwordlist_wikipedia.txt";
		String STORAGE_DIR = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/enron";

		Components components = Components.newInstance_MEMORY(dictionary);
		PerfTimer timer = new PerfTimer();		
		timer.start();


		int maxWordsToLoad = 7000000;
		int nbLines= components.test_loading(bigFilePath, maxWordsToLoad) ;

		timer.printSecs("Loaded "+nbLines+" lines");

		System.out.println("Stripped component map size: " +components.strippedComponentMap.size());
		System.out.println("Component map size: " +components.componentMap.size());


		boolean createDiskCache = true;
		System.out.println("Linking ...");
		components.link(createDiskCache);
		timer.printSecs("Linking ... DONE");

		//=======================================================================
		// ADD A COMPOUND ANALYSER
		//=======================================================================
		CompoundAnalyser compoundAnalyser = null;

		compoundAnalyser =  CompoundAnalyser.newInstance_MEMORY(components, dictionary);

		int maxCompleteSolutions = 10;
		compoundAnalyser.setMaxCompleteSolutions(maxCompleteSolutions);
		CompoundAnalyser.Split_Parameters compoundAnalyserSplitParams = new CompoundAnalyser.Split_Parameters();
		compoundAnalyserSplitParams.minNbOcc = 3;
		compoundAnalyserSplitParams.componentsMustBeTerms = true;
		compoundAnalyserSplitParams.skipWordsContainingDigits = true;
		compoundAnalyserSplitParams.minimumComponentLength = 3;
		compoundAnalyserSplitParams.maxSplitSize = 4;	
		compoundAnalyserSplitParams.useRightToLeftAnalysis = false;

		compoundAnalyser.setSplitParameters(compoundAnalyserSplitParams);
		CompoundAnalyser.Join_Parameters compoundAnalyserJoinParams = new CompoundAnalyser.Join_Parameters();
		compoundAnalyserJoinParams.solidFormMustBeATerm = true;
		compoundAnalyserJoinParams.minimumComponentLength = 2;
		compoundAnalyser.setJoinParameters(compoundAnalyserJoinParams);

		log.info("Compound analysis (Split) ...");
		compoundAnalyser.analyse_Split();
		log.info("compound analysis (Split) completed");

		timer.printCumulSecs();

	}

}
