/*
 * Builds a tree of suffix tables that maps a term, or its kana reading, to a list of integer
 * part-of-speech codes, and can strip a matched suffix. Each node maps suffix strings to child
 * nodes created by addSuffix, and it records the length of its longest suffix to bound the search.
 * getSensoPos walks down the tree, at each node trying the longest possible ending first and
 * recursing into the child it finds. When that child yields no codes, the parent's codes are the
 * answer. A node's type decides whether it matches against the term or against the kana.
 */
package com.ibm.spss.textanalytics.extractor.nttdata;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

public class SuffixToSensoPosConverter implements Serializable {
	private static final long  serialVersionUID = 1L;
	/**
	 * Compared with m_type in getSensoPos; any type other than TYPE_TERM matches against kana.
	 */
	int TYPE_TERM = 1;
	int TYPE_KANA = 2;
	
	HashMap<String,SuffixToSensoPosConverter> m_mapSuffixToConverter;
	/**
	 * Only addSuffix raises this value; keys added through addSuffixToConverterMap or
	 * setSuffixToConverterMap leave it unchanged. getSensoPos and getStem try only endings up to
	 * this length.
	 */
	int m_ilonguestSuffix = 0;
	int m_type;	
	Vector <Integer> m_sensopos;
	SuffixToSensoPosConverter m_parent;
	
	public SuffixToSensoPosConverter () {
		m_parent = null;
		m_mapSuffixToConverter = new HashMap<String,SuffixToSensoPosConverter>();
		m_type = TYPE_TERM;
		m_sensopos = null;		
	}
	public SuffixToSensoPosConverter(SuffixToSensoPosConverter parent, int type, Vector <Integer> sensopos) {
		m_parent = parent;
		m_mapSuffixToConverter = new HashMap<String,SuffixToSensoPosConverter>();
		m_type = type;
		m_sensopos = sensopos;
	}
	/**
	 * Every semicolon-separated piece maps to one shared child, so "a;bc" sends both "a" and "bc"
	 * to the same node and raises the longest length to at least 2. An empty piece maps the empty
	 * suffix, which matches any string. The child is returned so that callers can add deeper
	 * suffixes to it.
	 */
	public SuffixToSensoPosConverter addSuffix(int type, String suffixes, Vector <Integer> sensopos) {
		
		SuffixToSensoPosConverter converter = new SuffixToSensoPosConverter(this, type, sensopos);
		
		String[] stab = suffixes.split(";");         // split suffixes
		int i = 0;
		for (i = 0; i < stab.length; i++) {
			if (stab[i].length()> m_ilonguestSuffix) {
				m_ilonguestSuffix = stab[i].length();
			}
			m_mapSuffixToConverter.put(stab[i], converter);   
		}
		return converter;
	}
	public HashMap <String,SuffixToSensoPosConverter>  getSuffixToConverterMap() {
		return m_mapSuffixToConverter;
	}
	public void setSuffixToConverterMap(HashMap <String,SuffixToSensoPosConverter> mapSuffixToConverter) {
		m_mapSuffixToConverter = mapSuffixToConverter;
	}
	/**
	 * A null key is stored as the empty string, which getSensoPos and getStem match once their
	 * loop reaches length 0, that is, for any input.
	 */
	public void addSuffixToConverterMap(String key, SuffixToSensoPosConverter  value) {
		if (key != null) {
			m_mapSuffixToConverter.put(key, value);
		}
		else {
			m_mapSuffixToConverter.put("", value);
		}
	}
	/**
	 * Creates the list on first use because the default constructor leaves it null.
	 */
	public void addSensoPos(Integer pos) {
		if (m_sensopos == null) {
			m_sensopos = new Vector<Integer>();
		}
		m_sensopos.add(pos);
	}
	public void setSensoPoses(Vector<Integer> pos) {
		m_sensopos = pos;
	}
	public Vector<Integer>  getSensoPoses() {
		return m_sensopos;		
	}
	public void setTypeInt(int type) {
		m_type = type;
	}
	
	public int getTypeInt() {
		return m_type;
	}
	
	public void setParent(SuffixToSensoPosConverter parent) {
		m_parent = parent;
	}
	
	public SuffixToSensoPosConverter getParent() {
		return m_parent;
	}
	
	public int getlongestSuffix() {
		return m_ilonguestSuffix;
	}
	public void setlongestSuffix(int ilonguestSuffix) {
		m_ilonguestSuffix = ilonguestSuffix;
	}
	
	/**
	 * With a longest suffix of 3 and the string "abcd", the loop tries "bcd", "cd", "d", then "".
	 * The first hit decides the result: that child's result is used unless it is null, in which
	 * case this node's own codes are returned. If nothing matches, the result is this node's
	 * codes, which may be null. Each child chooses its own input, term or kana, from the same pair
	 * that is passed down.
	 */
	public Vector<Integer> getSensoPos(String sterm,String kana) {
		String smatch;
		int len,i = 0;
		
		if (m_type ==  TYPE_TERM) {
			smatch = sterm;
		} else {
			smatch = kana;
		}
        len = m_ilonguestSuffix;
        if (len > smatch.length()) {
            len = smatch.length();
        }
        for (i = len; i >= 0; i--) {
            String suffix = smatch.substring(smatch.length() - i);
            SuffixToSensoPosConverter converter = m_mapSuffixToConverter.get(suffix);
            if (converter != null) {
            	Vector<Integer> sensopos = converter.getSensoPos(sterm, kana);
                if (sensopos == null) {
                    return m_sensopos;
                } else {
                	return sensopos;
                }
            }
        }
        return m_sensopos;
	}
	
	/**
	 * Only this node's table is consulted, with no recursion and with the type ignored, and
	 * matching is always against sterm. For example, the key "ed" turns "walked" into "walk", and
	 * a term with no matching key comes back unchanged.
	 */
	public String getStem(String sterm){
		int len,i = 0;
		len = m_ilonguestSuffix;
        if (len > sterm.length()) {
            len = sterm.length();
        }
        for (i = len; i >= 0; i--) {
            String suffix = sterm.substring(sterm.length() - i);
            SuffixToSensoPosConverter converter = m_mapSuffixToConverter.get(suffix);
            if (converter != null) {
                return sterm.substring(0, sterm.length() - i);
            }
        }
        return sterm;
	}

	@Override
	public String toString() {
		return "SuffixToSensoPosConverter [TYPE_TERM=" + TYPE_TERM + ", TYPE_KANA=" + TYPE_KANA + ", m_mapSuffixToConverter=" + m_mapSuffixToConverter + ", m_ilonguestSuffix=" + m_ilonguestSuffix + ", m_type=" + m_type + ", m_sensopos=" + m_sensopos + "]";
	}

}
