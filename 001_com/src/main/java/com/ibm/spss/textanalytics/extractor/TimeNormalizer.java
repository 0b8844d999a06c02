/*
 * Converts a spoken or written time expression in several languages into an HH:MM:SS string, and
 * appends a.m. or p.m. for English. normalize first splits the text into tokens, then walks them
 * in order. Each keyword, such as a quarter or half, to or past, noon, midnight or an AM/PM
 * marker, changes the hour, minute and second state, and numbers fill those fields in turn.
 * Numeric tokens go through the Digit normalizer taken from the shared normalizer set. Japanese
 * text is returned unchanged.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

import java.util.ArrayList;
import java.util.List;

public class TimeNormalizer extends NonLingEntityNormalizer {

    public TimeNormalizer(String i_sName, NonLingEntityNormalizers i_normalizers,
            SPSSMLRawBean la) {
        super(i_sName, i_normalizers, la);
    }

    @Override
    int manageResourceLine(String sLine) {
        // This normalizer reads no resource lines, so every line returns 0.
        return 0;
    }

    @Override
    public int initialize(Language language) {
        int ret = 0;
        // Records the language on the first call or when the language changes; the result is 0 in
        // every case.
        if (!m_bInitialized || m_language != language) {
            m_bInitialized = true;
            m_language = language;
        }

        return ret;
    }

    @Override
    String normalize(String sString) throws NonLingNormalizerException {

        if (m_language == Language.ja) return sString;

        // -1 marks a field that has not been read yet; missing minutes and seconds print as 00 at
        // the end.
        int iHour = -1, iMin = -1, iSec = -1;

        switch (m_language) {
        case pt:
            // Portuguese: joins two-word forms so they match the noon and midnight tokens below,
            // and removes the "e" after words ending in te or ta, so "vinte e cinco" becomes
            // "vintecinco".
            sString = sString.replace("meio dia", "meio-dia");
            sString = sString.replace("meia noite", "meia-noite");
            sString = sString.replace("te e ", "te");
            sString = sString.replace("ta e ", "ta");
            break;
        default:
            break;
        }


        // The Digit normalizer is initialized for the current language on every call before
        // numeric tokens pass through it.
        DigitNormalizer digitNormalizer = (DigitNormalizer) m_normalizers
                .getNormalizer("Digit");
        digitNormalizer.initialize(m_language);

        // Colons become spaces, so "10:30:15" splits into three numeric tokens.
        sString = sString.replaceAll(":", " ");

        boolean bNumeric = false;
        List<String> lComponents = new ArrayList<String>();
        String sComponent = "";

        // Tokenizer: a digit after non-digits starts a new token, a non-digit after digits starts
        // a new token, and spaces end a token and are dropped; for example "7h30" gives "7", "h",
        // "30".
        for (char car : sString.toCharArray()) {
            /*
             * car est numérique
             */
            if (car >= '0' && car <= '9') {
                /*
                 * le mot précédent n'était pas numérique : on l'ajoute à la
                 * liste et on commence un nouveau mot
                 */
                if (!bNumeric) {
                    /*
                     * le mot était vide on ne l'ajoute pas à la liste (cas d'un
                     * espace avant le premier numérique
                     */
                    if (!sComponent.isEmpty()) {
                        lComponents.add(sComponent);
                    }
                    sComponent = "";
                }
                sComponent += car;
                bNumeric = true;
            }

            /*
             * Caractère espace on ajoute le mot à la liste
             */
            else if (car == ' ') {
                /*
                 * le mot était vide on ne l'ajoute pas à la liste (cas de
                 * plusieurs espaces consécutifs
                 */
                if (!sComponent.isEmpty()) {
                    lComponents.add(sComponent);
                }
                sComponent = "";
                bNumeric = false;
            }

            /*
             * Autres caractères
             */
            else {
                /*
                 * la chaine précédente était du numérique : on ajoute le mot à
                 * la liste
                 */
                if (bNumeric) {
                    /*
                     * le mot était vide on ne l'ajoute pas à la liste (cas
                     * d'une chaine sans espace
                     */
                    if (!sComponent.isEmpty()) {
                        lComponents.add(sComponent);
                    }
                    sComponent = "";
                    bNumeric = false;
                }

                sComponent += car;
            }
        }

        /*
         * Le dernier mot n'est pas vide
         */
        if (!sComponent.isEmpty()) {
            lComponents.add(sComponent);
        }

        // bPreviousHour means the minutes count back from the next hour (after "to" or "moins"),
        // so the hour is decremented once at the end.
        boolean bPreviousHour = false, bAM = false, bPM = false;

        for (String component : lComponents) {
            sComponent = component;
            /*
             * Delimiters
             */
            if (sComponent.equalsIgnoreCase("h")
                    || sComponent.equalsIgnoreCase("o'clock")
                    || sComponent.equalsIgnoreCase("dia")
                    || sComponent.equalsIgnoreCase("e")
                    || sComponent.equalsIgnoreCase("horas")
                    || sComponent.equalsIgnoreCase("minutos")
                    || sComponent.equalsIgnoreCase("as")
                    || sComponent.equalsIgnoreCase("da")
                    || sComponent.equalsIgnoreCase("et")
                    || sComponent.equalsIgnoreCase("heures")
                    || sComponent.equalsIgnoreCase("minutes")
                    || sComponent.equalsIgnoreCase("de")
                    || sComponent.equalsIgnoreCase("du")
                    || sComponent.equalsIgnoreCase("le")
                    || sComponent.equalsIgnoreCase("und")
                    || sComponent.equalsIgnoreCase("uhr")
                    || sComponent.equalsIgnoreCase("minuten")
                    || sComponent.equalsIgnoreCase("las")
                    || sComponent.equalsIgnoreCase("la")
                    || sComponent.equalsIgnoreCase("en")
                    || sComponent.equalsIgnoreCase("uur")) {
            }

            /*
             * Quarter = 15, or 45 after "moins"/"to"
             */
            else if (sComponent.equalsIgnoreCase("quarter")
                    || sComponent.equalsIgnoreCase("quarto")
                    || sComponent.equalsIgnoreCase("cuarto")
                    || sComponent.equalsIgnoreCase("quart")) {

                // After a countdown word a quarter means 45 minutes: "10 moins le quart" reads
                // hour 10, sets the flag, sets minutes to 45, and the final decrement gives
                // 09:45:00.
                if (bPreviousHour) {
                    iMin = 45;
                } else {
                    iMin = 15;
                }

            }

            /*
             * Half = 30
             */
            else if (sComponent.equalsIgnoreCase("half")
                    || sComponent.equalsIgnoreCase("meia")
                    || sComponent.equalsIgnoreCase("media")
                    || sComponent.equalsIgnoreCase("demi")) {
                iMin = 30;
            }

            /*
             * Minutes to the hour
             */
            else if (sComponent.equalsIgnoreCase("to")
                    || sComponent.equalsIgnoreCase("para")
                    || sComponent.equalsIgnoreCase("zu")) {
                /*
                 * On vient de lire le nombre des minutes
                 */
                if (iHour != -1) {
                    iMin = iHour;
                    iHour = -1;
                }
                iMin = 60 - iMin;
                bPreviousHour = true;
            }

            /*
             * minutes past the hour
             */
            else if (sComponent.equalsIgnoreCase("past")
                    || sComponent.equalsIgnoreCase("nach")) {
                /*
                 * On vient de lire le nombre des minutes
                 */
                if (iHour != -1) {
                    iMin = iHour;
                    iHour = -1;
                }
            }

            /*
             * moins (minutes to the hour)
             */
            else if (sComponent.equalsIgnoreCase("moins")
                    || sComponent.equalsIgnoreCase("menos")) {
                // Only sets the countdown flag; minutes read afterwards are taken from 60 in the
                // numeric branch, so "10 moins 20" gives 09:40:00.
                bPreviousHour = true;
            }

            /*
             * Noon
             */
            else if (sComponent.equalsIgnoreCase("noon")
                    || sComponent.equalsIgnoreCase("midday")
                    || sComponent.equalsIgnoreCase("midi")
                    || sComponent.equalsIgnoreCase("middag")
                    || sComponent.equalsIgnoreCase("mittag")
                    || sComponent.equalsIgnoreCase("mediodía")
                    || sComponent.equalsIgnoreCase("mediodia")
                    || sComponent.equalsIgnoreCase("mezzogiorno")
                    || sComponent.equalsIgnoreCase("meiodia")
                    || sComponent.equalsIgnoreCase("meio-dia")) {
                // Noon and midnight both set hour 12; the AM or PM flag lets the 12 o'clock block
                // below turn them into 12 or 00.
                iHour = 12;
                bPM = true;
            }

            /*
             * Midnight
             */
            else if (sComponent.equalsIgnoreCase("midnight")
                    || sComponent.equalsIgnoreCase("minuit")
                    || sComponent.equalsIgnoreCase("middernacht")
                    || sComponent.equalsIgnoreCase("mittnacht")
                    || sComponent.equalsIgnoreCase("medianoche")
                    || sComponent.equalsIgnoreCase("mezzanotte")
                    || sComponent.equalsIgnoreCase("meianoite")
                    || sComponent.equalsIgnoreCase("meia-noite")) {
                iHour = 12;
                bAM = true;
            }

            /*
             * AM
             */
            else if (sComponent.equalsIgnoreCase("am")
                    || sComponent.equalsIgnoreCase("a.m.")
                    || sComponent.equalsIgnoreCase("mañana")
                    || sComponent.equalsIgnoreCase("manana")
                    || sComponent.equalsIgnoreCase("noche")
                    || sComponent.equalsIgnoreCase("manha")
                    || sComponent.equalsIgnoreCase("noite")
                    || sComponent.equalsIgnoreCase("matin")
                    || sComponent.equalsIgnoreCase("mat")) {
                bAM = true;
            }

            /*
             * PM
             */
            else if (sComponent.equalsIgnoreCase("pm")
                    || sComponent.equalsIgnoreCase("p.m.")
                    || sComponent.equalsIgnoreCase("tarde")
                    || sComponent.equalsIgnoreCase("soir")
                    || sComponent.equalsIgnoreCase("l'apres-midi")
                    || sComponent.equalsIgnoreCase("l'après-midi")
                    || sComponent.equalsIgnoreCase("l'aprem")) {
                bPM = true;
            }

            /*
             * Points between hours and minutes or between minutes and seconds
             */
            else if (sComponent.equalsIgnoreCase(".")) {
            }

            /*
             * Chain numeric : hours, minutes or seconds
             */
            else {
                // Any token not matched above reaches this branch, and values fill the hour, then
                // the minutes, then the seconds in the order they appear.
                sComponent = digitNormalizer.normalize(sComponent);
                int iConvert = StringUtil.atoi(sComponent);

                if (iHour == -1) {
                    iHour = iConvert;
                }
                /*
                 * On vient de lire les heures
                 */
                else if (iMin == -1) {
                    /*
                     * Le texte contient "x Minutes to the hour"
                     */
                    if (bPreviousHour) {
                        iMin = 60 - iConvert;
                    }
                    /*
                     * Le texte contient "Minutes past the hour"
                     */
                    else {
                        iMin = iConvert;
                    }
                }
                /*
                 * On vient de lire les minutes, cas d'une heure au format
                 * HH:MM:SS
                 */
                else {
                    iSec = iConvert;
                }
            }
        }

        // Counting back from the next hour means the hour read is one too high.
        if (bPreviousHour) {
            iHour--;
        }

        /*
         * 12 = 00 aux USA
         */
        if (iHour == 12) {

            // Only exactly 12 o'clock is resolved here: midnight becomes 00, noon stays 12, and
            // both drop the suffix, while "12:30 am" keeps hour 12 and its a.m.
            if ((iMin == -1 || iMin == 0) && (iSec == -1 || iSec == 0)) {
                if (bAM) {
                    bAM = false;
                    bPM = false;
                    iHour = 0;
                } else if (bPM) {
                    bAM = false;
                    bPM = false;
                    iHour = 12;
                }
            }
        }
        /*
         * 24 = 00 en Europe
         */
        else if (iHour == 24) {
            // 24 is read as 00 with no suffix.
            bAM = false;
            bPM = false;
            iHour = 0;
        }
        /*
         * Pas d'heure > 24
         */
        else if (iHour <= 24) {
            // English keeps a 12-hour clock, so "15:20" gives "03:20:00 p.m.". Other languages use
            // 24 hours, so a PM marker adds 12 and French "3 h du soir" gives 15:00:00.
            if (iHour > 12 && m_language == Language.en) {
                bAM = false;
                bPM = true;
                iHour -= 12;
            } else if (bPM && iHour < 12 && m_language != Language.en) {
                iHour += 12;
            }
        }

        String cTime = "";
        // Hours above 24 are not adjusted and are printed without zero padding; other hours are
        // padded to two digits.
        if (iHour > 24) {
            cTime = String.format("%d:%02d:%02d", iHour,
                    (iMin == -1) ? 0 : iMin, (iSec == -1) ? 0 : iSec);
        } else {
            cTime = String.format("%02d:%02d:%02d", iHour,
                    (iMin == -1) ? 0 : iMin, (iSec == -1) ? 0 : iSec);
        }

        // Only English output gets the a.m./p.m. suffix; other languages rely on the 24-hour
        // value.
        if (m_language == Language.en) {
            if (bAM) cTime += " a.m.";

            if (bPM) cTime += " p.m.";
        }
        sString = cTime;
        return sString;
    }
}
