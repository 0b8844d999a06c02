/*
 * Supplies functions over AQL text lists and concept strings. concatLists and uniq walk lists in
 * order and keep each Text whose string has not been seen yet, tracking seen strings in a HashSet
 * built per call, so results keep first occurrences. getTlaMatch joins up to six concepts into one
 * bracketed string, clean normalizes a single concept, and conceptToDescriptor passes a concept to
 * StringUtil.escape with CHARS_TO_ESCAPE. The two compiled patterns are the only instance state,
 * and the code only reads them.
 */
package ta;

import com.ibm.avatar.algebra.datamodel.FieldType;
import com.ibm.avatar.algebra.datamodel.ScalarList;
import com.ibm.avatar.algebra.datamodel.Text;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Java UDF helpers for AQL: list merging, de-duplication and concept text cleanup.
 */
public class AqlUdfScorer {
    /**
     * Matches runs of control or whitespace characters, which clean replaces with a single space
     * each.
     */
    private final Pattern patternStripBlanks = Pattern.compile("[\\p{Cntrl}\\p{Space}]+");
    /**
     * Matches the literal three characters "<*>", which clean deletes.
     */
    private final Pattern patternStripPseudotermsTags = Pattern.compile("<\\*>");
    public static final String CHARS_TO_ESCAPE = "!&|+()";

    /**
     * Duplicates are judged by getText across both lists, so list2 adds only strings absent from
     * list1; [a, b] and [b, c] give [a, b, c].
     */
    public ScalarList concatLists (ScalarList list1, ScalarList list2) {
        ScalarList<Text> returnList = ScalarList.makeScalarListFromType(FieldType.TEXT_TYPE);
        HashSet<String> matches = new HashSet<String> ();
        for (Iterator<Text> it =list1.iterator (); it.hasNext ();) {
                 Text text = (Text) it.next ();
                 String match = text.getText();
                 if (!matches.contains (match)) {
                     returnList.add (text);
                     matches.add (match);
                 }
        }
        for (Iterator<Text> it =list2.iterator (); it.hasNext ();) {
            Text text = (Text) it.next ();
            String match = text.getText();
            if (!matches.contains (match)) {
                returnList.add (text);
                matches.add (match);
            }
       }
        return returnList;
    }

    /**
     * Uses the same first-occurrence filter as concatLists on a single list, so [x, y, x] gives
     * [x, y].
     */
    public ScalarList uniq (ScalarList list1) {
        ScalarList<Text> returnList = ScalarList.makeScalarListFromType(FieldType.TEXT_TYPE);
        HashSet<String> matches = new HashSet<String> ();
        for (Iterator<Text> it =list1.iterator (); it.hasNext ();) {
                 Text text = (Text) it.next ();
                 String match = text.getText();
                 if (!matches.contains (match)) {
                     returnList.add (text);
                     matches.add (match);
                 }
        }
        return returnList;
    }

    /**
     * Ignores its argument and builds a new empty TEXT list on each call.
     */
    public ScalarList emptyList (ScalarList list1) {
        ScalarList<Text> returnList = ScalarList.makeScalarListFromType(FieldType.TEXT_TYPE);
        return returnList;
    }

    /**
     * concept1 is appended unless null; concept2 to concept6 are skipped when null or equal to
     * "Null" in any case, and each one kept is preceded by "_+_". For ("a", "b", null, "NULL",
     * "c", null) the result is "[a_+_b_+_c]".
     */
    public String getTlaMatch (String concept1, String concept2, String concept3, String concept4, String concept5, String concept6) {
        StringBuffer bf = new StringBuffer ();
        bf.append ("[");
        if (concept1 != null) {
            bf.append (concept1);
        }
        if (concept2 != null && !concept2.equalsIgnoreCase ("Null")) {
            bf.append ("_+_");
            bf.append (concept2);
        }
        if (concept3 != null  && !concept3.equalsIgnoreCase ("Null")) {
            bf.append ("_+_");
            bf.append (concept3);
        }
        if (concept4 != null && !concept4.equalsIgnoreCase ("Null")) {
            bf.append ("_+_");
            bf.append (concept4);
        }
        if (concept5 != null && !concept5.equalsIgnoreCase ("Null")) {
            bf.append ("_+_");
            bf.append (concept5);
        }
        if (concept6 != null && !concept6.equalsIgnoreCase ("Null")) {
            bf.append ("_+_");
            bf.append (concept6);
        }
        bf.append ("]");
        return bf.toString ();
    }

    /**
     * concept must not be null, since equalsIgnoreCase is called on it; a "Null" value in any case
     * comes back unchanged.
     */
    public String clean (String concept) {
        String res = concept;
        if (!res.equalsIgnoreCase ("Null")) {
            // Tags are removed first, then blank runs collapse, the text is lowercased and
            // trimmed; " <*>Big\tDog " becomes "big dog".
            res = patternStripPseudotermsTags.matcher (res).replaceAll ("");
            res = patternStripBlanks.matcher (res).replaceAll (" ")
                                                  .toLowerCase ()
                                                  .trim ();
            return res;
        } else {
            return res;            
        }
    }




    
    public String conceptToDescriptor (String concept) {
        return StringUtil.escape (concept, CHARS_TO_ESCAPE);
    }
   

}
