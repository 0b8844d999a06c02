/*
 * Wraps a native synonym lookup module reached through JNIILUSynonym, reading a user or a system
 * ini file depending on the flag given at construction. initialize must run first; it builds the
 * native environment held in m_env, which every later search reuses. getSynonyms runs one search,
 * then walks each result group, appending its representative word and then each word of that group
 * to the caller's list, and finally releases the result. A native error during getSynonyms
 * disposes the environment and clears m_env, after which getSynonyms returns 0 without adding
 * anything.
 */
package com.ibm.spss.textanalytics.synorules;

import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.nttdata.JNIILUSynonym;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wrapper class for the NttData Synonym module.
 *
 */
public class ILUSynonym {

    private static final Logger log = LogManager.getLogger(ILUSynonym.class.getName());

    /**
     * The user file is picked when bUser is true; initialize joins the chosen name to rootDir with
     * '/'.
     */
    public final static String USER_SYNONYM_INI_FILE = "ILUSWUR_USER.ini";
    public final static String SYSTEM_SYNONYM_INI_FILE = "ILUSWUR.ini";

    /**
     * Passed unchanged as the options of each native search.
     */
    private int m_iGroupingType;
    private boolean m_bUser;

    /**
     * Names the native call that failed; getSynonyms puts the constant's name into the
     * GrouperException message.
     */
    public enum ILUSWUR_ERROR {
        LQMEXTRACT_NTTDATA_ILUSWUR_SEARCH_ERROR,
        LQMEXTRACT_NTTDATA_ILUSWUR_COUNTGROUPS_ERROR,
        LQMEXTRACT_NTTDATA_ILUSWUR_COUNTWORD_ERROR,
        LQMEXTRACT_NTTDATA_ILUSWUR_GETREPWORD_ERROR,
        LQMEXTRACT_NTTDATA_ILUSWUR_GETWORD_ERROR,
        LQMEXTRACT_NTTDATA_ILUSWUR_DISPOSERESULT_ERROR;
    }

    private JNIILUSynonym iluswur = null;
    /**
     * Native environment handle; null before initialize and after any native failure in
     * getSynonyms.
     */
    private JNIILUSynonym.ILUEnvp m_env = null;

    ILUSynonym(int iGroupingType, boolean bUser) {
        m_iGroupingType = iGroupingType;
        m_bUser = bUser;
    }

    /**
     * Creates the synonym environment from the ini file found in the given directory.
     *
     * @param rootDir directory containing the ini file
     * @return 0 on success
     * @throws com.ibm.spss.textanalytics.grouping.GrouperException if the environment cannot be created
     *
     */
    int initialize(String rootDir) throws GrouperException {
        // Each call creates a fresh wrapper and environment, replacing whatever iluswur and m_env
        // held.
        iluswur = new JNIILUSynonym();
        m_env = iluswur.new ILUEnvp();

        int err;
        String sfilename;
        if (m_bUser) {
            sfilename = USER_SYNONYM_INI_FILE;
        } else {
            sfilename = SYSTEM_SYNONYM_INI_FILE;
        }
        // For example rootDir "/data" with bUser false gives "/data/ILUSWUR.ini".
        String fullpath = rootDir + '/' + sfilename;
        log.debug("initialize NttData Syno from " + fullpath);
        err = iluswur.newEnvironment(m_env, fullpath);

        // A nonzero native code aborts with the path and code in the message.
        if (err != 0) {
            throw new GrouperException(fullpath + " " + err + " error");
        }
        log.debug("initialize NttData Syno from " + fullpath + " successfull. handle=" + m_env.toString());

        return 0;
    }

    /**
     * Adds the representative words and synonyms found for the term to the list.
     *
     * @param sTerm
     * @param iSenzoPos
     * @param synonyms
     * @return 0
     * @throws GrouperException
     *
     */
    synchronized int getSynonyms(String sTerm, int iSenzoPos, List<String> synonyms) throws GrouperException {

        // Covers both an uninitialized wrapper and one whose environment was dropped by an earlier
        // error; the list is left untouched.
        if (m_env == null) {
            return 0;
        }

        // 検索結果
        JNIILUSynonym.ILUResult rslt = iluswur.new ILUResult();

        // 検索オプション
        int options = m_iGroupingType;

        int err;

        // グループ化辞書検索
        JNIILUSynonym.ILUStatus iluStatus = iluswur.new ILUStatus();
        err = iluswur.search(m_env, rslt, sTerm, iSenzoPos, options, iluStatus);

        if (err != 0) {
            // Only the environment is disposed here, not the result; the method is synchronized,
            // so no other caller can use the handle between disposal and clearing m_env.
            iluswur.disposeEnvironment(m_env);
            m_env = null;
            throw new GrouperException(ILUSWUR_ERROR.LQMEXTRACT_NTTDATA_ILUSWUR_SEARCH_ERROR + " " + err + " error");
        }

        // Any other status skips collection but still reaches disposeResult below.
        if (iluStatus.status == JNIILUSynonym.JP_GROUPER_STATUS.ILUSWUR_SUCCESS.valueOf()) {
            JNIILUSynonym.ILUCount totalGroups = iluswur.new ILUCount();

            // 代表表記の数を取得します。
            err = iluswur.countGroups(rslt, totalGroups);
            if (err != 0) {
                iluswur.disposeResult(rslt);
                iluswur.disposeEnvironment(m_env);
                m_env = null;
                throw new GrouperException(ILUSWUR_ERROR.LQMEXTRACT_NTTDATA_ILUSWUR_COUNTGROUPS_ERROR + "");
            }

            // Words are appended after any existing list contents; for groups with representatives
            // A and B holding words a1, a2 and b1, the list gains A, a1, a2, B, b1.
            for (int groupNum = 0; groupNum < totalGroups.count; groupNum++) {
                // One word-info object serves the representative and every word of the group; its
                // hyoki is read right after each call.
                JNIILUSynonym.ILUWordInfo wrdInfo = iluswur.new ILUWordInfo();

                // 代表語を"synonyms"に追加して
                err = iluswur.getRepWord(rslt, groupNum, wrdInfo);
                if (err != 0) {
                    iluswur.disposeResult(rslt);
                    iluswur.disposeEnvironment(m_env);
                    m_env = null;
                    throw new GrouperException(ILUSWUR_ERROR.LQMEXTRACT_NTTDATA_ILUSWUR_GETREPWORD_ERROR + "");
                }

                String szSynonym = wrdInfo.hyoki;
                synonyms.add(szSynonym);

                JNIILUSynonym.ILUCount totalWords = iluswur.new ILUCount();

                // 単語の数を取得します。
                err = iluswur.countWords(rslt, groupNum, totalWords);
                if (err != 0) {
                    iluswur.disposeResult(rslt);
                    iluswur.disposeEnvironment(m_env);
                    m_env = null;
                    throw new GrouperException(ILUSWUR_ERROR.LQMEXTRACT_NTTDATA_ILUSWUR_COUNTWORD_ERROR + "");
                }

                // 単語(同義語)を"synonyms"に追加
                for (int wordNum = 0; wordNum < totalWords.count; wordNum++) {
                    err = iluswur.getWord(rslt, groupNum, wordNum, wrdInfo);
                    if (err != 0) {
                        iluswur.disposeResult(rslt);
                        iluswur.disposeEnvironment(m_env);
                        m_env = null;
                        throw new GrouperException(ILUSWUR_ERROR.LQMEXTRACT_NTTDATA_ILUSWUR_GETWORD_ERROR + "");
                    }

                    szSynonym = wrdInfo.hyoki;
                    synonyms.add(szSynonym);
                }
            }

        }

        // Reached on success and non-success status alike, so each successful search releases its
        // result once.
        err = iluswur.disposeResult(rslt);
        if (err != 0) {
            iluswur.disposeEnvironment(m_env);
            m_env = null;
            throw new GrouperException(ILUSWUR_ERROR.LQMEXTRACT_NTTDATA_ILUSWUR_DISPOSERESULT_ERROR + "");
        }

        // Always 0 on return; failures are reported only by exception.
        return 0;

    }

}
