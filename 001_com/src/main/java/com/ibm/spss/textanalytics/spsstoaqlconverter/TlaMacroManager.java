/*
 * Converts the macro definitions in an SPSSML dictionary into an AQL module file for one language.
 * generateAqlFromSPSSML reads the macros and the dictionary's types, and sorts the macros so that
 * each one follows the macros it depends on. It then creates the output directory and hands an
 * open writer to generateAql. generateAql writes the module header, adds placeholder macros for
 * names that TLA patterns reference but the dictionary never declares, and then asks each macro to
 * write its own AQL. isGenerateAqlRequired reuses the same extraction to tell whether a delta
 * dictionary holds any macros or types.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import com.qualara.rosetta.spssml.SPSSMLDefBean;
import com.qualara.rosetta.spssml.SPSSMLDefGroupBean;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLValBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TlaMacroManager {

    private static final Logger log = LogManager.getLogger(TlaMacroManager.class.getName());
    boolean fisrt_time = true;
    
    
    // sample code to test conversion for one file
    public static void main(String[] args) {
        try {
            BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream("C:\\Users\\sampleuser\\Documents\\spss_dicts\\extract_input.xml"), "UTF-8"));
            SPSSMLRawBean bean = new SPSSMLRawBean();
            SPSSMLXercesReader xercesReader = new SPSSMLXercesReader();
            xercesReader.readSPSSML(stream, bean);
            TlaMacroManager myTlaMacroManager = new TlaMacroManager();
            myTlaMacroManager.generateAqlFromSPSSML(bean, "en", "aql", false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SPSSMLHelperException e) {
            e.printStackTrace();
        } catch (ConverterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one file per language and mode, replacing any file already at that path. For example,
     * outputDir "aql", lang "en" and isTypeReassignment true give
     * aql/textAnalytics/src/tla_en/tlamacros_typeReassign_en.aql. The type set is passed down so
     * that dependency resolution and reference handling can tell a type name from a macro name.
     */
    public void generateAqlFromSPSSML(SPSSMLRawBean bean, String lang, String outputDir, boolean isTypeReassignment)throws IOException, ConverterException {
        
        // Get macros from bean
        ArrayList<TlaMacro> lmacros = getMacrosFromSPSSML(bean, lang);

        // Obtain types from the dictionary, required for ordering macros
        Set<String> availableTypes = UserTermsManager.getTypesFromSPSSMLTolerantWithUnknowTypes(bean, lang);

        // Order macros: from least dependent ones to most
        ArrayList<TlaMacro> lOrderedMacros = getOrderedMacrosByDependencies(lmacros, availableTypes);

        String dir = outputDir + "/textAnalytics/src/tla_" + lang;
        File file = new File(dir);
        file.mkdirs();
        String path = dir + "/tlamacros_" + (isTypeReassignment ? "typeReassign_" : "") + lang + ".aql";
        BufferedWriter aql = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));

        // everything's ready for generating AQL
       
        generateAql(aql, lang, lOrderedMacros, availableTypes, bean, isTypeReassignment);
        aql.close();
    }

    // Orders macros by their dependencies, to use in pattern generation.
    private ArrayList<TlaMacro> getOrderedMacrosByDependencies(ArrayList<TlaMacro> lmacros, Set<String> availableTypes) throws ConverterException {
        
        // Peels the macros off in rounds. Each round takes the remaining macros that no other
        // remaining macro depends on, and the next round keeps only the macros that are still
        // depended on. With A using B and B using C, the rounds yield A, then B, then C, and the
        // final reverse gives C, B, A, so every macro comes before its users. Each round's set is
        // contained in the previous one, so no macro is added twice.
        ArrayList<TlaMacro> result = new ArrayList<TlaMacro>();
        Set<TlaMacro> lAllMacros = new HashSet<TlaMacro>();
        // Dependencies are resolved by name through this map, and names that match no macro, such
        // as type names, are ignored. When two macros share a name, only the later one stays in
        // the map.
        Map<String, TlaMacro> mapMacros = new HashMap<String, TlaMacro>();
        for (TlaMacro macro : lmacros) {
            lAllMacros.add(macro);
            mapMacros.put(macro.getName(), macro);
        }
       
        while (!lAllMacros.isEmpty()) {

            // get all macros the remaining macros depend on
            Set<TlaMacro> lMacroDependencies = new HashSet<TlaMacro>();
            for (TlaMacro macro : lAllMacros) {
            	for (String mname : macro.getDependencies(availableTypes)) {
            		if (mapMacros.get(mname) != null){
	            		lMacroDependencies.add(mapMacros.get(mname));
            		}
            	}
            }
                        
            // get all macros no other remaining macro depends on
            Set<TlaMacro> temp = new HashSet<>();
            temp.addAll(lAllMacros);
            temp.removeAll(lMacroDependencies) ;
            
            for (TlaMacro macro:temp) {
                result.add(macro);
            }
           
            lAllMacros.clear();
            // An empty set here means every remaining macro is depended on by another remaining
            // one, so the remaining set contains a cycle, including the case of a macro that
            // depends on itself. The macro named in the message is whichever one the hash set
            // yields first, so it is in the dependency set but not necessarily on the cycle
            // itself.
            if (temp.isEmpty()) {
                Iterator<TlaMacro> macroIt = lMacroDependencies.iterator();
                String badMacro = macroIt.next().getName();
                throw new ConverterException("Unauthorized cycling detected in Macros definition (macro's name=" + badMacro + ")");
            } else {
                // The next round considers only the macros still depended on, and the macros just
                // emitted are dropped.
                lAllMacros.addAll(lMacroDependencies);
            }
        }
        Collections.reverse(result);
        return result;
    }

    private void loadMacrosFromNativeFile(String[] inputs, ArrayList<TlaMacro> macros) {
        boolean bInValue = false;
        TlaMacro currentMacro = null;
        macros = new ArrayList<TlaMacro>();

        for (String line : inputs) {
            if (line.startsWith("[macro]")) {// new Macro
                macros.add(new TlaMacro());
                currentMacro = macros.get(macros.size() - 1);
                bInValue = false;
            } else if (line.startsWith("[")) { // new section
                bInValue = false;
                currentMacro = null;
            } else if (line.startsWith("#")) { // comment
                bInValue = false;
            } else if (currentMacro != null) {
                if (line.startsWith("name")) {
                    String[] s = line.split("=");
                    currentMacro.setName(s[1].trim());
                    bInValue = false;
                } else if (line.startsWith("value")) {
                    String[] s = line.split("=");
                    currentMacro.setValue(s[1].trim());
                    bInValue = true;
                } else {
                    if (bInValue) {
                        currentMacro.setValue(currentMacro.getValue() + line.trim());
                    } else {
                        bInValue = false;
                        currentMacro = null;
                    }
                }
            }
        }

    }

    /**
     * Walks the SPSSML tree down a fixed path: text services named Extractor, their definition
     * groups with role TLA, and inside those the nested groups with role MACRO, all compared
     * case-insensitively. Each definition found there becomes a macro named after the definition,
     * with its value taken from the val entries. A definition without vals adds nothing.
     */
    public static ArrayList<TlaMacro> getMacrosFromSPSSML(SPSSMLRawBean bean, String lang) {
        ArrayList<TlaMacro> macros = new ArrayList<TlaMacro>();
        Iterator<?> textServiceIt = bean.getTextServices().iterator();
        while (textServiceIt.hasNext()) {
            SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean) textServiceIt.next();
            if (textServiceBean.getName().equalsIgnoreCase("Extractor")) {
                Iterator<?> defGroupIt = textServiceBean.getDefGroups().iterator();
                while (defGroupIt.hasNext()) {
                    SPSSMLDefGroupBean defGroupBean = (SPSSMLDefGroupBean) defGroupIt.next();
                    if (defGroupBean.getRole().equalsIgnoreCase("TLA")) {
                        Iterator<?> defGroup2It = defGroupBean.getDefGroups().iterator();
                        while (defGroup2It.hasNext()) {
                            SPSSMLDefGroupBean defGroup2Bean = (SPSSMLDefGroupBean) defGroup2It.next();
                            if (defGroup2Bean.getRole().equalsIgnoreCase("MACRO")) {
                                Iterator<?> defsIt = defGroup2Bean.getDefs().iterator();
                                while (defsIt.hasNext()) {
                                    SPSSMLDefBean defBean = (SPSSMLDefBean) defsIt.next();
                                    TlaMacro tlaMacro = new TlaMacro();
                                    tlaMacro.setName(defBean.getName());
                                    Iterator<?> valsIt = defBean.getVals().iterator();
                                    while (valsIt.hasNext()) {
                                        SPSSMLValBean valBean = (SPSSMLValBean) valsIt.next();
                                        tlaMacro.setValue(valBean.getV());
                                        macros.add(tlaMacro);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return macros;
    }

    private void generateAql(BufferedWriter aql, String lang, ArrayList<TlaMacro> macros, Set<String> availableTypes, SPSSMLRawBean bean, boolean isTypeReassignment) throws IOException {
        // creates an AQL module with all generated TlaMacro as views inside.
        aql.write("-- ----------------------------------------------");
        aql.newLine();
        aql.write("-- auto generated by TlaMacroManager::generateAql");
        aql.newLine();
        aql.write("-- ----------------------------------------------");
        aql.newLine();
        aql.newLine();
        aql.write("module tla_" + lang + ";");
        aql.newLine();
        aql.newLine();
        aql.write("import module core_" + lang + ";");
        aql.newLine();
        aql.write("import view Sentences_" + lang + " from module core_" + lang + " as Sentences_" + lang + ";");
        aql.newLine();
        aql.newLine();
        // a TLA pattern may contain a reference to a macro which is not explicitely declared in SPSSML
        // Here we detect unknown/implicitely declared macros used in the TLA patterns
        // Unknown macros are then generated later on.
        ArrayList<TlaMacro> unknownMacros = new ArrayList<TlaMacro>();
        // Seeded with the declared names so that each undeclared name gets exactly one
        // placeholder. A name is added as soon as its placeholder is made, and later references to
        // it are skipped.
        Set<String> knownMacros = new HashSet<String>();
        for (TlaMacro macro : macros) {
            knownMacros.add(macro.getName());
        }
        
        TlaPatternManager tlaPatternManager;
        // Only the source of the patterns changes with the mode; the scan for undeclared macros
        // below treats both results the same way.
        if (isTypeReassignment) {
            tlaPatternManager = new TlaTypeReassignManager();
        } else {
            tlaPatternManager = new TlaPatternManager();
        }
        ArrayList<TlaPattern> ltlaPatterns = tlaPatternManager.getAllPatternsFromSPSSML(bean, availableTypes);
        for (TlaPattern tlaPattern:ltlaPatterns) {
            ArrayList<TlaGroup> lTlaGroups = tlaPattern.getTlaGroups();
            for (TlaGroup tlaGroup :lTlaGroups) {
                ArrayList<TlaSubExpr> lSubExprs = tlaGroup.getTlaSubExprs();
                for (TlaSubExpr subExpr:lSubExprs) {
                    if (subExpr.isMacroRef()) {
                        // The leading "$" of the reference is dropped, so "$Foo" is looked up as
                        // "Foo" among the declared macros and the separator tags.
                        String macro = subExpr.getValue().substring(1);
                        if (! knownMacros.contains(macro)) {
                            // Separator tags are referenced like macros but are not macro
                            // definitions, so they get no placeholder.
                            if (!UserTermsManager.getSeparatorTagsSet().contains (macro)) {
                                log.warn("Macro '" + macro + "' not declared but used in TLA pattern " + tlaPattern.getName());
                                TlaMacro fakeMacro = new TlaMacro();
                                fakeMacro.setName(macro);
                                // The placeholder's value is the name prefixed with "fake_", for
                                // example "fake_Foo", and it is generated like any declared macro.
                                fakeMacro.setValue("fake_"+ macro);
                                unknownMacros.add(fakeMacro);
                                knownMacros.add(macro);
                            }
                        }
                    }
                }
            }
        }
        
        // generate unknown macros first
        for (TlaMacro macro : unknownMacros) {
            macro.generateAql(aql, lang, availableTypes, isTypeReassignment);
            aql.newLine();
            aql.newLine();
        }
        for (TlaMacro macro : macros) {
            macro.generateAql(aql, lang, availableTypes, isTypeReassignment);
            aql.newLine();
            aql.newLine();
        }
    }

	/**
	 * Returns true when the delta dictionary contributes at least one macro or at least one type,
	 * and false otherwise. Unlike generateAqlFromSPSSML, this method takes types from
	 * getTypesFromSPSSML rather than the tolerant variant.
	 */
	public boolean isGenerateAqlRequired(SPSSMLRawBean deltaBean, String lang) {
		ArrayList<TlaMacro> lmacros = getMacrosFromSPSSML(deltaBean, lang);
		if (! lmacros.isEmpty()) {
			return true;
		}
		Set<String> availableTypes = UserTermsManager.getTypesFromSPSSML(deltaBean);
		if (! availableTypes.isEmpty()) {
			return true;
		}
		return false;
	}
}
