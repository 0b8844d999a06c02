/*
 * Loads SPSSML text into a bean tree, writes a bean back out as UTF-8, and builds a diff bean
 * between a reference and a current bean. The diff path first renumbers type ids in the current
 * bean so that types with the same name share the reference's id. It then matches types, extractor
 * parameters, def groups and lex groups by their serialized text, flags reference-only items
 * DELETED and appends current-only items. It diffs the TLA def group structurally instead. The
 * remaining methods are lookups over one loaded bean: the extractor service, the taxonomy lex
 * group, and follow-to-lead and lead-to-type term maps. compareSpssml changes both input beans in
 * place: ids, status flags and term order.
 */
package com.qualara.rosetta.spssml;

import com.ibm.spss.textanalytics.utils.FileUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SPSSMLUtils {
    /**
     * Delegates to getServiceExtractor and falls back to a new empty list, so callers never get
     * null. The returned list is whatever the service bean hands out, not a copy made here.
     */
    public static List<SPSSMLParametersBean> getExtractorParameters(SPSSMLRawBean xtrSettingsBean) {
        SPSSMLTextServiceBean textService = getServiceExtractor(xtrSettingsBean);
        if (textService != null) {
            return textService.getParameterss();
        } else
            return new ArrayList<SPSSMLParametersBean>();
    }

    /**
     * Linear scan in service order; the first service whose name equals "EXTRACTOR" ignoring case
     * wins. Returns null when none matches. Every service name must be non-null, since
     * equalsIgnoreCase is called on it.
     */
    public static SPSSMLTextServiceBean getServiceExtractor(SPSSMLRawBean xtrSettingsBean) {
        ArrayList<SPSSMLTextServiceBean> textServices = xtrSettingsBean.getTextServices();
        for (SPSSMLTextServiceBean textService : textServices) {
            if (textService.getName().equalsIgnoreCase("EXTRACTOR"))
                return textService;
        }
        return null;
    }

    /**
     * Returns the first lex group whose role is exactly "TAXONOMY", searching text models in order
     * and each model's groups in order, or null if none has it. The role check is case-sensitive,
     * unlike the service-name check above, and a null role throws.
     */
    public static SPSSMLLexGroupBean getCategories(SPSSMLRawBean rawBean) {
        ArrayList<SPSSMLTextModelBean> textModels = rawBean.getTextModels();
        for (SPSSMLTextModelBean textModel : textModels) {
            for (SPSSMLLexGroupBean lexGroup : textModel.getLexGroups()) {
                if (!lexGroup.getRole().equals("TAXONOMY"))
                    continue;
                else
                    return lexGroup;
            }
        }
        return null;
    }

    /**
     * The default mode resolves descriptor references as IDREF. The v18 variant below is identical
     * except that it uses NAME mode.
     */
    public static SPSSMLRawBean loadSPSSML(InputStream inputStream) throws SPSSMLHelperException {
        return loadSPSSML(inputStream, SPSSMLXercesReader.DescriptorRefMode.IDREF);
    }

    public static SPSSMLRawBean loadSPSSML_v18(InputStream inputStream) throws SPSSMLHelperException {
        return loadSPSSML(inputStream, SPSSMLXercesReader.DescriptorRefMode.NAME);
    }

    /**
     * Decodes the stream as UTF-8 and lets a new reader fill a fresh bean. Encoding and I/O
     * failures are both rethrown wrapped in SPSSMLHelperException.
     */
    public static SPSSMLRawBean loadSPSSML(InputStream inputStream, SPSSMLXercesReader.DescriptorRefMode mode) throws SPSSMLHelperException {
        try {
            Reader stream = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            SPSSMLRawBean bean = new SPSSMLRawBean();
            SPSSMLXercesReader xercesReader = new SPSSMLXercesReader(mode);
            xercesReader.readSPSSML(stream, bean);
            // Closing the BufferedReader also closes the wrapped InputStreamReader and the
            // caller's inputStream, so that stream is spent after this call.
            stream.close();
            return bean;
        } catch (UnsupportedEncodingException e) {
            throw new SPSSMLHelperException(e);
        } catch (IOException e) {
            throw new SPSSMLHelperException(e);
        }
    }

    /**
     * Builds the whole document in memory, first as text and then as one UTF-8 byte array. The
     * stream therefore needs no closing of real resources and can be read back by loadSPSSML,
     * which decodes UTF-8.
     */
    public static InputStream toInputStream(SPSSMLRawBean spssmlBean) throws SPSSMLHelperException {
        // convert spssml bean into spssml input stream
        StringBuffer spssmlStringBuffer = new StringBuffer();
        spssmlBean.write(spssmlStringBuffer);
        InputStream spssmlInputStream;
        try {
            spssmlInputStream = new ByteArrayInputStream(spssmlStringBuffer.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new SPSSMLHelperException(e);
        }
        return spssmlInputStream;
    }

    /**
     * Goes through toInputStream so the file holds the same UTF-8 bytes that loadSPSSML expects.
     */
    public static void saveSpssml(SPSSMLRawBean spssmlBean, String targetPath) throws SPSSMLHelperException {
        File targetFile = new File(targetPath);
        InputStream inputStream = SPSSMLUtils.toInputStream(spssmlBean);
        FileUtils.copyInputStreamToFile(inputStream, targetFile);
    }

    /**
     * The toString of each constant is written into an item's status attribute. compareSpssml only
     * ever sets DELETED; added items keep whatever status they already had.
     */
    public enum SPSSML_STATUS_FLAG {
        ADDED, DELETED
    }

    /**
     * Both streams are read in IDREF mode. The returned diff is built from the freshly loaded
     * beans, so the caller's data is not touched.
     */
    public static SPSSMLRawBean compareSpssml(InputStream spssmlStreamRef, InputStream spssmlStream) throws SPSSMLHelperException {
        SPSSMLRawBean spssmlRef = SPSSMLUtils.loadSPSSML(spssmlStreamRef);
        SPSSMLRawBean spssml = SPSSMLUtils.loadSPSSML(spssmlStream);
        return SPSSMLUtils.compareSpssml(spssmlRef, spssml);
    }

    /**
     * Returns the current bean after renumbering its type ids and lex group type references. The
     * reference bean is only read for ids and is then dropped.
     */
    public static SPSSMLRawBean normalizeTypeIds(InputStream spssmlStreamRef, InputStream spssmlStream) throws SPSSMLHelperException {
        SPSSMLRawBean spssmlRef = SPSSMLUtils.loadSPSSML(spssmlStreamRef);
        SPSSMLRawBean spssml = SPSSMLUtils.loadSPSSML(spssmlStream);
        normalizeTypeIds(spssmlRef, spssml);
        return spssml;
    }

    /**
     * Assumes each type id is a one-character prefix followed by an integer, for example "y7"; an
     * id not in that form throws NumberFormatException. Returns how many TYPE objects got a new
     * id; lex group rewrites are not counted.
     */
    public static int normalizeTypeIds(SPSSMLRawBean spssmlRef, SPSSMLRawBean spssml) throws SPSSMLHelperException {
        int normalizedRefs = 0;

        // The maximum runs over both beans, so a freshly made id can clash with no id on either
        // side. Example: reference y3 and y5, current y4, so max is 5 and the first new id is y6.
        int maxIdInt = -1;
        Map<String, String> name2idRef = new HashMap<String, String>();
        for (SPSSMLTypesBean types : spssmlRef.getTypess()) {
            for (SPSSMLTypeBean type : types.getTypes()) {
                String name = type.getName();
                String id = type.getId();
                int idInt = Integer.parseInt(id.substring(1));
                if (idInt > maxIdInt)
                    maxIdInt = idInt;
                // If two reference types share a name, the later one's id wins.
                name2idRef.put(name, id);
            }
        }

        Map<String, String> name2id = new HashMap<String, String>();
        for (SPSSMLTypesBean types : spssml.getTypess()) {
            for (SPSSMLTypeBean type : types.getTypes()) {
                String name = type.getName();
                String id = type.getId();
                name2id.put(name, id);
                int idInt = Integer.parseInt(id.substring(1));
                if (idInt > maxIdInt)
                    maxIdInt = idInt;
            }
        }

        // Both maps hold only changed entries. name2idUpdate drives the TYPE objects and
        // id2idUpdate drives lex group type references. Example: reference {Person:y2}, current
        // {Person:y9, Place:y3}, max 9. Person maps to y2, and Place, missing from the reference,
        // maps to y10. New ids are handed out in HashMap key order, not document order.
        Map<String, String> name2idUpdate = new HashMap<String, String>();
        Map<String, String> id2idUpdate = new HashMap<String, String>();
        // Update ids in TYPE objects
        for (String typeName : name2id.keySet()) {
            String id = name2id.get(typeName);
            String idRef = name2idRef.get(typeName);
            if (idRef == null) {
                // Pre-increment, so each new id is one past the current maximum and later new ids
                // keep counting up.
                String newId = "y" + (++maxIdInt);
                name2idUpdate.put(typeName, newId);
                id2idUpdate.put(id, newId);
            } else if (!id.equals(idRef)) {
                name2idUpdate.put(typeName, idRef);
                id2idUpdate.put(id, idRef);
            }
        }
        // Every type whose name has an update gets it, so two current types with the same name
        // both get the same id and both count.
        for (SPSSMLTypesBean types : spssml.getTypess()) {
            for (SPSSMLTypeBean type : types.getTypes()) {
                String name = type.getName();
                String updateId = name2idUpdate.get(name);
                if (updateId != null) {
                    type.setId(updateId);
                    normalizedRefs++;
                }
            }
        }

        // Update type ids in lexgroups
        List<SPSSMLLexGroupBean> lexGroups = new ArrayList<SPSSMLLexGroupBean>();
        // Both text services and text models hold lex groups that may point at a type id, so all
        // of them are rewritten.
        for (SPSSMLTextServiceBean service : spssml.getTextServices()) {
            lexGroups.addAll(service.getLexGroups());
        }
        for (SPSSMLTextModelBean model : spssml.getTextModels()) {
            lexGroups.addAll(model.getLexGroups());
        }
        for (SPSSMLLexGroupBean lexGroup : lexGroups) {
            String typeId = lexGroup.getType();
            // An empty type means the group references no type and is left alone. A null type
            // would throw here.
            if (!typeId.isEmpty()) {
                String updateTypeId = id2idUpdate.get(typeId);
                if (updateTypeId != null) {
                    lexGroup.setType(updateTypeId);
                }
            }
        }

        return normalizedRefs;
    }

    /**
     * Result: a new bean with the current bean's lang, holding changed Types groups and at most
     * one EXTRACTOR service with changed parameters, def groups and lex groups. Both beans must
     * have an EXTRACTOR service, since its lists are read without a null check. Any textual change
     * to a compared item shows up as one DELETED reference item plus one added current item.
     */
    public static SPSSMLRawBean compareSpssml(SPSSMLRawBean spssmlRef, SPSSMLRawBean spssml) throws SPSSMLHelperException {
        // normalize type ids so that types with the same name compare equal on both sides
        normalizeTypeIds(spssmlRef, spssml);

        // Def groups and lex groups with these roles are skipped on both sides and never appear in
        // the diff. Types and parameters are not filtered.
        Set<String> rolesToIgnore = new HashSet<String>();
        rolesToIgnore.add("FUZZY_EXCLUDE_TERMS");
        rolesToIgnore.add("SYNONYM_TERMS");

        SPSSMLRawBean spssmlDiff = new SPSSMLRawBean();
        spssmlDiff.setLang(spssml.getLang());

        // Compare Types
        Map<String, Object> keysRef = new HashMap<String, Object>();
        Map<String, Object> keys = new HashMap<String, Object>();
        // The key is the group's full serialized text, so groups repeated verbatim in one bean
        // collapse into one entry and count once.
        for (SPSSMLTypesBean groupRef : spssmlRef.getTypess()) {
            keysRef.put(groupRef.write(), groupRef);
        }
        for (SPSSMLTypesBean group : spssml.getTypess()) {
            String key = group.write();
            // Added Types groups go in current order before the deleted ones. This is the reverse
            // of the later sections, which list deleted items first.
            if (!keysRef.containsKey(key)) {
                spssmlDiff.addTypes(group);
            }
            keys.put(key, group);
        }
        // Deleted entries come out in HashMap order, not document order.
        for (String key : keysRef.keySet()) {
            if (!keys.containsKey(key)) {
                SPSSMLTypesBean del = (SPSSMLTypesBean)keysRef.get(key);
                // The reference bean's own object is flagged and placed in the diff, so the
                // reference bean now carries a DELETED status.
                del.setStatus(SPSSML_STATUS_FLAG.DELETED.toString());
                spssmlDiff.addTypes(del);
            }
        }

        // Compare Extractor Parameters
        SPSSMLTextServiceBean extractorTextServiceRef = spssmlRef.getTextServiceByName("EXTRACTOR");
        SPSSMLTextServiceBean extractorTextService = spssml.getTextServiceByName("EXTRACTOR");

        // Collects only differing extractor content. It is attached to the result only if at least
        // one of its three lists ends up non-empty.
        SPSSMLTextServiceBean extractorTextServiceDiff = new SPSSMLTextServiceBean();
        extractorTextServiceDiff.setName("EXTRACTOR");

        // The key maps are replaced for each section so that keys from one section never match
        // items of another.
        keysRef = new HashMap<String, Object>();
        keys = new HashMap<String, Object>();
        for (SPSSMLParametersBean groupRef : extractorTextServiceRef.getParameterss()) {
            keysRef.put(groupRef.write(), groupRef);
        }
        List<SPSSMLParametersBean> parametersToAdd = new ArrayList<SPSSMLParametersBean>();
        for (SPSSMLParametersBean group : extractorTextService.getParameterss()) {
            String key = group.write();
            if (!keysRef.containsKey(key)) {
                parametersToAdd.add(group);
            }
            keys.put(key, group);
        }
        for (String key : keysRef.keySet()) {
            if (!keys.containsKey(key)) {
                SPSSMLParametersBean del = (SPSSMLParametersBean)keysRef.get(key);
                del.setStatus(SPSSML_STATUS_FLAG.DELETED.toString());
                extractorTextServiceDiff.addParameters(del);
            }
        }
        // Put added parameters after the deleted ones
        for (SPSSMLParametersBean group : parametersToAdd) {
            extractorTextServiceDiff.addParameters(group);
        }

        // Compare Extractor DefGroups
        SPSSMLDefGroupBean tlaRef = null;
        // TLA def groups are kept out of the text comparison and diffed structurally below. In the
        // reference the last TLA group found silently wins, while the current bean may hold only
        // one.
        boolean seenTLADefGroup = false;
        keysRef = new HashMap<String, Object>();
        keys = new HashMap<String, Object>();
        for (SPSSMLDefGroupBean groupRef : extractorTextServiceRef.getDefGroups()) {
            String role = groupRef.getRole();
            if (rolesToIgnore.contains(role)) {
                continue;
            }
            if (role.equals("TLA")) {
                tlaRef = groupRef;
                continue;
            }
            String key = groupRef.write();
            keysRef.put(key, groupRef);
        }
        SPSSMLDefGroupBean tla = null;
        List<SPSSMLDefGroupBean> defGroupsToAdd = new ArrayList<SPSSMLDefGroupBean>();
        for (SPSSMLDefGroupBean group : extractorTextService.getDefGroups()) {
            String role = group.getRole();
            if (rolesToIgnore.contains(role)) {
                continue;
            }
            if (role.equals("TLA")) {
                // A second TLA group in the current bean aborts the whole comparison with an
                // exception.
                if (seenTLADefGroup)
                    throw new SPSSMLHelperException("Expected just 1 TLA DefGroup");
                seenTLADefGroup = true;
                tla = group;
                continue;
            }
            String key = group.write();
            if (!keysRef.containsKey(key)) {
                defGroupsToAdd.add(group);
            }
            keys.put(key, group);
        }
        for (String key : keysRef.keySet()) {
            if (!keys.containsKey(key)) {
                SPSSMLDefGroupBean del = (SPSSMLDefGroupBean)keysRef.get(key);
                del.setStatus(SPSSML_STATUS_FLAG.DELETED.toString());
                extractorTextServiceDiff.addDefGroup(del);
            }
        }
        // Put added defgroups after the deleted ones
        for (SPSSMLDefGroupBean group : defGroupsToAdd) {
            extractorTextServiceDiff.addDefGroup(group);
        }

        // Compare TLA DefGroups
        if (tla != null) {
            // Four cases: both present gives a structural diff; only the current TLA means the
            // whole group is added; only the reference TLA means the whole group is DELETED;
            // neither adds nothing.
            if (tlaRef == null) {
                // TLA DefGroup is added
                extractorTextServiceDiff.addDefGroup(tla);
            }
            else {
                // The diff shell copies role, name and lang from the current TLA. It receives the
                // macro pair if that changed, then a PATTERN_SETS group, and is attached only if
                // some difference was found.
                SPSSMLDefGroupBean tlaDiff = new SPSSMLDefGroupBean();
                tlaDiff.setRole("TLA");
                tlaDiff.setName(tla.getName());
                tlaDiff.setLang(tla.getLang());
                boolean foundDifference = false;
                // The first child def group of each TLA is taken as its macro and compared by
                // serialized text. A change reports the old one DELETED followed by the new one. A
                // TLA with no children throws here.
                SPSSMLDefGroupBean macroRef = tlaRef.getDefGroups().get(0);
                SPSSMLDefGroupBean macro = tla.getDefGroups().get(0);
                if (!macroRef.write().equals(macro.write())) {
                    foundDifference = true;
                    // Report the reference macro (deleted)
                    macroRef.setStatus(SPSSML_STATUS_FLAG.DELETED.toString());
                    tlaDiff.addDefGroup(macroRef);
                    // Report the new macro (added)
                    tlaDiff.addDefGroup(macro);
                }
                // Pattern sets
                SPSSMLDefGroupBean patternSetsDiff = new SPSSMLDefGroupBean();
                patternSetsDiff.setRole("PATTERN_SETS");
                // The PATTERN_SETS container is attached before it is filled, so it is present in
                // tlaDiff even when no pattern set changed.
                tlaDiff.addDefGroup(patternSetsDiff);

                Map<String, SPSSMLDefGroupBean> patternSetsKeysRef = new HashMap<String, SPSSMLDefGroupBean>();
                // The second child holds the pattern sets. When it is missing an empty group
                // stands in, so every set on the other side counts as added or deleted.
                SPSSMLDefGroupBean patternSetsRef = (tlaRef.getDefGroups().size() > 1) ? tlaRef.getDefGroups().get(1) : new SPSSMLDefGroupBean();
                for (SPSSMLDefGroupBean patternSetRef : patternSetsRef.getDefGroups()) {
                    // Pattern sets are matched by name, not text. A renamed set shows as a delete
                    // plus an add, while an edited set is diffed pattern by pattern.
                    patternSetsKeysRef.put(patternSetRef.getName(), patternSetRef);
                }
                Map<String, SPSSMLDefGroupBean> patternSetsKeys = new HashMap<String, SPSSMLDefGroupBean>();
                SPSSMLDefGroupBean patternSets = (tla.getDefGroups().size() > 1) ? tla.getDefGroups().get(1) : new SPSSMLDefGroupBean();
                for (SPSSMLDefGroupBean patternSet : patternSets.getDefGroups()) {
                    String patternSetName = patternSet.getName();
                    patternSetsKeys.put(patternSetName, patternSet);
                    if (!patternSetsKeysRef.containsKey(patternSetName)) {
                        // A set new by name is added whole, with all its patterns and without a
                        // status flag.
                        patternSetsDiff.addDefGroup(patternSet);
                        foundDifference = true;
                    }
                    else {
                        // For a set present on both sides, an empty PATTERN_SET shell with the
                        // set's name is always added, even if none of its patterns changed. Only
                        // its children carry the changes.
                        SPSSMLDefGroupBean patternSetDiff = new SPSSMLDefGroupBean();
                        patternSetDiff.setRole("PATTERN_SET");
                        patternSetDiff.setName(patternSetName);
                        patternSetsDiff.addDefGroup(patternSetDiff);

                        SPSSMLDefGroupBean patternSetRef = patternSetsKeysRef.get(patternSetName);

                        // Patterns in this pattern set
                        Map<String, SPSSMLDefGroupBean> patternKeysRef = new HashMap<String, SPSSMLDefGroupBean>();
                        // Patterns are keyed by serialized text, like the flat sections. Deleted
                        // patterns are listed first, then added ones in current order.
                        for (SPSSMLDefGroupBean patternRef : patternSetRef.getDefGroups()) {
                            String key = patternRef.write();
                            patternKeysRef.put(key, patternRef);
                        }
                        List<SPSSMLDefGroupBean> patternsToAdd = new ArrayList<SPSSMLDefGroupBean>();
                        Map<String, SPSSMLDefGroupBean> patternKeys = new HashMap<String, SPSSMLDefGroupBean>();
                        for (SPSSMLDefGroupBean pattern : patternSet.getDefGroups()) {
                            String key = pattern.write();
                            patternKeys.put(key, pattern);
                            if (!patternKeysRef.containsKey(key)) {
                                patternsToAdd.add(pattern);
                                foundDifference = true;
                            }
                        }
                        for (String patternKeyRef : patternKeysRef.keySet()) {
                            if (!patternKeys.containsKey(patternKeyRef)) {
                                SPSSMLDefGroupBean patternRef = patternKeysRef.get(patternKeyRef);
                                patternRef.setStatus(SPSSML_STATUS_FLAG.DELETED.toString());
                                patternSetDiff.addDefGroup(patternRef);
                                foundDifference = true;
                            }
                        }
                        for (SPSSMLDefGroupBean pattern : patternsToAdd) {
                            patternSetDiff.addDefGroup(pattern);
                        }
                    }
                }
                // Sets present only in the reference are flagged DELETED and listed after all
                // current sets.
                for (String patternSetKeyRef : patternSetsKeysRef.keySet()) {
                    if (!patternSetsKeys.containsKey(patternSetKeyRef)) {
                        SPSSMLDefGroupBean patternSetRefToDelete = patternSetsKeysRef.get(patternSetKeyRef);
                        patternSetRefToDelete.setStatus(SPSSML_STATUS_FLAG.DELETED.toString());
                        patternSetsDiff.addDefGroup(patternSetRefToDelete);
                        foundDifference = true;
                    }
                }
                // An unchanged TLA leaves nothing in the diff, even though tlaDiff already holds
                // empty shells.
                if (foundDifference)
                    extractorTextServiceDiff.addDefGroup(tlaDiff);
            }
        }
        else if (tlaRef != null) {
            // TLA is deleted
            tlaRef.setStatus(SPSSML_STATUS_FLAG.DELETED.toString());
            extractorTextServiceDiff.addDefGroup(tlaRef);
        }

        // Compare Extractor LexGroups
        keysRef = new HashMap<String, Object>();
        keys = new HashMap<String, Object>();
        for (SPSSMLLexGroupBean groupRef : extractorTextServiceRef.getLexGroups()) {
            if (rolesToIgnore.contains(groupRef.getRole())) {
                continue;
            }
            // Sorting terms before serializing makes the key ignore term order for PoS and
            // TYPE_TERM groups, so reordered terms are not reported. The sort changes both input
            // groups in place.
            normalizeTmOrderInLexGroup(groupRef);
            keysRef.put(groupRef.write(), groupRef);
        }
        List<SPSSMLLexGroupBean> lexGroupsToAdd = new ArrayList<SPSSMLLexGroupBean>();
        for (SPSSMLLexGroupBean group : extractorTextService.getLexGroups()) {
            if (rolesToIgnore.contains(group.getRole())) {
                continue;
            }
            normalizeTmOrderInLexGroup(group);
            String key = group.write();
            if (!keysRef.containsKey(key)) {
                lexGroupsToAdd.add(group);
            }
            keys.put(key, group);
        }
        for (String key : keysRef.keySet()) {
            if (!keys.containsKey(key)) {
                SPSSMLLexGroupBean del = (SPSSMLLexGroupBean)keysRef.get(key);
                del.setStatus(SPSSML_STATUS_FLAG.DELETED.toString());
                extractorTextServiceDiff.addLexGroup(del);
            }
        }
        // Put added lex groups after the deleted ones
        for (SPSSMLLexGroupBean group : lexGroupsToAdd) {
            extractorTextServiceDiff.addLexGroup(group);
        }

        // Add extractor text service to the global diff
        if (!extractorTextServiceDiff.getDefGroups().isEmpty() || !extractorTextServiceDiff.getLexGroups().isEmpty()
                || !extractorTextServiceDiff.getParameterss().isEmpty()) {
            // A diff that differs only in Types gets no text service at all.
            spssmlDiff.addTextService(extractorTextServiceDiff);
        }

        return spssmlDiff;
    }

    /**
     * Roles whose terms are sorted before comparison. The set is public and mutable, so adding a
     * role changes how every later compareSpssml call matches lex groups.
     */
    public static Set<String> lexGroupsToBeSorted = new HashSet<String>();
    static {
        lexGroupsToBeSorted.add("PoS");
        lexGroupsToBeSorted.add("TYPE_TERM");
    }

    /**
     * The role must match exactly and case-sensitively; groups with other roles keep their term
     * order.
     */
    private static void normalizeTmOrderInLexGroup(SPSSMLLexGroupBean lexGroup) {
        if (lexGroupsToBeSorted.contains(lexGroup.getRole())) {
            lexGroup.sortTms();
        }
    }

    /**
     * Maps each follow term's form to its lead term's form, taken only from text-model lex groups
     * with role XT_FOLLOW_TERMS or SYNO_RULE_FOLLOW_TERMS. If a follow form repeats, the last one
     * seen wins.
     */
    public static HashMap<String, String> getFollowLeadMap(SPSSMLRawBean bean) {

        HashMap<String, String> mapFollowToLead = new HashMap<String, String>();

        for (Object textModelObj : bean.getTextModels()) {
            SPSSMLTextModelBean textModelBean = (SPSSMLTextModelBean)textModelObj;
            for (Object lexGroupObj : textModelBean.getLexGroups()) {
                SPSSMLLexGroupBean lexGroup = (SPSSMLLexGroupBean)lexGroupObj;
                if (lexGroup.getRole().equals("XT_FOLLOW_TERMS") || lexGroup.getRole().equals("SYNO_RULE_FOLLOW_TERMS")) {
                    for (Object termObj : lexGroup.getTms()) {
                        SPSSMLTermBean termBean = (SPSSMLTermBean)termObj;
                        String follow = termBean.getF();
                        String lead = termBean.getL().getF();
                        mapFollowToLead.put(follow, lead);
                    }
                }
            }
        }

        return mapFollowToLead;

    }

    /**
     * Builds a term form to type name map in two passes over text models, then the extractor
     * service. Later puts overwrite earlier ones, so an extractor TYPE_TERM entry replaces a
     * text-model entry for the same form.
     */
    public static HashMap<String, String> getLeadTypeMap(SPSSMLRawBean bean) {

        HashMap<String, String> mapLeadToType = new HashMap<String, String>();

        // Index from type id to type across all Types groups. A duplicate id keeps the last type.
        Map<String, SPSSMLTypeBean> mapTypeIdToType = new HashMap<String, SPSSMLTypeBean>();
        for (Object typesObj : bean.getTypess()) {
            SPSSMLTypesBean typesBean = (SPSSMLTypesBean)typesObj;
            for (Object typeObj : typesBean.getTypes()) {
                SPSSMLTypeBean typeBean = (SPSSMLTypeBean)typeObj;
                mapTypeIdToType.put(typeBean.getId(), typeBean);
            }
        }

        for (Object textModelObj : bean.getTextModels()) {
            SPSSMLTextModelBean textModelBean = (SPSSMLTextModelBean)textModelObj;
            for (Object lexGroupObj : textModelBean.getLexGroups()) {
                SPSSMLLexGroupBean lexGroup = (SPSSMLLexGroupBean)lexGroupObj;
                if (lexGroup.getRole().equals("XT_LEAD_TERMS") || lexGroup.getRole().equals("TLA_PSEUDO_TERM") || lexGroup.getRole().equals("XT_FOLLOW_TERMS")) {
                    String typeName = "";
                    // The name comes from the type the group references, or from the group's own
                    // name when the id does not resolve. Groups whose resulting name is "Unknown"
                    // add no terms.
                    SPSSMLTypeBean typeBean = mapTypeIdToType.get(lexGroup.getType());
                    if (typeBean == null) {
                        typeName = lexGroup.getName();
                    }
                    else {
                        typeName = typeBean.getName();
                    }
                    if (typeName.equals("Unknown")) {
                        continue;
                    }
                    for (Object termObj : lexGroup.getTms()) {
                        SPSSMLTermBean termBean = (SPSSMLTermBean)termObj;
                        mapLeadToType.put(termBean.getF(), typeName);
                    }
                }
            }
        }

        for (Object textServiceObj : bean.getTextServices()) {
            SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean)textServiceObj;
            // Service name and TYPE_TERM role are matched ignoring case here, unlike the exact
            // role checks in the text-model pass.
            if (textServiceBean.getName().equalsIgnoreCase("Extractor")) {
                for (Object lexGroupObj : textServiceBean.getLexGroups()) {
                    SPSSMLLexGroupBean lexGroupBean = (SPSSMLLexGroupBean)lexGroupObj;
                    if (lexGroupBean.getRole().equalsIgnoreCase("TYPE_TERM")) {

                        SPSSMLTypeBean typeBean = mapTypeIdToType.get(lexGroupBean.getType());
                        if (typeBean == null || typeBean.getName().equals("Unknown")) {
                            continue;
                        }
                        for (Object termObj : lexGroupBean.getTms()) {
                            SPSSMLTermBean termBean = (SPSSMLTermBean)termObj;
                            // The term's own anchor takes precedence, with the type's anchor as
                            // fallback. A term is mapped only when some anchor exists and is not
                            // "S", "E" or "S_OR_E". Example: term anchor null and type anchor "S"
                            // gives no entry.
                            String sanchor = termBean.getKeyWordAnchor();
                            if (sanchor == null && typeBean != null) {
                                sanchor = typeBean.getKeyWordAnchor();
                            }
                            if (sanchor != null && !sanchor.equals("S") && !sanchor.equals("E") && !sanchor.equals("S_OR_E")) {
                                mapLeadToType.put(termBean.getF(), typeBean.getName());
                            }
                        }
                    }
                }
            }
        }

        return mapLeadToType;
    }
}
