/*
 * Runs batch scoring of a corpus where each record is read from a text file. main turns paired
 * command-line flags into settings. init picks one TextScorerImpl, copies those settings into it
 * and calls load. scoreAllDocuments then reads records, sends each record's text to that
 * implementation and writes comma-separated rows. Until init creates the implementation, settings
 * live in this object's fields; after that, most setters and getters forward to the
 * implementation. The scoring parameter's interactive flag picks the output shape: one row per
 * ScoreRecord target, or Modeler rows built from the selected categories. init must run before
 * scoring or release, since those call the implementation without a null check.
 */
package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.Record;
import com.ibm.spss.textanalytics.extractor.RecordReader;
import com.ibm.spss.textanalytics.extractor.RecordReaderTextFile;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.ibm.spss.textanalytics.scoring.lucene.TextScorerLucene;
import com.ibm.spss.textanalytics.scoring.systemt.TextScorerIndexingSystemT;
import com.ibm.spss.textanalytics.scoring.systemt.TextScorerSystemT;
import com.ibm.spss.textanalytics.utils.TimeUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main class of the scoring/categorisation module.
 * The scoring itself is delegated to a TextScorerImpl implementation.
 */
public class SPSSTextScorer {
	private static final Logger log = LogManager.getLogger(SPSSTextScorer.class.getName());
	
	/**
	 * Language ids used when "-lang all" is given on the command line, instead of a
	 * comma-separated list.
	 */
	static String[] MODULE_LANGS = { "nl", "en", "fr", "de", "it", "es", "pt" };
	
	/**
	 * Backends that init can build when the Lucene branch for interactive scoring with a
	 * repository does not apply.
	 */
	public enum ScoringSolution {
		systemtIndexing, 
		systemTndexingAndScoring, 
		lucene
	};
	
	/**
	 * Fixed at compile time, so when the Lucene branch does not apply, init always builds
	 * TextScorerIndexingSystemT.
	 */
	private static final ScoringSolution SCORING_SOLUTION = ScoringSolution.systemtIndexing; 
	
	protected String inputPath = null;
	protected String outputPath = null; 
	/**
	 * Caps the loop index, which counts every record read, including those skipped by startDocs or
	 * DocsToSkip.
	 */
	protected int nbMaxRecords = 99999999; // max nb of records to score
	protected int startDocs = 0; 
	/**
	 * Holds zero-based record positions as decimal strings; scoreAllDocuments matches them with
	 * Integer.toString of the loop index, so "3,7" skips the fourth and eighth records read.
	 */
	protected Set<String> DocsToSkip = new HashSet<String>();
	/**
	 * Number of records between status lines. The counter starts at 0 and resets to 1, so with 10
	 * the lines print at records 10, 20, 30 and so on.
	 */
	protected int refreshRate = 10; // define the refresh rate for printing status msg
	protected String mode = "text";
	protected String inputEncoding = "UTF-8";
	
	private InputStream inputStream = null;
	/**
	 * Default values for the implementation; init pushes them into it. Before init, setters change
	 * only these fields.
	 */
	private String rootDir = ".";
	private String[] moduleLangs;
	private SPSSTextExtractor.CompilationMode compil = SPSSTextExtractor.CompilationMode.none;
	private String score = "concept";
	private String extractionWorkingDirectory;
	private SPSSScoringParameter scoringParameter = new SPSSScoringParameter();
	
	/**
	 * Created once, by the first init call. Later init calls reuse the same instance and only
	 * reapply settings and reload.
	 */
	private TextScorerImpl scorerImpl = null; 
	
	/**
	 * The text goes to the log4j logger at debug level, not to standard output, so it is visible
	 * only when debug logging is on for this class.
	 */
	private void showHelp()
	{
		String usage=""; 
		usage +="Usage: SPSSTextScorer  [genaql_options] -genaql[ <path>|[none]]\n";
		usage +=" \t\t[compil_options] -compil [all|concept|tla|[none]]\n";
		usage +="\t               (to compile a predefined set of AQL modules)\n";
		usage +="\t     or  SPSSTextScorer [scoring_options] -corpus <path>\n";
		usage +="\t               (to perform scoring of the corpus)\n";
		usage +="\t     or  SPSSTextScorer [compil_options] [scoring_options] -compil [none|all] -corpus <path>\n";
		usage +="\t               (to perform compilation followed by scoring of the corpus)\n";
		usage +="\n";
		usage +="where genaql_options includes:\n";
		usage +="\t\t -genaql[ <path>|[none]]\n";
		usage +="\t\t\t\tpath to spssml file (none if no AQL generation)\n";
		usage +="       -rootdir <rootdir having systemT/LanguageWare envir required for initialisation> [.]\n";
		usage +="where compil_options includes:\n";
		usage +="       -compil [base|concept|tla|all|[none]]\n";
		usage +="             set the group of AQL modules to compil\n";
		usage +="             base   = base module (udf)\n";
		usage +="             concept= all modules for concept extraction depending of the spssml input\n";
		usage +="             tla    = all modules for concept+tla extraction depending of the spssml input\n";
		usage +="             all    = all modules (base + spssml)\n";
		usage +="       -lang <list of language ids separated by ,> [en]\n";
		usage +="             set list of languages to compil AQL modules with\n";
		usage +="       -rootdir <rootdir having systemT/LanguageWare envir required for initialisation> [.]\n";
		usage +="\n";
		usage +="where scoring_options includes:\n";
		usage +="       -corpus <path> [null]\n";
		usage +="             set the path (text file) of input corpus the be processed\n";
		usage +="       -ini <path> [null]\n";
		usage +="             set the path to scoring initialisation file including scoring parameters\n";
		usage +="       -encoding <normalized name of encoding used by the input corpus> [UTF-8]\n";
		usage +="       -mode [[text]]\n";
		usage +="             set kind of input corpus to be processed\n";
		usage +="             text      = simple text file where each line will be treated as a record\n";
		usage +="             datacache = Text Analytics DataCache file (no more used)\n";
		usage +="       -corpuslang <language id> or auto [auto]\n";
		usage +="             set the language of the input corpus\n";
		usage +="             if 'auto' then a language identifier is used to identify the correct language\n";
		usage +="       -startdocs <record num to start extraction with> [0]\n";
		usage +="       -maxdocs <maximum number to score> [MAX_INT]\n";
		usage +="       -skipdocs <list of record num separated by ,> [null]\n";
		usage +="             set the list of record num to not extract even if beteen startdocs and maxdocs\n";
		usage +="\n";
		
		log.debug(usage);
	}
	

	/**
	 * Each flag takes the next argument as its value. A flag given last with no value throws
	 * ArrayIndexOutOfBoundsException, and unknown flags are skipped together with the token after
	 * them.
	 */
	public static void main(String[] args) {
		
		SPSSTextScorer myScorer = new SPSSTextScorer();
		String modelFileName = ""; 
		String repository = ""; 
	    System.out.println("SPSS TA Scorer Prototype for v18 - AQL Generation/Compilation/scoring Module Started (type -help for details).");
	    System.out.println("");
		
		// The step of two means "-help" is seen only at an even position, where a flag is
		// expected.
		for ( int i=0; i<args.length; i+=2)
		{
			if (args[i].equalsIgnoreCase("-help"))
			{
				myScorer.showHelp();
				return;
			}
			if (args[i].equalsIgnoreCase("-compil"))
			{
				// Enum valueOf is case-sensitive and throws IllegalArgumentException for a name
				// that is not a CompilationMode constant.
				myScorer.setCompil(SPSSTextExtractor.CompilationMode.valueOf(args[i+1]));
			}
			else if (args[i].equalsIgnoreCase("-lang"))
			{
				if (!args[i+1].equalsIgnoreCase("all"))
				{
					myScorer.setModuleLangs(args[i+1].split(","));
				}
				else
				{
					myScorer.setModuleLangs(MODULE_LANGS);
				}
			}
			else if (args[i].equalsIgnoreCase("-rootdir"))
			{
				myScorer.setRootDir(args[i+1]);
			}
			else if (args[i].equalsIgnoreCase("-repository"))
			{
				repository = args[i+1];
			}
			else if (args[i].equalsIgnoreCase("-genaql"))
			{
				// If the model file is missing, a message is printed and the input stream keeps
				// its earlier value, which is null unless a stream was set before.
				try {
					modelFileName = args[i+1];
					myScorer.setInputStream(new FileInputStream(modelFileName));
				} catch (FileNotFoundException e) {
					System.out.println("SPSSML file doesn't exist");
				}
			}
			else if (args[i].equalsIgnoreCase("-corpus"))
			{
				myScorer.setInputPath(args[i+1]);
			}
			else if (args[i].equalsIgnoreCase("-ini")) {
				myScorer.setScoringParameter(new SPSSScoringParameter(args[i+1]));
			}
			else if (args[i].equalsIgnoreCase("-score")) {
				myScorer.setScore(args[i+1]);
			}
			else if (args[i].equalsIgnoreCase("-mode"))
			{
				myScorer.setMode(args[i+1]);
			}
			else if (args[i].equalsIgnoreCase("-encoding"))
			{
				myScorer.setInputEncoding(args[i+1]);
			}
			else if (args[i].equalsIgnoreCase("-startdocs"))
			{
				myScorer.setStartDocs(Integer.parseInt(args[i+1]));
			}
			else if (args[i].equalsIgnoreCase("-maxdocs"))
			{
				myScorer.setNbMaxDocs(Integer.parseInt(args[i+1]));
			}
			else if (args[i].equalsIgnoreCase("-skipdocs"))
			{
				// Ids are kept as given, with no trimming or number check, so "3, 7" stores " 7"
				// and never matches record 7.
				Set<String> docsToSkip = new HashSet<String>();
				String[] ldocids = args[i+1].split(",");
				for(String id : ldocids){
					docsToSkip.add(id);
				}
				myScorer.setDocsToSkip(docsToSkip);
			}
			else if (args[i].equalsIgnoreCase("-output"))
			{
				myScorer.setOutputPath(args[i+1]);
			}
			else if (args[i].equalsIgnoreCase("-refreshrate"))
			{
				myScorer.setRefreshRate(Integer.parseInt(args[i+1]));
			}
		}
		
		// repository stays "" unless "-repository" was given, which keeps init off the Lucene
		// branch for interactive scoring.
		try {
			myScorer.init(repository);
		} catch (ExtractorException e) {
			throw new RuntimeException(e);
		}

		// Scoring needs "-corpus"; without it the program stops here after init has already loaded
		// the implementation.
		if (myScorer.getInputPath()!=null)
		{
			myScorer.scoreAllDocuments();
		}
		else
		{
			System.out.println("No input corpus provided");
			return;
		}
		
		try {
			myScorer.setInputStream(new FileInputStream(modelFileName));
		} catch (FileNotFoundException e) {
			System.out.println("SPSSML file doesn't exist");
		}
		try {
			myScorer.init("");
		} catch (ExtractorException e) {
			throw new RuntimeException(e);
		}
		myScorer.scoreAllDocuments();
	}

	
	/** 
	 * Initializes the scoring module based on user settings
	 * 
	 * @return the result of loading the scorer implementation
	 * @throws ExtractorException 
	 */
	public int init(String repository) throws ExtractorException
	{ 	
		// Once set, the implementation is never replaced, so a different repository or scoring
		// parameter passed to a later init call does not change the backend type.
		if (scorerImpl==null) 
		{
			// repository must not be null, because isEmpty is called on it. Lucene is used only
			// when a repository is named and the scoring parameter is interactive.
			if (!repository.isEmpty() && scoringParameter.isInteractiveScoring())
			{
				scorerImpl = new TextScorerLucene(repository);
			}
			else if (SCORING_SOLUTION.equals(ScoringSolution.systemtIndexing))
			{
				scorerImpl = new TextScorerIndexingSystemT();
			}
			else if (SCORING_SOLUTION.equals(ScoringSolution.systemTndexingAndScoring))
			{
				scorerImpl = new TextScorerSystemT();
			}
			else
			{
				scorerImpl = new TextScorerLucene(repository);
			}
		}
		// Copies the local fields into the implementation on every call. This only matters while
		// those fields still hold the values to apply, because setters other than setInputStream
		// write to the implementation directly once it exists.
		scorerImpl.setInputStream(this.inputStream);
		scorerImpl.setRootDir(this.rootDir);
		scorerImpl.setScore(this.score);
		scorerImpl.setCompil(this.compil);
		scorerImpl.setExtractionWorkingDir(this.extractionWorkingDirectory);
		scorerImpl.setModuleLangs(this.moduleLangs);
		scorerImpl.setScoringParameter(scoringParameter);
		
		// The return code comes from the implementation's load and is passed through unchanged.
		int r = scorerImpl.load();
		return r;
	}
	
	
	/** 
	 * @return the result of unloading the scorer implementation
	 * @throws ExtractorException 
	 */
	public int release() throws ExtractorException {
		// Needs a prior init; before it, scorerImpl is null.
		return scorerImpl.unload();
	}
	
	
	/** 
	 * Initializes the scoring module based on user settings
	 * 
	 * @return the result of loading the scorer implementation
	 * @throws ExtractorException 
	 */
	public int init(InputStream inputStream, String rootdir) throws ExtractorException
	{ 	
		return this.init(inputStream, "", rootdir);
	}
	
	/**
	 * Sets the stream and root dir first so that the delegating init copies them into the
	 * implementation before load. Once the implementation exists, setRootDir forwards to it
	 * directly.
	 */
	public int init(InputStream inputStream, String repository, String rootdir) throws ExtractorException {
		setInputStream(inputStream); 
		setRootDir(rootdir);
		int r = this.init(repository);
		return r;
	}

	
	/**
	 * Reads records through RecordReaderTextFile using inputPath and inputEncoding. It scores the
	 * records in the window [startDocs, nbMaxRecords) that are not in DocsToSkip, writes rows to
	 * outputPath when that is set, and prints progress and timing. Any exception is rethrown
	 * wrapped in a RuntimeException.
	 */
	public void scoreAllDocuments()
	{
		Date start= new Date();
		
		// Start value in milliseconds, so the first scored record normally replaces it.
		long minDuration = 9999999;
		long maxDuration = 0;
		int minRecord = 0;
		int maxRecord = 0;
		int minLength = 0;
		int maxLength = 0;

		int irecords = 0;
		
		// Modeler rows are built from the selected categories, so non-interactive scoring with
		// none selected stops before any file is opened.
		if (!getScoringParameter().isInteractiveScoring() && (getScoringParameter().getNbSelectedCategories()==0))
		{
			System.out.println("Sectected categories/concepts not defined");
			return;
		}
		
		try
		{
			BufferedWriter output = null;
			if (getOutputPath()!=null)
			{
				output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputPath), "UTF-8"));
			}
			
			RecordReader myRecordReader = new RecordReaderTextFile();
			
			System.out.println("Scoring settings: " + inputPath + " (input encoding="+inputEncoding+")");

			myRecordReader.init(inputPath, inputEncoding);
			
    		System.out.println("Starting Scoring...");
			
	    	Record doc = null;
	    	int refreshCount = 0; 
	    	Date startRefresh=new Date(); 
	    	int docid = 0; 
	    	
			// The index counts every record read. For example, startdocs 5 and maxdocs 10 score
			// records 5 to 9, which is at most five records.
			for (irecords=0; (doc=myRecordReader.getNextRecord())!= null && irecords<nbMaxRecords; irecords++)
			{
				// Records before startDocs are read but not scored or written, and they still
				// advance the status counter.
				if (irecords<startDocs)
				{
					if (refreshRate==refreshCount)
					{
						refreshCount=1; 
		    			System.out.println("Docs:"+irecords+File.pathSeparator+myRecordReader.getNbRecords() + " skipped \r");
					} 
					else 
					{
						refreshCount++;
				    }
		    		continue; 
				}

				// A skipped record leaves the status counter and docid unchanged.
				if (DocsToSkip.contains(Integer.toString(irecords)))
				{
	    			System.out.println("Docs:"+irecords+File.pathSeparator+myRecordReader.getNbRecords() + " skipped ->"+doc.getId());
					continue;
				}

				// The extra blank lines go only to the text sent for scoring. Output rows use
				// doc.getText() unchanged, while the min/max length figures include these three
				// added characters.
				String docText = doc.getText();
				docText += " \n\n"; 
					
				Date startOneRecord=new Date();
				
				ScoreResult scoreResult = null;
				ModelerScoreResult modelerScoreResult = null;
				
				// With score "none", both results stay null: nothing is written for the record,
				// but its timing still counts. The language passed is always "en".
				if (!scorerImpl.getScore().equalsIgnoreCase("none"))
				{
					if (getScoringParameter().isInteractiveScoring())
					{
						scoreResult = this.scoreImplOneDocument(doc.getId(), docText, "en");
					}
					else
					{
						modelerScoreResult = this.scoreOneDocument(doc.getId(), docText, "en");
					}
				}

				// Unlike the skip branch, this status line includes the time since the previous
				// status line.
				if (refreshRate==refreshCount)
				{
					refreshCount=1; 
					long duration = TimeUtil.getElapsedDuration(startRefresh);
					System.out.println("Docs:"+irecords+"/"+myRecordReader.getNbRecords() + " " +TimeUtil.getElapsedTime(duration));
					startRefresh=new Date();
				} 
				else {
					refreshCount++;
				}
				
				// Only one of the two results can be non-null, according to the interactive flag
				// checked below.
				if (output!=null && (scoreResult!=null || modelerScoreResult!=null))
				{
					if (getScoringParameter().isInteractiveScoring())
					{
						Iterator<ScoreRecord> scoreRecordIt = scoreResult.getScoreRecords();
						while (scoreRecordIt.hasNext())
						{
							ScoreRecord scoreRecord = scoreRecordIt.next();
							
							if (mode.equalsIgnoreCase("text"))
							{
								// Text-mode row: sequential doc number, record id, target, output
								// category name for the target, occurrence count, reader id and
								// raw text. After these come optional concept and TLA groups,
								// where each label is followed by " - ".
								output.write(docid+","+scoreRecord.getId()+","+scoreRecord.getTarget() 
										+ "," +getScoringParameter().getOutputCategoryName(scoreRecord.getTarget())
										+ "," +scoreRecord.getNbOcc() + ","+doc.getId() + ","+doc.getText());
								
								ArrayList<String> matches=scoreRecord.getConceptMatches();
								if (matches!=null)
								{
									output.write(",{Concepts: ");
									
									for (Iterator<String> it=matches.iterator();it.hasNext();)
									{
										output.write(it.next()+" - ");
									}
									output.write("}");
								}
								
								matches=scoreRecord.getTlaMatches();
								if (matches!=null)
								{
									output.write(",{TLA: ");
									
									for (Iterator<String> it=matches.iterator();it.hasNext();)
									{
										output.write(it.next()+" - ");
									}
									output.write("}");
								}
							}
							else
							{
								// Any mode other than "text" writes a short row without the text
								// or the match lists.
								output.write(docid+","+doc.getId()+","+scoreRecord.getTarget() 
										+ "," +scoreRecord.getNbOcc());
							}
							
							output.newLine();
						}
					}
					else // Modeler mode
					{
						// docid counts only scored records, so the header goes before the first
						// scored record's rows, whatever startDocs is.
						if (docid==0) // first document -> write header
						{
							String header = "DocId,Text";
							for (Iterator<ModelerScoreField> it=ModelerScoreResult.getDataModel(getScoringParameter()).iterator(); it.hasNext();)
							{
								header += ",";
								header += it.next().getName();
							}
							output.write(header);
							output.newLine();
						}
						Iterator<ModelerScoreRecord> scoreRecordIt = modelerScoreResult.getModelerScoreRecords();
						while (scoreRecordIt.hasNext())
						{
							// Each Modeler record gives one line: doc number, raw text, then that
							// record's fields in the order of the header built from getDataModel.
							String record = docid+","+doc.getText();
							ModelerScoreRecord scoreRecord = scoreRecordIt.next();
							for (Iterator<String> it=scoreRecord.getFields().iterator(); it.hasNext();)
							{
								record+=",";
								record += it.next();
							}
							output.write(record);	
							output.newLine();
						}
					}
				}
			
				// Advanced only for records that reach this point, so output doc numbers stay
				// sequential from 0 even when records are skipped.
				docid++;

				// Covers scoring, status printing and output writing for this record. The record
				// index and text length are kept next to the fastest and slowest times.
				long duration = TimeUtil.getElapsedDuration(startOneRecord);
				if (minDuration>duration) 
				{
					minDuration=duration;
					minRecord=irecords;
					minLength=docText.length();
				}
				if (maxDuration<duration) {
					maxDuration=duration;
					maxRecord=irecords;
					maxLength=docText.length();
				}
				
			} // end for each doc

			if (output!=null) output.close();
			
			// irecords counts records read up to the stop point, including skipped ones.
			System.out.println("Docs:"+irecords+File.pathSeparator+myRecordReader.getNbRecords() + "");
			long duration = TimeUtil.getElapsedDuration(start);
			System.out.println(irecords + " records scored in " + TimeUtil.getElapsedTime(duration));
			System.out.println("min execution: "+ minDuration  + " ms (record#="+minRecord+" len="+minLength+")");
			System.out.println("max execution: "+ maxDuration  + " ms (record#="+maxRecord+" len="+maxLength+")");
			// The average divides the whole elapsed time, including reader setup and skipped
			// records, by all records read. For example, 2000 ms over 40 records gives 50 ms.
			if (irecords>0) { 
				System.out.println("avg execution: "+ duration/irecords  + " ms");
			}
		}
		catch (Exception e) { throw new RuntimeException(e); }
	}
	
	
	/** 
	 * Score of one document 
	 * 
	 * @param  docId is an unique id of the document 
	 * @param  docText1 is the text to be scored 
	 * @param  docLang is the language in which the docText1 is written 
	 * @return the scores of the document
	 */
	public ModelerScoreResult scoreOneDocument(String docId, String docText1, String docLang) {
		return scoreOneDocument(docId, "", docText1, docLang);
	}
	
	
	/** 
	 * Score of one document 
	 * 
	 * @param  docId is an unique id of the document 
	 * @param  userDocId is a user id of the document 
	 * @param  docText1 is the text to be scored 
	 * @param  docLang is the language in which the docText1 is written 
	 * @return the scores of the document
	 */
	public ModelerScoreResult scoreOneDocument(String docId, String userDocId, String docText1, String docLang)
	{
		// Wraps the raw result with the current scoring parameter, which is the implementation's
		// own once init has run.
		ScoreResult scoreResult = scoreImplOneDocument(docId, userDocId, docText1, docLang);
		ModelerScoreResult modelerScoreResult = new ModelerScoreResult(getScoringParameter(), scoreResult);
		return modelerScoreResult;
	}
	

	/** 
	 * Score of one document (implementation)
	 * 
	 * @param  docId is an unique id of the document 
	 * @param  docText is the text to be scored 
	 * @param  docLang is the language in which the docText is written 
	 * @return the scores for the document
	 */
	public ScoreResult scoreImplOneDocument(String docId, String docText, String docLang) {
		return scoreImplOneDocument(docId, "", docText, docLang);
	}
	
	
	/** 
	 * Score of one document (implementation)
	 * 
	 * @param  docId is an unique id of the document 
	 * @param  userDocId is a user id of the document 
	 * @param  docText is the text to be scored 
	 * @param  docLang is the language in which the docText is written 
	 * @return the scores for the document
	 */
	public ScoreResult scoreImplOneDocument(String docId, String userDocId, String docText, String docLang) {
		// Delegates directly, so init must have created scorerImpl first.
		return scorerImpl.scoreOneDocument(docId, userDocId, docText, docLang);
	}
	

	/**
	 * Before init, the value is stored and applied by init. After init, it goes straight to the
	 * implementation and the local field is left unchanged.
	 */
	public void setModuleLangs(String[] moduleLangs) {
		if (scorerImpl!=null) 
				scorerImpl.setModuleLangs(moduleLangs);
			else this.moduleLangs=moduleLangs;
	}


	public String[] getModuleLangs() {
		if (scorerImpl!=null) 
			return scorerImpl.getModuleLangs();
		else return this.moduleLangs;
	}

	public InputStream getInputStream() {
		if (scorerImpl!=null) 
			return scorerImpl.getInputStream();
		else return this.inputStream;
	}


	/**
	 * Unlike the other setters, this one never forwards, so a new stream reaches the
	 * implementation only at the next init. getInputStream, by contrast, returns the
	 * implementation's stream once it exists.
	 */
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}


	public String getRootDir() {
		if (scorerImpl!=null) 
			return scorerImpl.getRootDir();
		else return this.rootDir;
	}


	public void setRootDir(String dir) {
		if (scorerImpl!=null) 
			scorerImpl.setRootDir(dir);
		else this.rootDir = dir;
	}


	public String getScore() {
		if (scorerImpl!=null) 
			return scorerImpl.getScore();
		else return this.score;
	}


	public void setScore(String score) {
		if (scorerImpl!=null) 
			scorerImpl.setScore(score);
		else this.score=score;
	}


	/**
	 * After init, the implementation's parameter is replaced and the local field keeps its old
	 * value, so getScoringParameter, which reads the implementation, is the source to rely on.
	 */
	public void setScoringParameter(SPSSScoringParameter scoringParameter) {
		if (scorerImpl!=null) 
			scorerImpl.setScoringParameter(scoringParameter);
		else this.scoringParameter = scoringParameter;
	}	
	
	public SPSSScoringParameter getScoringParameter() {
		if (scorerImpl!=null) 
			return scorerImpl.getScoringParameter();
		else return this.scoringParameter;
	}	
	

	public String getExtractionWorkingDir() {
		if (scorerImpl!=null) 
			return scorerImpl.getExtractionWorkingDir();
		else return 
			this.extractionWorkingDirectory;
	}


	public void setExtractionWorkingDir(String extractionWorkingDirectory) {
		if (scorerImpl!=null) 
			scorerImpl.setExtractionWorkingDir(extractionWorkingDirectory);
		else this.extractionWorkingDirectory = extractionWorkingDirectory;
	}


	public void setCompil(SPSSTextExtractor.CompilationMode compil) {
		if (scorerImpl!=null) 
			scorerImpl.setCompil(compil);
		else this.compil = compil;
	}
		
	
	public String getInputPath() {
		return inputPath;
	}

	public void setInputPath(String inputPath) {
		this.inputPath = inputPath;
	}

	public String getInputEncoding() {
		return inputEncoding;
	}

	public void setInputEncoding(String inputEncoding) {
		this.inputEncoding = inputEncoding;
	}

	
	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	
	public int getNbMaxRecords() {
		return nbMaxRecords;
	}


	public String getOutputPath() {
		return outputPath;
	}


	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}


	public void setNbMaxDocs(int nbMaxRecords) {
		this.nbMaxRecords = nbMaxRecords;
	}


	public int getStartDocs() {
		return startDocs;
	}


	public void setStartDocs(int startDocs) {
		this.startDocs = startDocs;
	}


	public Set<String> getDocsToSkip() {
		return DocsToSkip;
	}


	/**
	 * Stores the given set itself, not a copy, so changes to it later affect which records
	 * scoreAllDocuments skips.
	 */
	public void setDocsToSkip(Set<String> docsToSkip) {
		DocsToSkip = docsToSkip;
	}


	public int getRefreshRate() {
		return refreshRate;
	}


	public void setRefreshRate(int refreshRate) {
		this.refreshRate = refreshRate;
	}

	
}
