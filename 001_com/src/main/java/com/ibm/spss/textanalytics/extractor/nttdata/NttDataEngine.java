/*
 * Wraps three native text-analysis engines (keyword, dependency and sense) reached through
 * JNINttDataEngine, and runs them over one text at a time. Callers first choose engines with
 * addEngine, then call initialize to set up and open a native environment for each chosen engine,
 * then call execute once per text, and finally call uninitialize. The availableEngines set is read
 * by every phase, so it should not change between initialize and uninitialize. In execute, each
 * engine follows the same native cycle: analyze, get a count, fetch each indexed result, then free
 * the results. The collected results are merged into one NttDataEngineResult.
 */
package com.ibm.spss.textanalytics.extractor.nttdata;

import com.ibm.spss.textanalytics.extractor.ExtractorException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NttDataEngine {

	/**
	 * Engine kinds; an engine is opened, run and closed only when it is in availableEngines.
	 */
	enum NTTDataEngine {
		ENGINE_KEYWORD,
		ENGINE_DEPEND,
		ENGINE_SENSE;
	}

	/**
	 * Names used as log messages for native failures during execute, and as the exception message
	 * when the dependency open fails.
	 */
	enum NTTDataEngineError {
		LQMEXTRACT_NTTDATA_INIT_ILUWKWD_ERROR,
		LQMEXTRACT_NTTDATA_INIT_ILUWKYWD_ERROR,
		LQMEXTRACT_NTTDATA_INIT_ILUWDPD_ERROR,
		LQMEXTRACT_NTTDATA_INIT_ILUDPND_ERROR,
		LQMEXTRACT_NTTDATA_INIT_ILUWSNS_ERROR,
		LQMEXTRACT_NTTDATA_INIT_ILUSENS_ERROR,
		LQMEXTRACT_NTTDATA_INIT_ILUSWUR_ERROR,
		LQMEXTRACT_NTTDATA_KEYWORDANALYZE_ERROR,
		LQMEXTRACT_NTTDATA_KEYWORDGETCOUNT_ERROR,
		LQMEXTRACT_NTTDATA_KEYWORDGETRESULT_ERROR,
		LQMEXTRACT_NTTDATA_KEYWORDFREERESULT_ERROR,
		LQMEXTRACT_NTTDATA_DEPENDANALYZE_ERROR,
		LQMEXTRACT_NTTDATA_DEPENDGETCOUNT_ERROR,
		LQMEXTRACT_NTTDATA_DEPENDGETRESULT_ERROR,
		LQMEXTRACT_NTTDATA_DEPENDGETRELATIVECOUNT_ERROR,
		LQMEXTRACT_NTTDATA_DEPENDGETRELATIVE_ERROR,
		LQMEXTRACT_NTTDATA_DEPENDFREERESULT_ERROR,
		LQMEXTRACT_NTTDATA_SENSEANALYZE_ERROR,
		LQMEXTRACT_NTTDATA_SENSEGETCOUNT_ERROR,
		LQMEXTRACT_NTTDATA_SENSEGETRESULT_ERROR,
		LQMEXTRACT_NTTDATA_SENSEGETOBJECTCOUNT_ERROR,
		LQMEXTRACT_NTTDATA_SENSEGETOBJECT_ERROR,
		LQMEXTRACT_NTTDATA_SENSEFREERESULT_ERROR,
		LQMEXTRACT_NTTDATA_ILUSWUR_SEARCH_ERROR,
		LQMEXTRACT_NTTDATA_ILUSWUR_COUNTGROUPS_ERROR,
		LQMEXTRACT_NTTDATA_ILUSWUR_GETREPWORD_ERROR,
		LQMEXTRACT_NTTDATA_ILUSWUR_COUNTWORD_ERROR,
		LQMEXTRACT_NTTDATA_ILUSWUR_GETWORD_ERROR,
		LQMEXTRACT_NTTDATA_ILUSWUR_DISPOSERESULT_ERROR,
		LQMEXTRACT_NTTDATA_ILUSWUR_DISPOSEENVIRONMENT_ERROR;
	}

	private static final Logger log = LogManager.getLogger(NttDataEngine.class
			.getName());

	/**
	 * Engines selected via addEngine; initialize, execute and uninitialize act only on members.
	 */
	Set<NTTDataEngine> availableEngines = new HashSet<NTTDataEngine>();
	/**
	 * Created by initialize; the ILUEnvp, ILUCount and result objects are inner instances bound to
	 * it.
	 */
	JNINttDataEngine jniEngines = null;
	/**
	 * A null environment means the engine is not open; initialize skips any engine whose
	 * environment is already set, so calling it twice reopens nothing.
	 */
	JNINttDataEngine.ILUEnvp m_kw_env = null;
	JNINttDataEngine.ILUEnvp m_depend_env = null;
	JNINttDataEngine.ILUEnvp m_sense_env = null;

	private int m_bdebug;

	private TextAnalyzerNttData textAnalyzerNttData;

	/**
	 * Sets up each activated engine in the fixed order keyword, dependency, sense, calling the
	 * native initialize-with-parameters step before the open step. A nonzero native code at either
	 * step throws ExtractorException, and later engines are then left unopened.
	 */
	@SuppressWarnings("null")
	public int initialize(TextAnalyzerNttData textAnalyzerNttData,
			String rootDir, String iniDir, String logDir, boolean bdebug,
			String sdebugfilename, int iSenseMode) throws ExtractorException {
		this.textAnalyzerNttData = textAnalyzerNttData;
		
		int err = 0;
		m_bdebug = 0; // engine debug output is always off
		jniEngines = new JNINttDataEngine();
		String workdir = rootDir;
		if (isEngineActivated(NTTDataEngine.ENGINE_KEYWORD)) {
			if (m_kw_env == null) {
				log.debug("Start NttData ENGINE_KEYWORD initialisation");
				String spath = buildCompletePath(logDir, "ILUWKWD.log");
				// On failure the message joins workdir, the log path and the code with spaces,
				// e.g. "/opt/x /logs/ILUWKWD.log 5".
				if ((err = jniEngines.initializeKeywordWithParameters(workdir,
						m_bdebug, spath)) != 0) {
					String sErrMsg = workdir;
					sErrMsg = sErrMsg + " ";
					sErrMsg = sErrMsg + spath;
					sErrMsg = sErrMsg + " ";
					sErrMsg = sErrMsg + err;
					throw new ExtractorException(sErrMsg);
				}
				spath = buildCompletePath(iniDir, "ilukywd.ini");
				// The environment is assigned before openKeyword runs, so it is already non-null
				// if the open then fails.
				m_kw_env = jniEngines.new ILUEnvp();
				err = jniEngines.openKeyword(m_kw_env, spath);
				if (err != 0) {
					String sErrMsg = workdir;
					sErrMsg = sErrMsg + " ";
					sErrMsg = sErrMsg + spath;
					sErrMsg = sErrMsg + " ";
					sErrMsg = sErrMsg + err;
					throw new ExtractorException(sErrMsg);
				}
				log.debug("NttData ENGINE_KEYWORD initialisation completed");
			}
		}
		if (isEngineActivated(NTTDataEngine.ENGINE_DEPEND)) {
			if (m_depend_env == null) {
				log.debug("Start NttData ENGINE_DEPEND initialisation");

				String spath = buildCompletePath(logDir, "ILUWDPD.log");
				if ((err = jniEngines.initializeDependWithParameters(workdir,
						m_bdebug, spath)) != 0) {
					String sErrMsg = workdir;
					sErrMsg = sErrMsg + " ";
					sErrMsg = sErrMsg + spath;
					sErrMsg = sErrMsg + " ";
					sErrMsg = sErrMsg + err;
					throw new ExtractorException(sErrMsg);
				}
				spath = buildCompletePath(iniDir, "iludpnd.ini");
				m_depend_env = jniEngines.new ILUEnvp();
				// Unlike the other steps, this failure reports only the enum name, without the
				// path or the code.
				if ((err = jniEngines.openDepend(m_depend_env, spath)) != 0) {
					throw new ExtractorException(
							NTTDataEngineError.LQMEXTRACT_NTTDATA_INIT_ILUDPND_ERROR
									.name());
				}
				log.debug("NttData ENGINE_DEPEND initialisation completed");

			}
		}
		if (isEngineActivated(NTTDataEngine.ENGINE_SENSE)) {
			if (m_sense_env == null) {
				log.debug("Start NttData ENGINE_SENSE initialisation");

				String spath = buildCompletePath(logDir, "ILUWSNS.log");
				if ((err = jniEngines.initializeSenseWithParameters(workdir,
						m_bdebug, spath)) != 0) {
					String sErrMsg = workdir;
					sErrMsg = sErrMsg + " ";
					sErrMsg = sErrMsg + spath;
					sErrMsg = sErrMsg + " ";
					sErrMsg = sErrMsg + err;
					throw new ExtractorException(sErrMsg);
				}
				spath = buildCompletePath(iniDir, "ilusens.ini");
				m_sense_env = jniEngines.new ILUEnvp();
				if ((err = jniEngines.openSense(m_sense_env, spath)) != 0) {
					// Message has the form "<ini path> SenseOpen error: <code>".
					String serr = spath + " SenseOpen error: ";
					serr = serr + err;
					throw new ExtractorException(serr);
				}
				log.debug("NttData ENGINE_SENSE initialisation completed");
			}
		}
		// Every nonzero code has thrown by this point, so this is always 0.
		return err;
	}

	/**
	 * Closes each open environment and nulls it so initialize can reopen it later. Earlier codes
	 * are overwritten, so only the code of the last close performed is returned. Call this before
	 * resetEngines, because a deactivated engine's environment is skipped and stays open.
	 */
	public int uninitialize() {
		int err = 0;
		if (isEngineActivated(NTTDataEngine.ENGINE_KEYWORD)) {
			if (m_kw_env != null) {
				err = jniEngines.closeKeyword(m_kw_env);
				m_kw_env = null;
				log.debug("NttData ENGINE_KEYWORD closed");
			}
		}
		if (isEngineActivated(NTTDataEngine.ENGINE_DEPEND)) {
			if (m_depend_env != null) {
				err = jniEngines.closeDepend(m_depend_env);
				m_depend_env = null;
				log.debug("NttData ENGINE_DEPEND closed");
			}
		}
		if (isEngineActivated(NTTDataEngine.ENGINE_SENSE)) {
			if (m_sense_env != null) {
				err = jniEngines.closeSense(m_sense_env);
				m_sense_env = null;
				log.debug("NttData ENGINE_SENSE closed");
			}
		}
		return err;
	}

	// private methods
	private String buildCompletePath(String rootDir, String file) {
		// Joins with a single "/": "/logs" and "ILUWKWD.log" give "/logs/ILUWKWD.log". A trailing
		// slash on rootDir yields a double slash.
		String result = rootDir + "/" + file;
		return result;
	}

	/**
	 * Synchronized because all callers share the native environments, and each environment holds
	 * the current analysis until it is freed. Native errors are logged, never thrown, so the
	 * returned result may be partial. With bKeywordOnly true, only the keyword engine runs.
	 */
	public synchronized NttDataEngineResult execute(String text, int iSenseMode, boolean bKeywordOnly) {
		int i;
		int err;
		String fwbuffer;
		String sfwText;

		NttDataEngineResult result = new NttDataEngineResult();

		log.debug("Sentence: " + text);
		// The text is passed to the engines unchanged; fwbuffer and sfwText are the same string.
		fwbuffer = text;
		sfwText = fwbuffer;
		log.debug("*****************************************************");
		log.debug("Sentence(fullwidth): " + sfwText);

		if (isEngineActivated(NTTDataEngine.ENGINE_KEYWORD)) {
			if (m_kw_env != null) {
				// Engines that are active but not opened are skipped silently.
				err = jniEngines.analyzeKeyword(m_kw_env, fwbuffer);
				if (err != 0) {
					log.error(NTTDataEngineError.LQMEXTRACT_NTTDATA_KEYWORDANALYZE_ERROR);
				} else {

					JNINttDataEngine.ILUCount count = jniEngines.new ILUCount();
					err = jniEngines.getKeywordCount(m_kw_env, count);
					if (err != 0) {
						log.error(NTTDataEngineError.LQMEXTRACT_NTTDATA_KEYWORDGETCOUNT_ERROR);
					} else {
						// A failed fetch skips only that index; the loop continues with the next
						// one.
						for (i = 0; i < count.count; i++) {
							JNINttDataEngine.KeyWordResult keyWordResult = jniEngines.new KeyWordResult();

							err = jniEngines.getKeywordResult(m_kw_env, i,
									keyWordResult);
							if (err != 0) {
								log.error(NTTDataEngineError.LQMEXTRACT_NTTDATA_KEYWORDGETRESULT_ERROR);
							} else {
								result.addlKeyWordResult(keyWordResult);
							}
						}
					}

					// Runs after a count failure too, because any successful analyze must be freed
					// before the next call.
					err = jniEngines.freeKeywordResult(m_kw_env);
					if (err != 0) {
						log.error(NTTDataEngineError.LQMEXTRACT_NTTDATA_KEYWORDFREERESULT_ERROR);
					}
				}
			}
		}

		if (bKeywordOnly == false) {

			if (isEngineActivated(NTTDataEngine.ENGINE_DEPEND)) {
				if (m_depend_env != null) {
					err = jniEngines.analyzeDepend(m_depend_env, fwbuffer);
					if (err != 0) {
						log.error(NTTDataEngineError.LQMEXTRACT_NTTDATA_DEPENDANALYZE_ERROR);
					} else {
						JNINttDataEngine.ILUCount count = jniEngines.new ILUCount();

						err = jniEngines.getDependCount(m_depend_env, count);
						if (err != 0) {
							log.error(NTTDataEngineError.LQMEXTRACT_NTTDATA_DEPENDGETCOUNT_ERROR);
						} else {

							for (int index = 0; index < count.count; index++) {
								JNINttDataEngine.DependResult dependResult = jniEngines.new DependResult();
								err = jniEngines.getDependResult(m_depend_env,
										index, dependResult);
								if (err != 0) {
									log.error(NTTDataEngineError.LQMEXTRACT_NTTDATA_DEPENDGETRESULT_ERROR);
								} else {
									result.addDependResult(dependResult);
									log.debug(dependResult.toString());
								}

								// Relatives are fetched even when the dependency result itself
								// failed; they are then attached to a result that was not added.
								JNINttDataEngine.ILUCount relcount = jniEngines.new ILUCount();
								err = jniEngines.getDependRelativeCount(
										m_depend_env, index, relcount);
								if (err != 0) {
									log.error(NTTDataEngineError.LQMEXTRACT_NTTDATA_DEPENDGETRELATIVECOUNT_ERROR);
								} else {
									for (int relindex = 0; relindex < relcount.count; relindex++) {
										JNINttDataEngine.DependRelativeResult dependRelativeResult = jniEngines.new DependRelativeResult();

										err = jniEngines
												.getDependRelativeResult(
														m_depend_env, index,
														relindex,
														dependRelativeResult);
										if (err != 0) {
											log.error(NTTDataEngineError.LQMEXTRACT_NTTDATA_DEPENDGETRELATIVE_ERROR);
										} else {
											dependResult
													.addRelative(dependRelativeResult);
											log.debug(dependRelativeResult.toString());
										}
									}
								}
							}

							// For the dependency engine the free runs only if the count succeeded;
							// a count failure leaves this analysis unfreed.
							err = jniEngines.freeDependResult(m_depend_env);
							if (err != 0) {
								log.error(NTTDataEngineError.LQMEXTRACT_NTTDATA_DEPENDFREERESULT_ERROR);
							}
						}
					}
				}
			}
		}
		
		if (bKeywordOnly == false) {

			if (isEngineActivated(NTTDataEngine.ENGINE_SENSE)) {
				if (m_sense_env != null) {
					err = jniEngines.analyzeSense(m_sense_env, fwbuffer,
							iSenseMode);
					if (err != 0) {
						log.error(NTTDataEngineError.LQMEXTRACT_NTTDATA_SENSEANALYZE_ERROR
								+ "iSenseMode=" + iSenseMode + " err=" + err);
					} else {
						JNINttDataEngine.ILUCount count = jniEngines.new ILUCount();
						err = jniEngines.getSenseCount(m_sense_env, count);
						if (err == 0) {
							for (int senseIndex = 0; senseIndex < count.count; senseIndex++) {
	
								JNINttDataEngine.SenseResult senseResult = jniEngines.new SenseResult();
								err = jniEngines.getSenseResult(m_sense_env,
										senseIndex, senseResult);
								if (err != 0) {
									log.error(NTTDataEngineError.LQMEXTRACT_NTTDATA_SENSEGETRESULT_ERROR);
								} else {
									result.addSenseResult(senseResult);
								}
	
								// As with dependencies, objects are attached to senseResult even
								// when it was not added to the result.
								JNINttDataEngine.ILUCount objCount = jniEngines.new ILUCount();;
								JNINttDataEngine.SenseObjectResult senseObjectResult;
								err = jniEngines.getSenseObjectCount(
										m_sense_env, senseIndex, objCount);
								if (err != 0) {
									log.error(NTTDataEngineError.LQMEXTRACT_NTTDATA_SENSEGETOBJECTCOUNT_ERROR);
								} else {
									for (int objIndex = 0; objIndex < objCount.count; objIndex++) {
										senseObjectResult = jniEngines.new SenseObjectResult();
										err = jniEngines.getSenseObjectResult(
												m_sense_env, senseIndex,
												objIndex, senseObjectResult);
										if (err != 0) {
											log.error(NTTDataEngineError.LQMEXTRACT_NTTDATA_SENSEGETOBJECT_ERROR);
										} else {
											senseResult
													.addObject(senseObjectResult);
										}
									}
									// err holds the outcome of the last object fetch, so a failure
									// on the final object stops the remaining senses. The free
									// below still runs.
									if (err != 0) {
										break;
									}
								}
							}
							err = jniEngines.freeSenseResult(m_sense_env);
							if (err != 0) {
								log.error(NTTDataEngineError.LQMEXTRACT_NTTDATA_SENSEFREERESULT_ERROR);
							}
						} else {
							log.error(NTTDataEngineError.LQMEXTRACT_NTTDATA_SENSEGETCOUNT_ERROR);
						}
					}
				}
			}
		}
		
		// log result 
		log.debug(result.toString());

		// Orders sense results by ascending offset before they are used to update keywords.
		Collections.sort(result.getlSenseResults(),
				JNINttDataEngine.SENSERESULT_BY_INCREASING_OFFSET);

		// update keywords with the native engine results
		if (isEngineActivated(NTTDataEngine.ENGINE_SENSE)) {
			// Keywords are refined from the sense engine if it is active, otherwise from the
			// dependency engine, and never from both.
			result.updateKeyWordResult(jniEngines, NTTDataEngine.ENGINE_SENSE);
		} else if (isEngineActivated(NTTDataEngine.ENGINE_DEPEND)) {
			result.updateKeyWordResult(jniEngines, NTTDataEngine.ENGINE_DEPEND);
		}
		// update keywords with the TextAnalyzerNttData data
		result.updateKeyWordResult(this.textAnalyzerNttData);

		return result;
	}

	public boolean isEngineActivated(NTTDataEngine engine) {
		return availableEngines.contains(engine);
	}

	/**
	 * A set, so adding the same engine twice has no effect. Add engines before initialize, because
	 * engines added later are neither opened nor run.
	 */
	public void addEngine(NTTDataEngine engine) {
		availableEngines.add(engine);
	}

	public void resetEngines() {
		availableEngines.clear();
	}

}
