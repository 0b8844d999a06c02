package com.ibm.spss.textanalytics.scoring.nttdata;

import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.XtrRecordApi;
import com.ibm.spss.textanalytics.extractor.nttdata.JpCompileChangeEvent;
import com.ibm.spss.textanalytics.extractor.nttdata.JpCompileListener;
import com.ibm.spss.textanalytics.extractor.nttdata.JpCompileProgressEvent;
import com.ibm.spss.textanalytics.extractor.nttdata.NttDataHelper;
import com.ibm.spss.textanalytics.extractor.nttdata.TextAnalyzerNttData;
import com.ibm.spss.textanalytics.scoring.MatchedElement;
import com.ibm.spss.textanalytics.scoring.ScoreResult;
import com.ibm.spss.textanalytics.scoring.TextScorerImpl;
import com.ibm.spss.textanalytics.scoring.spssconverter.SPSSScoring;
import com.ibm.spss.textanalytics.tla.TLARecord;
import com.qualara.rosetta.spssml.SPSSMLHelperException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * TextScorerNttData
 * */
public class TextScorerNttData extends TextScorerImpl {

	private static final Logger log = LogManager.getLogger(TextScorerNttData.class.getName());
	
	/** the converter */
	private SPSSScoring converter = null;
	
	/** the nb of element to score */
	private int nbTargets = 0;
	
	/** the NttData base directory */
	private String nttDataBaseDir = "c:/Program Files/IBM/SPSS/Modeler/18.2/nttdata";
	
	/** the NttData ini config file directory */
	private String nttDataIniDir  = "c:/Program Files/IBM/SPSS/Modeler/18.2/nttdata";
	

	@Override
	public int load() throws ExtractorException {

		//HACK tmp spssml.xml
		File inputSpssml = new File(getRootDir() + "/../spssml.xml");
		try {
			// Copying drains the supplied stream, so the copy is reopened from the file below and
			// set as the input stream, leaving later readers a fresh, unread stream.
			FileUtils.copyInputStreamToFile(inputStream, inputSpssml);
			InputStream newInputStream = FileUtils.openInputStream(inputSpssml);
			setInputStream(newInputStream);
		} catch (IOException e) {
			log.error("error writing input stream in: " + inputSpssml);
			throw new ExtractorException(e);
		}
		
		// Call the convertion process
		nbTargets = initScorer();
		
		// Instantiate the analyzer here as the initStructuredMode may rely on an initialized one
		textAnalyzer = new TextAnalyzerNttData(this);
		
		// Get the structured text fields from the SPSSML file
		initStructuredMode(/*bisExtractionMode*/ false);
		
		return nbTargets;
	}

	@Override
	public int unload() throws ExtractorException {
		// Releases the analyzer built in load(), so load() must have run first.
		textAnalyzer.release();
		return 0;
	}

	/*
	 * Get the structured text fields from mdl file 
	 */
	private void initStructuredMode(boolean bisExtractionMode) {

		List<String> lstructuredTextFields = converter.getStructuredTextFields();
		
		String textFields = "";
        
		// Concat structured text fields
		for(String textfield:lstructuredTextFields) {
			// Fields are newline-separated with a trailing newline: fields a and b give "a\nb\n".
			// An empty list leaves the structured text uninitialised.
			textFields += textfield + "\n";
		}
		
		// And Init the structured text
		if (!textFields.isEmpty())
			structuredTextManager.init(/*bisExtractionMode*/ false, textFields);
	}

	public int initScorer() {

		int nbTargets = 0;
		
		String inputSpssmlPath = getRootDir() + "/../spssml.xml";
		if (inputStream != null) {
			
			log.info("Init scorer");
			converter = new SPSSScoring(scoringParameter);

			try {

				String languages	= "";
				for (String lang : getModuleLangs()) {
					languages += lang;
					languages += "; ";
				}
				
				log.info("Languages: " + languages);
				
				File inputSpssml =new File(inputSpssmlPath);
				System.out.println("initScorer: " + inputSpssml.getPath());
				InputStream inputStream = FileUtils.openInputStream(inputSpssml);
				// Reads the file written by load(), so this path must match the one built there.
				// An IOException here is only printed and the scorer reports 0 targets.
				nbTargets = converter.convertSPSSML(this.getModuleLangs(), inputStream, this.getRootDir());
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
		
		// To scroll through the input text in extraction
		setExtractMode(converter.isTlaScoring() ? "tla" : "concept");
		setIndexingMode(true);
	    
	    String modelerinstalldir = System.getenv("MODELERSERVER");
	    log.debug("modelerinstalldir (ie MODELERSERVER): " + modelerinstalldir);

	    
	    // For example, MODELERSERVER=/opt/modeler on Unix gives /opt/modeler/nttdata.
	    nttDataBaseDir = modelerinstalldir + System.getProperty("file.separator") + "nttdata";
	    log.debug("nttdataBaseDir: " + nttDataBaseDir);
	    
	    // set NttData base directory
	    setNttDataBaseDir(nttDataBaseDir);
	    
	    //model path: model may already exist in the extraction working directory
	    if (getExtractionWorkingDir() != null) {
	    	// A model may already exist in the working directory, so no compilation runs on this
	    	// path.
	    	setNttDataIniDir(getExtractionWorkingDir());
	    } else {
		    //HACK for tests, should go to getExtractionWorkingDir?
		    setNttDataIniDir(getRootDir());
		    //HACK call NttData compilation
		    try {
		    	// Compiled output goes to the root directory. A failure is only logged, so
		    	// initScorer still returns the target count.
		    	executeNttDataCompilation(inputSpssmlPath, getRootDir());
		    } catch (Exception e) {
		    	log.info("Error compiling: " + e.getMessage());
		    }
	    }

	    return nbTargets;
	}

	
	/**
	 * execute the Nttdata compilation
	 * @param localInputSpssmlPath
	 * @param outputPath
	 * @throws SPSSMLHelperException
	 * @throws IOException
	 */
	private void executeNttDataCompilation(String localInputSpssmlPath, String outputPath) throws SPSSMLHelperException, IOException {
		
		// Captured by the listener below, so it must stay effectively final; every log line is
		// tagged with this same id.
		String executionId = "?";
		InputStream spssmlInputStream = new FileInputStream(localInputSpssmlPath);
		
		// create the listener passed to the compilation process, the notifications received will be logged
		JpCompileListener mylistener = new JpCompileListener() {

			@Override
			public void compileEventNotification (JpCompileChangeEvent event) {
				
				System.out.println(event.toString());
				
				//raise message according to the event type
				JpCompileChangeEvent.CompileEvent compileEventType = event.getEventType();

				switch (compileEventType) {
					case COMPILE_STARTED:
						log.info("COMPILE_STARTED (" + executionId + ")");
						break;		
	
					case COMPILE_COMPLETED:
						log.info("COMPILE_COMPLETED (" + executionId + ")");
						break;		
	
					case COMPILE_FAILED:
						log.info("COMPILE_FAILED (" + executionId + ")");
						break;
	
					case COMPILE_INPUTGENERATOR_ERROR_OCCURED:
						log.info("COMPILE_INPUTGENERATOR_ERROR_OCCURED (" + executionId + ")");
						break;
						
					// Other event types are ignored.
					default:
						break;
				}
			}
	
			@Override
			public void compileProgressEventNotification(JpCompileProgressEvent event) {
				
				//raise an info message describing the progress event
				String message = event.getMessage();
				// Progress messages are logged at info level, just as the change events are.
				log.info("EVENT (" + executionId + ") :" + message);
			}
		};

			// Execute Compilation
			NttDataHelper.executeNttDataCompilation(
					spssmlInputStream,
					outputPath,
					mylistener);

		//close the stream after the compilation has been performed
		spssmlInputStream.close();
	}
	
	@Override
	public ScoreResult scoreOneDocument(String docId, String userDocId, String docText, String docLang) {


		try {
			
			XtrResult xtrResult = this.extractOneDocument(docId, docText, docLang);
			log.debug("************************" + docText);
			Iterator<XtrRecordApi> it1 = xtrResult.getXtrRecords();
			while (it1.hasNext()) { 
				XtrRecordApi xtrRecord = it1.next();
				log.debug("xtrRecord: " + xtrRecord.getLead() + "-" + xtrRecord.getTypeName());
			}
			Iterator<TLARecord> it2 = xtrResult.getTLARecords();
			while (it2.hasNext()) { 
				TLARecord tlaRecord = it2.next();
				log.debug("tlaRecord: " + tlaRecord.getTermPattern() + "-" + tlaRecord.getTypePattern());
			}

			//Result of scoring : match.id and match.positions (for highlight)
			List<MatchedElement>  lMatchedElems = new ArrayList<MatchedElement>();
			// Fills the list passed in rather than returning a new one.
			converter.getMatchedElems(xtrResult, lMatchedElems);

			//log
			Iterator<MatchedElement> it = lMatchedElems.iterator();
			while (it.hasNext()) { 
				MatchedElement element = it.next();
				log.debug("Matched: " + docText + "-" + element.getId() + "-" + element.getName() + "-" + element.getTypeName() + "- [");
				Iterator<String> itMatches = element.getMatches().iterator();
				while (itMatches.hasNext()) { 
					log.debug(itMatches.next() + "-");
				}
				log.debug("]");
			}
		
			// The result carries the caller's userDocId, while the internal docId is used only for
			// extraction.
			return new ScoreResult(userDocId, lMatchedElems, converter.getTaxonomyManager());

		} catch (Exception e1) {
			// Any failure in extraction or matching reaches the caller as an unchecked exception
			// wrapping the cause.
			throw new RuntimeException(e1);
		} 
	}
	
}
