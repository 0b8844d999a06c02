/*
 * SAX handler that parses the Japanese types XML once, inside its constructor, and builds an
 * NttDataTypes from it. A types element sets the role, each type element creates and registers a
 * type, and nested term and kana elements grow that type's suffix tree through a cursor that
 * endElement moves back up. Sensopos elements register sense-POS entries, and conversion and
 * convitem elements add conversion pairs to the latest of them. Fields carry context from
 * enclosing elements across callbacks, so the element order in the document matters. Parse
 * failures are logged only, and getTypes returns whatever was built up to that point.
 */
package com.ibm.spss.textanalytics.extractor.nttdata;

import com.ibm.spss.textanalytic.ResourceProviderNTTDataTypes;

import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NttDataTypesXmlReader extends DefaultHandler {

    private static final Logger log = LogManager.getLogger(NttDataTypesXmlReader.class.getName());

    /**
     * The most recently declared sensopos; later convitem entries attach to it.
     */
    private ProjSensoPos m_sensopos;
    /**
     * Cursor into the current type's suffix tree; it is reset to null at each type element so that
     * the first term or kana starts from that type's root converter.
     */
    private SuffixToSensoPosConverter m_converter = null;
    /**
     * Role from the enclosing types element; type elements must come after a types element
     * carrying a role, because the emotion check dereferences it.
     */
    private String type_role;

    private NttDataTypes nttDataTypes = new NttDataTypes();
    /**
     * Name of the enclosing conversion element; convitem handling requires it to be set.
     */
    private String conversion_val;

    /*
     * Parses the Japanese types XML provided by ResourceProviderNTTDataTypes
     */
    public NttDataTypesXmlReader() {

        // The factory is selected by class name and loaded through the system class loader.
        SAXParserFactory factory = SAXParserFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl",
                ClassLoader.getSystemClassLoader());
        try {

            SAXParser saxParser = factory.newSAXParser();
            // An empty string for these JAXP properties allows no protocol for fetching external
            // DTDs or schemas.
            saxParser.setProperty("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
            saxParser.setProperty("http://javax.xml.XMLConstants/property/accessExternalSchema", "");
            // Parsing is synchronous, so the callbacks below have filled nttDataTypes before the
            // constructor returns.
            saxParser.parse(ResourceProviderNTTDataTypes.getJpTypesStream(), this);
        } catch (Throwable t) {
            // Any Throwable, parse errors included, is logged and swallowed, leaving the object
            // constructed with the types parsed so far.
            log.error("", t);
        }
    }

    public NttDataTypes getTypes() {
        return this.nttDataTypes;
    }

    @Override
    public void startDocument() throws SAXException {
        // nothing to do
    }

    @Override
    public void endDocument() throws SAXException {
        // nothing to do
    }

    @Override
    public void startElement(String namespaceURI, String sName, // simple name
            String qName, // qualified name
            Attributes attrs) throws SAXException {

        NttDataType m_type = null;
        if (qName.equals("types")) {
            if (attrs != null) {
                for (int i = 0; i < attrs.getLength(); i++) {
                    String aName = attrs.getQName(i);
                    if (aName.equals("role")) {
                        this.type_role = new String(attrs.getValue(i));
                    }
                }
            }
        } else if (qName.equals("type")) {
            String sid = null;
            m_type = new NttDataType();
            m_type.setSelected(true);
            this.m_converter = null;
            if (attrs != null) {
                for (int i = 0; i < attrs.getLength(); i++) {
                    String aName = attrs.getQName(i);
                    if (aName.equals("id")) {
                        sid = attrs.getValue(i);
                        // The first character of the id is dropped and the rest is parsed, so
                        // "x12" gives 12; a non-numeric remainder throws NumberFormatException.
                        m_type.setTypeid(Integer.valueOf(sid.substring(1)));
                    } else if (aName.equals("color")) {
                        String scolor = attrs.getValue(i);
                        Integer icolor = Integer.valueOf(scolor);
                        icolor.intValue();
                    } else if (aName.equals("name")) {
                        m_type.setName(attrs.getValue(i));
                    } else if (aName.equals("poses")) {
                        m_type.setPoses(attrs.getValue(i));
                    } else if (aName.equals("sensibility")) {
                        m_type.setSensibility(attrs.getValue(i));
                    } else if (aName.equals("estimation")) {
                        m_type.setEstimation(attrs.getValue(i));
                    } else if (aName.equals("annotation")) {
                        m_type.setAnnotation(attrs.getValue(i));
                    }
                }
            }
            if (this.type_role.equals("emotion"))
                m_type.setSense(true);
            // The type is registered at its start tag so that its term and kana children can reach
            // it through getLastType.
            this.nttDataTypes.addType(m_type);
        } else if (qName.equals("term") || qName.equals("kana")) {

            m_type = this.nttDataTypes.getLastType();

            // 1 for term, 2 for kana
            int type = 1;
            if (qName.equals("kana")) {
                type = 2;
            }

            // Only the first term or kana under a type starts at the root; nested ones continue
            // from the current node.
            if (this.m_converter == null) {
                this.m_converter = m_type.getConverter();
            }

            if (attrs != null) {
                String strailing = "";
                // Stays null when the element has no senzopos attribute, and is passed to
                // addSuffix as null.
                Vector<Integer> senzopos = null;
                for (int i = 0; i < attrs.getLength(); i++) {
                    String aName = attrs.getQName(i);
                    if (aName.equals("senzopos")) {
                        String vpos = attrs.getValue(i);
                        // "3;5" yields [3, 5]; an empty or non-numeric entry throws
                        // NumberFormatException, which ends the parse.
                        String stab[] = vpos.split(";");
                        if (stab.length > 0) {
                            senzopos = new Vector<Integer>();
                        }
                        for (String aStab : stab) {
                            Integer pos = Integer.valueOf(aStab);
                            senzopos.add(pos);
                        }
                    } else if (aName.equals("trailing")) {
                        strailing = attrs.getValue(i);
                    }
                }
                // addSuffix returns the node to continue from, and endElement steps back to its
                // parent, so the cursor follows the XML nesting.
                this.m_converter = this.m_converter.addSuffix(type, strailing, senzopos);
            }
        } else if (qName.equals("sensopos")) {
            if (attrs != null) {
                int id = 0;
                String name = "";
                for (int i = 0; i < attrs.getLength(); i++) {
                    String aName = attrs.getQName(i);
                    if (aName.equals("id")) {
                        // The id stays 0 when the attribute is absent.
                        id = Integer.valueOf(attrs.getValue(i));
                    } else if (aName.equals("name")) {
                        name = attrs.getValue(i);
                    }
                }
                this.m_sensopos = new ProjSensoPos(id, name);
                // A later sensopos with the same id replaces the earlier entry in the map.
                this.nttDataTypes.addSensoPosMap(id, this.m_sensopos);
            }
        } else if (qName.equals("conversion")) {
            if (attrs != null) {
                for (int i = 0; i < attrs.getLength(); i++) {
                    String aName = attrs.getQName(i);
                    if (aName.equals("name")) {
                        this.conversion_val = new String(attrs.getValue(i));
                    }
                }
            }
        } else if (qName.equals("convitem")) {
            String sval = null;
            String strailing = null;
            if (attrs != null) {
                for (int i = 0; i < attrs.getLength(); i++) {
                    String aName = attrs.getQName(i);
                    if (aName.equals("val")) {
                        sval = new String(attrs.getValue(i));
                    } else if (aName.equals("trailing")) {
                        strailing = new String(attrs.getValue(i));
                    }
                }
            }
            // Only complete pairs are added, and only once some sensopos has been declared.
            if ((sval != null) && (strailing != null) && (this.m_sensopos != null)) {

                // An empty trailing value is stored under the key "default".
                if (strailing.length() == 0)
                    strailing = "default";

                // A conversion element must precede this; conversion names other than these two
                // add nothing.
                if (this.conversion_val.equals("SIMPLIFIED_POS")) {
                    this.m_sensopos.addSimplifiedConversion(strailing, sval);
                } else if (this.conversion_val.equals("DETAILED_POS")) {
                    this.m_sensopos.addSimplifiedConversion(strailing, sval);
                }
            }
        }
    }

    @Override
    public void endElement(String namespaceURI, String sName, // simple name
            String qName) throws SAXException {
        // Each closing term or kana moves the cursor up one level, undoing the step taken by
        // addSuffix at the matching start tag.
        if (qName.equals("term") || qName.equals("kana")) {
            this.m_converter = this.m_converter.getParent();
        }
    }

}
