/*
 * Registry of the types read from XML, filled by addType in document order and indexed both by
 * name and by each part-of-speech code. Lookups by code or by name fall back to the default type
 * when nothing matches. It also keeps the sense-POS entries by numeric id.
 */
package com.ibm.spss.textanalytics.extractor.nttdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NttDataTypes {

    List<NttDataType> lTypes = new ArrayList<NttDataType>();
    /**
     * A repeated name replaces the map entry, while the list keeps both types.
     */
    Map<String, NttDataType> mapNameToTypes = new HashMap<String, NttDataType>();
    Map<String, NttDataType> mapPosToTypes = new HashMap<String, NttDataType>();
    /**
     * The last added type whose poses is null or empty.
     */
    NttDataType defaultType = null;
    Map<Integer, ProjSensoPos> mapSensoPos = new HashMap<>();

    public NttDataTypes() {
        super();
    }

    public void addSensoPosMap(int id, ProjSensoPos sensopos) {
        this.mapSensoPos.put(id, sensopos);
    }

    public void addType(NttDataType type) {
        this.lTypes.add(type);
        this.mapNameToTypes.put(type.getName(), type);
        if (type.getPoses() != null) {
            // "1;2" registers the type under the keys "1" and "2"; a later type with the same code
            // overwrites the earlier mapping.
            String[] poses = type.getPoses().split(";");
            for (int i = 0; i < poses.length; i++)
                this.mapPosToTypes.put(poses[i], type);
        }

        // When several types have no poses, the last one added wins.
        if (type.getPoses() == null || type.getPoses().isEmpty())
            this.defaultType = type;
    }

    public NttDataType getDefaultType() {
        // Falls back to the first added type; with no types at all, get(0) throws
        // IndexOutOfBoundsException.
        if (this.defaultType == null)
            return this.lTypes.get(0);
        return this.defaultType;
    }

    public NttDataType getLastType() {
        // The XML reader depends on this returning the type whose element is currently open.
        return this.lTypes.get(lTypes.size() - 1);
    }

    public String getNameFromPos(String partOfSpeech) {
        NttDataType type = this.mapPosToTypes.get(partOfSpeech);
        if (type == null)
            type = getDefaultType();
        return type.getName();
    }

    public String getNameFromPos(int partOfSpeech) {
        // Converts the code to its decimal text, so 12 looks up the key "12".
        return getNameFromPos(Integer.toString(partOfSpeech));
    }

    @Override
    public String toString() {
        return "NttDataTypes [mapPosToTypes=" + this.mapPosToTypes + "]";
    }

    public int getSenzoPosFromName(String concept, String typeName) {

        NttDataType type = this.mapNameToTypes.get(typeName);
        if (type == null)
            type = getDefaultType();

        // An unknown type name uses the default type; the concept is passed as both arguments, and
        // the first element of the result is returned as the position.
        return (Integer) type.getConverter().getSensoPos(concept, concept).firstElement();

    }

}
