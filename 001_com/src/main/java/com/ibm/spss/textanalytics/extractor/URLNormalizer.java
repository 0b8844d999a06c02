/*
 * Normalizes URLs by stripping the scheme prefix and any leading or trailing slashes; language
 * setup only records the language.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

public class URLNormalizer extends NonLingEntityNormalizer {

    URLNormalizer(String i_sName, NonLingEntityNormalizers i_normalizers,
            SPSSMLRawBean la) {
        super(i_sName, i_normalizers, la);
    }

    @Override
    int manageResourceLine(String sLine) {
        return 0;
    }

    @Override
    public int initialize(Language language) {
        int ret = 0;
        if (!m_bInitialized || m_language != language) {
            m_bInitialized = true;
            m_language = language;
        }

        return ret;
    }

    @Override
    String normalize(String sString) {
        String result = sString.replaceFirst("(https?|ftp)://", "");
        result = result.replaceAll("^/+", "");
        result = result.replaceAll("/+$", "");

        return result;
    }

}
