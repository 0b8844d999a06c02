/*
 * Builds a set of dictionaries on a background thread. run() first writes the source text files
 * from the SPSSML bean into the user folder, then launches the external dictionary executable once
 * for each command row, in order. While run() waits for each exit code, a helper thread reads the
 * process output and forwards it line by line to the listener as progress events. The listener
 * gets STARTED, one ONEDIC_COMPLETED per successful step, and then COMPLETED, FAILED or
 * CANCEL_COMPLETED. cancel() only sets a flag; run() checks it between steps and the reader checks
 * it per line, and it never stops a running process.
 */
package com.ibm.spss.textanalytics.extractor.nttdata;

import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NttDataDicsCompiler extends Thread {
	/**
	 * Used here only by the reader thread, to log output-read errors at debug level.
	 */
	private static final Logger log = LogManager.getLogger(NttDataDicsCompiler.class.getName());

	private JpCompileListener	listener			= null;
	private String				fLMFolder;								// LMフォルダパス
	private String				fUserFolder;								// ユーザフォルダパス
	/**
	 * The current child process; each step replaces it, and the reader reads its output stream.
	 */
	private java.lang.Process	fLMProcess			= null;					// LMプロセス
	private Object				fCancelSync			= new Object();
	/**
	 * One argument array per step, passed as-is to ProcessBuilder.
	 */
	private String[][]			fLMCommands;							// LMコマンド
	/**
	 * Set by cancel() from another thread and polled by run() and by the reader thread.
	 */
	private boolean				fCanceled			= false;
	private boolean             running = false;

	private SPSSMLRawBean spssmlBean = null;

	/**
	 * When true, run() executes only the first command row.
	 */
	private boolean
	bsynoOnly;

	/**
	 * Runs every command row.
	 */
	public NttDataDicsCompiler(SPSSMLRawBean spssmlBean,
                               String locale,
                               File lmFolder,
                               File userFolder,
                               JpCompileListener listener) {
		init( spssmlBean, locale, lmFolder, userFolder, listener, false) ;
	}

	public NttDataDicsCompiler(SPSSMLRawBean spssmlBean,
                               String locale,
                               File lmFolder,
                               File userFolder,
                               JpCompileListener listener,
			       boolean bsynoOnly) {
		init( spssmlBean, locale, lmFolder, userFolder, listener, bsynoOnly ) ;
	}

	/**
	 * Both folders are turned into absolute paths before the commands are built. For example, an
	 * lmFolder of /opt/lm gives the executable /opt/lm/bin/ILUDictionary.exe on a slash-separated
	 * system.
	 */
	private void init( SPSSMLRawBean spssmlBean,
				       String locale,
				       File lmFolder,
				       File userFolder,
				       JpCompileListener listener,
				       boolean bsynoOnly) {
		this.spssmlBean = spssmlBean;
		this.listener = listener;
		this.bsynoOnly = bsynoOnly;

		fLMFolder = lmFolder.getAbsolutePath();
		fUserFolder = userFolder.getAbsolutePath();

		// All rows share the executable, locale, root directory and destination directory. They
		// differ in their source file and -dic value, and the last row adds -stop_out 3. Source
		// paths are joined with a literal slash, not File.separator.
		fLMCommands = new String[][] {
				{fLMFolder + File.separator +"bin" + File.separator + "ILUDictionary.exe",
				"-locale",locale,
				"-rootdir",fLMFolder, "-destdir", fUserFolder,
				"-source", fUserFolder + "/synonym_source_dic.txt", // 同義語辞書ソースファイルパス
				"-dic", "4",},
				{fLMFolder + File.separator +"bin" + File.separator + "ILUDictionary.exe",
				"-locale",locale,
				"-rootdir",fLMFolder, "-destdir", fUserFolder,
				"-source", fUserFolder + "/keyword_source_dic.txt", // 登録指定字句ソースファイルパス
				"-dic", "0",},
				{fLMFolder + File.separator +"bin" + File.separator + "ILUDictionary.exe",
				"-locale",locale,
				"-rootdir",fLMFolder, "-destdir", fUserFolder,
				"-source", fUserFolder + "/emotion_keyword_source_dic.txt", // 登録指定字句ソースファイルパス
				"-dic", "1",},
				{fLMFolder + File.separator +"bin" + File.separator + "ILUDictionary.exe",
				"-locale",locale,
				"-rootdir",fLMFolder, "-destdir", fUserFolder,
				"-source", fUserFolder + "/stopword_source_dic.txt", // 解析除外字句ソースファイルパス
				"-dic", "2",
				"-stop_out", "3",}
		};

		fLMProcess = null;
		fCanceled = false;
	}

	/**
	 * LM辞書処理をキャンセルします
	 * @return 常にtrue
	 */
	public boolean cancel() {
		fCanceled = true;
		return true;
	}

	/**
	 * LM処理スレッド処理です
	 */
	public void run() {
		// Resetting here discards any cancel() made before the thread began running.
		fCanceled = false;
		running = true;

		// LMフォルダパスの読み
		File mineFolder = new File(fLMFolder);
		// The LM folder must be both readable and writable; otherwise FAILED is sent without any
		// STARTED event.
		if(!mineFolder.canRead()) {
			// 読み込み権限がないのでlisetnerにイベント投げ、処理終了
			listener.compileEventNotification(new JpCompileChangeEvent(this, JpCompileChangeEvent.CompileEvent.COMPILE_FAILED));
			return;
		}
		if(!mineFolder.canWrite()) {
			listener.compileEventNotification(new JpCompileChangeEvent(this, JpCompileChangeEvent.CompileEvent.COMPILE_FAILED));
			return;
		}

		try {
			int lmStatus = 0;
			listener.compileEventNotification(new JpCompileChangeEvent(this, JpCompileChangeEvent.CompileEvent.COMPILE_STARTED));
			sleep(500);

			NttDataDicsGenerator generator = new NttDataDicsGenerator();
			// Writes the source files that the commands read, so this must finish before the first
			// process starts.
			generator.generateNTTDataFilesFromSPSSML(spssmlBean,fUserFolder);

			// 同義語のみの場合は最初のコマンド（同義語辞書）だけ実行
			int nbSteps = bsynoOnly == true ? 1 : fLMCommands.length ;

			for (int i = 0 ; i < nbSteps ; i++) {
				// Checked before each step, so a cancel stops the sequence before the next process
				// launches.
				if (fCanceled) {
					listener.compileEventNotification(
							new JpCompileChangeEvent(this,
									JpCompileChangeEvent.CompileEvent.COMPILE_CANCEL_COMPLETED));
					return;
				}

				// Two blank lines separate steps in the progress output, followed by the full
				// command line.
				listener.compileProgressEventNotification(new JpCompileProgressEvent(this, "\n\n"));
				listener.compileProgressEventNotification(new JpCompileProgressEvent(this, LogCommand(fLMCommands[i])));

				// stderr is merged into stdout so that one reader drains both streams.
				fLMProcess = new ProcessBuilder(fLMCommands[i]).directory(new File(fLMFolder)).redirectErrorStream(true).start();
				ProcessStreamReader outputReader = readProcessOutput();
				lmStatus = fLMProcess.waitFor();
				// Joining the reader ensures all of this step's output has been forwarded before
				// the step's result event.
				outputReader.join();
				// Any non-zero exit code aborts the remaining steps.
				if (lmStatus != 0) {
					listener.compileEventNotification(new JpCompileChangeEvent(this, JpCompileChangeEvent.CompileEvent.COMPILE_FAILED));
					return;
				}

				listener.compileEventNotification(new JpCompileChangeEvent(this, JpCompileChangeEvent.CompileEvent.COMPILE_ONEDIC_COMPLETED));
				sleep(500);



				// Catches a cancel that arrived during the step or the 500 ms pause.
				if (fCanceled) {
					listener.compileEventNotification(
							new JpCompileChangeEvent(this,
									JpCompileChangeEvent.CompileEvent.COMPILE_CANCEL_COMPLETED));
					return;
				}
			}

			listener.compileEventNotification(new JpCompileChangeEvent(this, JpCompileChangeEvent.CompileEvent.COMPILE_COMPLETED));
		} catch (IOException e) {
			listener.compileEventNotification(new JpCompileChangeEvent(this, JpCompileChangeEvent.CompileEvent.COMPILE_FAILED));
		} catch (InterruptedException e) {
			listener.compileEventNotification(new JpCompileChangeEvent(this, JpCompileChangeEvent.CompileEvent.COMPILE_FAILED));
		}
	}

	/**
	 * Joins the arguments with a space after each one, e.g. {"a","-dic","4"} gives "a -dic 4 ".
	 */
	private String LogCommand(String[] commandArray){
		String command = "";
		for(int ii=0;ii<commandArray.length;ii++){
			command += commandArray[ii];
			command += " ";
		}

		return command;
	}

	/**
	 * Must be called only after fLMProcess holds the newly started process.
	 */
	private ProcessStreamReader readProcessOutput(){
		ProcessStreamReader outputReader = new ProcessStreamReader(fLMProcess.getInputStream());
		outputReader.start();

		return outputReader;
	}


	/**
	 * Uses the outer instance's listener and cancel flag.
	 */
	private class ProcessStreamReader extends Thread{
		InputStream fIS;
		ProcessStreamReader(InputStream is){
			fIS = is;
		}

		public void run(){
			try{
				// Process output is decoded as UTF-8.
				InputStreamReader isr = new InputStreamReader(fIS, "UTF8");;
				BufferedReader br = new BufferedReader(isr);
				String line = null;

				while( (line = br.readLine()) != null) {
					// On cancel, sends CANCEL_COMPLETED with this reader as the source. It then
					// reads the rest of the output without forwarding it, so the process is not
					// blocked writing and can exit.
					if (fCanceled) {
						listener.compileEventNotification(
								new JpCompileChangeEvent(this,
										JpCompileChangeEvent.CompileEvent.COMPILE_CANCEL_COMPLETED));
						while (br.readLine() != null) {
						}
						return;
					}
					listener.compileProgressEventNotification(new JpCompileProgressEvent(this, line + "\n"));
					if (fCanceled) {
						continue;
					}
				}
			} catch (java.io.IOException ioe) {
				// A read error ends forwarding for this step.
				log.debug("", ioe );
				return;
			}
		}
	}

	/**
	 * Manual harness that reads an SPSSML file from a fixed temporary folder and compiles
	 * synchronously by calling run() on the current thread.
	 */
	public static void main(String[] args) {

		try {

			BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream("/tmp/nttDataDicCompiler/spssml.xml"), "UTF-8"));

			SPSSMLRawBean spssmlBean = new SPSSMLRawBean();

			SPSSMLXercesReader xercesReader = new SPSSMLXercesReader();
			xercesReader.readSPSSML(stream, spssmlBean);
			// Prints every event to standard output.
			JpCompileListener mylistener = new JpCompileListener() {

				@Override
				public void compileEventNotification(
						JpCompileChangeEvent event) {
					System.out.println(event.toString());
				}

				@Override
				public void compileProgressEventNotification(
						JpCompileProgressEvent event) {
					System.out.println(event.toString());
				}
			};
			// Uses locale "en", with the user folder as a subfolder of the LM folder.
			NttDataDicsCompiler nttDataDicsCompiler = new NttDataDicsCompiler(spssmlBean,"en",new File("/tmp/nttDataDicCompiler"), new File("/tmp/nttDataDicCompiler/user"),mylistener);
			nttDataDicsCompiler.run();
			nttDataDicsCompiler.join();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

}
