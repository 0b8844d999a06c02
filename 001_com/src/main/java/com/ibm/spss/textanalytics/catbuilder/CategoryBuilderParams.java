package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.TextUnit;
import com.ibm.spss.textanalytics.catbuilder.graph.Type;
import com.ibm.spss.textanalytics.catbuilder.graph.Types;
import com.ibm.spss.textanalytics.parameters.ParameterException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Parameters for Category Builder
 *
 */
public class CategoryBuilderParams {

    private static final Logger logger = LogManager.getLogger(CategoryBuilderParams.class.getName());

	/**
	 * Constructor. Build default parameters object
	 */
	public CategoryBuilderParams() {

	}

	/**
	 * Constructor. Build parameters object  from named SPSSML file
	 *
	 * @param paramsFilePath Path to named SPSML file
	 */
	public CategoryBuilderParams(String paramsFilePath) throws CategoryBuilderException {

		try {
			loadFromSPSSML(paramsFilePath);
		} catch (ParameterException e) {
			throw new CategoryBuilderException(e);
		}
	}

	/**
	 * Constructor. Build parameters object from SPSSML in an input stream
	 *
	 * @param inputStream The input stream with the SPSSML
	 */
	public CategoryBuilderParams(InputStream inputStream) throws CategoryBuilderException {

		try {
			loadFromSPSSML(inputStream);
		} catch (ParameterException e) {
			throw new CategoryBuilderException(e);
		}
	}


	public static class CategoryParams
	{
	    enum Strategy { FROM_LINKS, FROM_DOC_FREQUENCY, FROM_OCC_FREQUENCY, FROM_TYPED_CONCEPTS, FROM_BEST_CLUSTERS, FROM_PARTITION };
	    enum KindOfDescriptor { TERM, CONCEPT, TYPE, DOCUMENT };									// DOCUMENT: for Associator
	    enum CorpusLevel { FILE_LEVEL, DOC_LEVEL, SEG_LEVEL, AUTO_LEVEL };							// unit for PPR
	    enum CoocMeasure { COWORD, DICE };															// default is COWORD
	    enum CoocWindowUnit { CHARACTERS, TERMS, NONE };


	    String language = "en";

	    Language getLanguage() { return Language.valueOf(language); }

		KindOfDescriptor eKindOfDescriptor = KindOfDescriptor.TERM;									//See the enum definition above
		Strategy strategy = Strategy.FROM_LINKS;													//The default strategy uses links recorded in an LinkRepository

		boolean bWantOntologyInOutput = false;														//obsolete?
		boolean bWantTaxonomyInOutput = true;														//Generate a taxonomy
		boolean bWantNewCategories = true;															//obsolete?

		boolean bWantClustersInOutput = false;														//Ignore
		boolean bLinkByCooccurrence = false;														//obsolete? - this is done from within the LinkRepository
		boolean bLinkByInclusion = false;															//obsolete?
		boolean bLinkBySemantics = false;															//obsolete?
		boolean bLinkByDerivation = false;															//obsolete?
		boolean bAllowUnitermDerivation = false;													//obsolete?

	    boolean bWantNonClassifiedInOutput = false;													//Add a category for orphans - used by Text Grouper

	    boolean wantANDCatsInOutput = false;														//Ignore

	    public boolean bUsePatterns = false;														// This is used by the Synthesis where we create a default category for each Pattern
		boolean m_bGroupTLsByTopic = true;															//Look at the Link Repository

	    int iMaxSteps = 2;
	    int iMaxTopLevelCats = 30;
	    int iInternalMinNbD = 1;

	    int iMinNbD = 1;

	    public List<TypeNameCombination> getAllowedCoocTypeNamePairs() { return eAllowedCoocTypeNamePairs; }

	    //Not present in UI. Similar to typeNameCombinations
	    List<TypeNameCombination> eAllowedCoocTypeNamePairs = new ArrayList<CategoryParams.TypeNameCombination>();
	    public Set<String> eExcludedCoocTypeNames = new HashSet<String>();
	    boolean bComputeTermSimilarity = false;

	    /**
	     * The minimum acceptable co-occurrence for a rule to be accepted (context=document)
	     */
	    public int iMinCoocSupport = 2;

	    /**
	     * The coocSupport associated to a category - not present in UI
	     */
	    int iMinSetCoocSupport = this.iMinCoocSupport;

	    /**
	     * Ignore
	     */
	    public float iMinCoocSupportPercent = -1;

	    /**
	     * Ignored
	     */
	    public int iMaxCoocSupport = Integer.MAX_VALUE;

	    /**
	     * Ignored
	     */
	    public float iMaxCoocSupportPercent = -1;

	    /**
	     * Only used once
	     */
	    public CoocMeasure eCoocMeasure = CoocMeasure.COWORD;

	    /**
	     * Context in which to measure the co-occurrences.
	     */
	    public TextUnit eCoocTextUnit = TextUnit.DOCUMENT;

	    /**
	     * The minimum acceptable similarity for a rule to be accepted. Measure context is eCoocTextunit
	     */
	    public int iMinCoocValue = 30;

	    /**
	     * The unit for measuring window size.
	     */
	    public CoocWindowUnit eCoocWindowUnit = CoocWindowUnit.CHARACTERS;

	    public int iCoocWindowSize = 80;

	    int iMinLinkValue = 20;

	    public int getMinLinkValue(){ return iMinLinkValue; }

	    /**
	     * Maximum number of concepts for which co-occurrences will be computed
	     */
	    int iMaxConceptsForCoocs = 10000000;

	    /**
	     * Maximum number of categories in the taxonomy
	     */
	    int iMaxTaxonomyCats = 10000000;

	    /**
	     * The maximum number of children a parent can have
	     */
	    int iMaxCatChildren = 30;

	    /**
	     * The maximum number of levels of a taxonomy.
	     */
	    int iMaxTaxonomyDepth = 20;

	    /**
	     * The maximum number of categories to which a descriptor can be assigned
	     */
	    int iMaxCatForADescriptor = 1;

	    /**
	     * The maximum number of descriptors to form a category
	     */
	    int iMaxDescriptorsPerCoocRule = 3;

	    /**
	     * The minimum number of descriptors in a category to keep it.
	     */
	    int iMinElementsPerCat = 2;

	    // topic descriptor category starting point. Can be embedded in a larger taxonomy (useful in Grouper)
	    // Could eventually refine the current criterion for end-level creation

	    /**
	     * Ignore
	     */
	    boolean bGroupTLsByTopic = true;

	    /**
	     * Top Level topic name for categories by regrouping categories on topics (and optionlly copying).
	     */
	    String sTLTopicTypeName = "Unknown";

	    /**
	     * The maximum number of elements in a category
	     */
	    int iMaxElementsPerCat = 50;

	    /**
	     * The top-level category to create unless suppressed. Default is UNCATEGORIZED.
	     */
	    String sNonClassifiedCatName = "UNCATEGORIZED";

	    /**
	     * For the Grouper. Look for Top levels. Probably ignored. UI handles top levels and groups by Topic
	     */
	    boolean bStartFromUnused = false;

	    boolean bEnforceSemanticPriority = true;
	    boolean bWantTLWeakening = true;
	    int iMaxSearchDistance = 3;

	    int iMaxExtension = 5;


	    boolean bAllowInferredComponents = true;


	    /**
	     *  Set for ignoring certain types when looking for potential categories
	     */
	    Set<String> excludedTypeNamesSemanticNet = new HashSet<String>();

	    public void setExcludedTypesSemanticNet()
	    {
	    	List<String> vDefaultNames = new ArrayList<String>();
	    	vDefaultNames.add("Budget");
	    	vDefaultNames.add("Percent");
	    	vDefaultNames.add("Time");
	    	vDefaultNames.add("Date");
	    	vDefaultNames.add("Positive");				// children of Qualifier (HR_MT_List)
	    	vDefaultNames.add("Contextual Qualifier");
	    	vDefaultNames.add("Contextual");			// children of Qualifier
	    	vDefaultNames.add("IP");					// These are used for Web Crawler test
	    	vDefaultNames.add("Currency");
	    	vDefaultNames.add("SocialSecurityNumber");
	    	vDefaultNames.add("Negative Qualifier");
	    	vDefaultNames.add("PhoneNumber");			// end Web Crawler test
	    	vDefaultNames.add("Positive Qualifier");
	    	vDefaultNames.add("Negative");				// children of Qualifier
	    	vDefaultNames.add("Uncertain Qualifier");
	    	vDefaultNames.add("Aminoacid");
	    	vDefaultNames.add("email");					// These 2 are used for Web Crawler test
	    	vDefaultNames.add("url");					// end Web Crawler test
	    	vDefaultNames.add("Protein");
	    	vDefaultNames.add("Uncertain");				// children of Qualifier
	    	vDefaultNames.add("Weights-Measures");		// In appro init
	    	vDefaultNames.add("Weights_Measures");		// old format; should be kept as a back-up
	    	this.excludedTypeNamesSemanticNet.addAll(vDefaultNames);
	    }

	    /**
	     * The Category necessary component
	     *
	     */
	    public static class TypeNameCombination{
	    	//Not used
	    	int nbDoc = 0;

	    	/**
	    	 * A list of Type names
	    	 */
	    	List<String> typeNames;

	    	TypeNameCombination(String nbDoc, List<String> typeNames) {
	    		if (nbDoc.isEmpty())
	    			this.nbDoc = -1;
	    		else
	    		    this.nbDoc = Integer.parseInt(nbDoc);

	    		this.typeNames = typeNames;
	    	}

	    	TypeNameCombination(List<String> typeNames){
	    		this.nbDoc = -1;
	    		this.typeNames = typeNames;
	    	}

	    	public List<String> getTypeNames(){ return typeNames; }

	    	public int indexOf(String typeName){ return typeNames.indexOf(typeName); }
	    	public int indexOf(Type type){ return typeNames.indexOf(type.getName()); }



			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + ((typeNames == null) ? 0 : typeNames.hashCode());
				return result;
			}
			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (getClass() != obj.getClass())
					return false;
				TypeNameCombination other = (TypeNameCombination) obj;
				if (typeNames == null) {
					if (other.typeNames != null)
						return false;
				} else if (!typeNames.equals(other.typeNames))
					return false;
				return true;
			}
			@Override
			public String toString() {
				return "TypeNameCombination [typeNames=" + typeNames + "]";
			}
	    }

	    /**
	     * List of Type necessary component for a category
	     */
	    List<TypeNameCombination> typeNameCombinations = new ArrayList<TypeNameCombination>();

	    public List<TypeNameCombination> getAllowedTypeNameCombinations(){ return typeNameCombinations; }

	    Set<String> mentionedInASelectedCombination = new HashSet<String>();


		public Set<String> getAllowedTypeNames() {
			return mentionedInASelectedCombination;
		}

	    public Set<String> isAllowedTypeName(String typeName){
	    	return mentionedInASelectedCombination;
	    }

	    public void addAllowedTypeName(String typeName){
	    	mentionedInASelectedCombination.add(typeName);
	    }

	    CorpusLevel eCorpusLevel = CorpusLevel.AUTO_LEVEL;

	    boolean bExtendCatsFromSpe = false;
	    boolean bExtendCatsFromAssoc = false;
	    boolean bExtendCatsFromCooc = false;
	    boolean bExtendCatsFromGen = false;
	    boolean bExtendCatsFromName = false;
	    public boolean bExtendCatsFromAnnotation = false;

	    /**
	     * execute processsing as an Import
	     */
	    public boolean bExtendFromImport = false;
	    boolean bSimplifyDescriptions = false;

	    public boolean simplifyDescriptions() {
			return this.bSimplifyDescriptions ;
		}


		public boolean extendCatsFromSpe()
	    {
			return this.bExtendCatsFromSpe ;
	    }


	    public boolean extendCatsFromCooc()
	    {
			return bExtendCatsFromCooc ;
	    }


	    public boolean wantToExtendDescriptors()
	    {
			return (bExtendCatsFromAssoc || bExtendCatsFromCooc || bExtendCatsFromSpe || bExtendCatsFromGen) ;
	    }

	    public boolean wantToExtendNameOrAnnotation()
	    {
			return (bExtendCatsFromName || bExtendCatsFromAnnotation) ;
	    }


	    public boolean wantToExtend()
	    {
			return (wantToExtendDescriptors() || wantToExtendNameOrAnnotation()) ;
	    }

	    public int getMaxExtension() { return iMaxExtension; }

	    // This is not for simply generating categories but for improving them (word searching, extension or association)
	    boolean wantImprovedCategories()
	    {
			return  (bExtendCatsFromName
				 ||  bExtendCatsFromAnnotation
				 ||  bExtendCatsFromSpe
				 ||  bExtendCatsFromAssoc
				 ||  bExtendCatsFromCooc
				 ||  bExtendCatsFromGen
				 ||	 bSimplifyDescriptions
				 ||  bGeneralizeWStar) ;
	    }


	    boolean bMergeCategories = true;


	    boolean bComputeAndSaveLinksInRepository = false;
	    int iMaxLingLinksForThisCorpus = 10000;
	    int iMaxCoocLinksForThisCorpus = 10000;
	    int iMaxLingLinksByConcept = 80;
	    boolean bWorkWithMinCoocLinksByConcept = false;
	    int iMinCoocLinksByConcept = 20;
	    int iMaxCoocLinksByConcept = 80;
	    public boolean bIgnoreDiacritics = true;								// diacritics are ignored by default
	    boolean m_bAllowInferredComponents = true;
	    int iMinAttestedCompLength = 3;
	    int iMinInferredCompLength = 3;
	    int iMaxInferredPercentage = 50;										// 50%=half inferred components
	    int iMinInferredCompTerms = 2;											// number of inferred components a category is allowed to have
	    int iMinAttestedCompTerms = 1;											// number of attested components a category is allowed to have
		int iMinAttestedCompNbOcc = 2;											// min frequency an attested component must satisfy in order to provide an attested category
	    boolean bGeneralizeWStar = false;
	    boolean bGeneralizeWStarAggressively;
	    boolean bGeneralizeAStar;

	    // generalize |term, term| categories to |term, Type| categories odnly if the term is a predefined one;
	    public boolean bGeneralizeTerm2Type = true;

	    boolean generalizeCategories = false;

	    public void setGeneralizeCategories(boolean generalizeCategories) {
			this.generalizeCategories = generalizeCategories;
		}

		public boolean wantToGeneralize() {
			return (this.bGeneralizeWStar) ;
		}

	    boolean wantToGeneralizeOnly()
	    {
			return wantToGeneralize() && ! wantNewCategories() && ! wantToExtendDescriptors() ;
	    }

	    public boolean wantNewCategories() { return bWantNewCategories; }

        public void setWantNewCategories(boolean wantNewCategories) { bWantNewCategories = wantNewCategories; }

        public boolean inclusionAlgorithm()    { return bLinkByInclusion; }
        public boolean semanticsAlgorithm()    { return bLinkBySemantics; }

        public boolean  wantNonClassifiedInOutput() { return this.bWantNonClassifiedInOutput; }
        public boolean wantANDCatsInOutput() { return wantANDCatsInOutput ; }

	    /**
	     * Use a pattern set in input to generate categories
	     *
	     * @return True if we use patterns to generate categories;
	     */
	    public boolean usePatterns() { return bUsePatterns; }

	    public TextUnit coocTextUnit() { return eCoocTextUnit; }

	    public int minCoocSupport() { return iMinCoocSupport; }

        public boolean wantToGroupTLsByTopic()
        {
        	return m_bGroupTLsByTopic && ! wantTypeDescriptors() && ! createCategoriesByFrequency() ;
        }

        public boolean createCategoriesByFrequency()
        {
        	return (getStrategy()==Strategy.FROM_DOC_FREQUENCY || getStrategy()==Strategy.FROM_OCC_FREQUENCY);
        }

        public boolean createCategoriesForConceptModel()
        {
        	return getStrategy() == Strategy.FROM_OCC_FREQUENCY;
        }

        public int getMaxTopLevelCats() { return iMaxTopLevelCats; }
        public int getMaxCatChildren() { return iMaxCatChildren; }
        public Strategy getStrategy() { return strategy; }

        public String getTLTopicTypeName(){
    		return sTLTopicTypeName;

    	}

        public boolean wantTermDescriptors()
        {
        	return (eKindOfDescriptor == KindOfDescriptor.TERM);
        }

        void setWantTermDescriptors()
        {
        	eKindOfDescriptor = KindOfDescriptor.TERM;
        }

        boolean wantConceptDescriptors()
        {
        	return (eKindOfDescriptor == KindOfDescriptor.CONCEPT);
        }

	    void setWantConceptDescriptors()
	    {
	    	eKindOfDescriptor = KindOfDescriptor.CONCEPT;
	    }


	    boolean wantTypeDescriptors()
	    {
	    	return (eKindOfDescriptor == KindOfDescriptor.TYPE);
	    }


	    void setWantTypeDescriptors()
	    {
	    	eKindOfDescriptor = KindOfDescriptor.TYPE;
	    }


	    KindOfDescriptor getKindOfDescriptor()
	    {
	    	return eKindOfDescriptor;
	    }


		public int getMinNbD(boolean bInternal) { return bInternal ? this.iInternalMinNbD : this.iMinNbD; }
		public void setMinNbD(int min,boolean bInternal){
			if (bInternal)
				this.iInternalMinNbD = min;
			else
				this.iMinNbD = min;
		}

		public String getNonClassifiedCatName() { return this.sNonClassifiedCatName; }

		public boolean mergeCategories() {
			return this.bMergeCategories;
		}

		public boolean startFromUnused() {
			return this.bStartFromUnused;
		}

		public boolean allowMultipleAssignments() {
			return (this.iMaxCatForADescriptor > 1);
		}

		public int getMinElementsPerCat() {
			return this.iMinElementsPerCat;
		}

		public void setMinElementsPerCat(int iMinElementsPerCat) {
			this.iMinElementsPerCat = iMinElementsPerCat;
		}

		public int getMaxElementsPerCat() {
			return this.iMaxElementsPerCat;
		}

	}

	/**
	 * Parameters for creating cluster
	 *
	 */
	public class ClusterParams {

	    int iMaxClusters = 25;
	    int iMaxClusterElements = 10;
	    int iMinClusterElements = 3;
	    int iMaxInternalLinks = 20;
	    int iMaxExternalLinks = 20;

		public int getMaxClusterElements() {
			return iMaxClusterElements;
		}

		public int getMinClusterElements() {
			return iMinClusterElements;
		}

		public void setMaxClusterElements(int nbMaxClusterElements) {
			this.iMaxClusterElements = nbMaxClusterElements;
		}

	    public int getMaxInternalLinks() {
			return iMaxInternalLinks;
		}

		public void setMaxInternalLinks(int nbMaxInternalLinks) {
			this.iMaxInternalLinks = nbMaxInternalLinks;
		}

		public int getMaxExternalLinks() {
			return iMaxExternalLinks;
		}

		public void setMaxExternalLinks(int nbMaxExternalLinks) {
			this.iMaxExternalLinks = nbMaxExternalLinks;
		}


	}

	/**
	 * Types used by the catagory builder.
	 */
	public Types inputTypes;

	/**
	 * Parameters for category creation
	 */
	public CategoryParams category;

	/**
	 * Parameters for cluster creation
	 */
	public ClusterParams cluster;

	{
		inputTypes = new Types();
        cluster = new ClusterParams();
        category = new CategoryParams();
	}



	/**
	 * Loads the data content of the Category Builder parameters object from SPSSML stream.
	 * @param inputStream stream with parameter data in SPSSML
	 * @throws ParameterException
	 */
	public void loadFromSPSSML(InputStream inputStream) throws ParameterException {

		// Create some SAX objects
		SAXParserFactory spf = SAXParserFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl",
                ClassLoader.getSystemClassLoader());
		spf.setNamespaceAware(true);
		ContentHandler handler = new CategoryBuilderParamsHandler(inputTypes, category , cluster);
		XMLReader xmlReader;
		try {
			BufferedReader  br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

			// Use the factory to get a parser, then use that to get a SAX reader
			SAXParser saxParser = spf.newSAXParser();
			// Set JAXP properties to disable external entity (DTD/Schema) access for XXE security vulnerabilities (warning: some of these properties are JDK version dependent)
			saxParser.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		    saxParser.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			xmlReader = saxParser.getXMLReader();

			// Register the ContentHandler - handler processes the xml elements into param fields
			xmlReader.setContentHandler(handler);

			// Start the parser on the input stream.
			xmlReader.parse(new InputSource(br));

		} catch (Exception e) {
			throw new ParameterException(e);
		}
	}

	/**
	 * Loads the data content of the Category Builder parameters object from a named SPSSML file.
	 * @param filePath path to SPSSML file
	 * @throws ParameterException
	 */
	public void loadFromSPSSML(String filePath) throws ParameterException {
		try {

			InputStream inputStream = new FileInputStream(filePath);
			loadFromSPSSML(inputStream);
		} catch (Exception e) {
			throw new ParameterException(e);
		}

	}



	//***************** TEST ONLY *********************
	public static void main (String[] args)
	{
		String inputSpssmlDir = "C:/Documents and Settings/testuser/workspace/CategoryBuilder/test_data/spssml/inputs";

		String inputSpssmlFile = inputSpssmlDir + "/BLD_music_ECM00124727_clsin.xml";

		CategoryBuilderParams cbp = new CategoryBuilderParams();
		try {
			cbp.loadFromSPSSML(inputSpssmlFile);
		} catch (ParameterException e) {
			e.printStackTrace();
		}

	}
}
