/*
 * Reads an SPSSML stream as UTF-8 and parses it into an SPSSMLRawBean. It then hands the bean to
 * an NttDataDicsCompiler with language code "jp", the nttdata folder under the MODELERSERVER
 * directory, the output path and the listener. The compiler is run and joined before the method
 * returns.
 */
package com.ibm.spss.textanalytics.extractor.nttdata;

import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NttDataHelper {

    private static final Logger log = LogManager.getLogger(NttDataHelper.class.getName());

    public static void executeNttDataCompilation(InputStream spssmlInputStream, String outputPath, JpCompileListener listener) {

        log.info("start executeNttDataCompilation with output path= " + outputPath);
        String javaLibrayPath = System.getProperty("java.library.path");
        log.debug("javaLibrayPath: " + javaLibrayPath);
        // If MODELERSERVER is unset, getenv returns null, and the path becomes the literal text
        // null followed by the separator and nttdata.
        String rootdir = System.getenv("MODELERSERVER");
        log.debug("rootdir (ie MODELERSERVER): " + rootdir);
        String nttdataDir = rootdir + File.separator + "nttdata";
        log.debug("nttdataDir: " + nttdataDir);
        try {
            BufferedReader stream = new BufferedReader(new InputStreamReader(spssmlInputStream, "UTF-8"));
            SPSSMLRawBean spssmlBean = new SPSSMLRawBean();
            SPSSMLXercesReader xercesReader = new SPSSMLXercesReader();
            xercesReader.readSPSSML(stream, spssmlBean);
            log.debug("outputPath :" + outputPath);
            NttDataDicsCompiler nttDataDicsCompiler = new NttDataDicsCompiler(spssmlBean, "jp", new File(nttdataDir), new File(outputPath),
                    listener);
            nttDataDicsCompiler.run();
            nttDataDicsCompiler.join();

        } catch (InterruptedException | SPSSMLHelperException | UnsupportedEncodingException e) {
            // Restores the interrupt flag that the InterruptedException cleared, so callers can
            // still see it; each listed failure is then rethrown as an unchecked
            // IllegalStateException.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.error("executeNttDataCompilation failed", e);
            throw new IllegalStateException("NttData compilation failed", e);
        }

        log.debug("end of executeNttDataCompilation");
    }
}
