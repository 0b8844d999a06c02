/*
 * Holds one element of a TLA pattern group and classifies it by its text as a token, a word, a
 * macro or type reference, or Japanese text, then renders it as AQL. Only the two-argument
 * setValue marks a value as a macro reference, so the type set must be supplied there for
 * isMacroRef and isTypeRef to differ.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.utils.MorphoUtils;

import java.util.Set;

public class TlaSubExpr implements Comparable<Object>{
    private String value;
    private boolean isMacroRef = false;
    private boolean isRegexRef = false;

    public int compareTo(Object o) {
        TlaSubExpr p = (TlaSubExpr)o;
        return this.getValue().compareTo(p.getValue());
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * A "$" value is a macro reference only when a type set is given and the name after "$" is not
     * in it; "$Person" with "Person" in the set stays a type reference. Non-token values made up
     * only of Han, Katakana or Hiragana characters are flagged for regex handling.
     */
    public void setValue(String value, Set<String> availableTypes) {
        this.value = value;
        if (value.startsWith("$") && (availableTypes != null) && (!availableTypes.contains(this.getValue().substring(1)))) {
            this.isMacroRef = true;
        }
        if (!this.isToken()) {
            if (isJapaneseText(value)) {
                this.isRegexRef = true;
            }
        }
    }
    
    public boolean isToken() {
        if (this.getValue().startsWith("|"))
            return true;
        if (this.getValue().startsWith("("))
            return true;
        if (this.getValue().startsWith(")"))
            return true;
        if (this.getValue().startsWith("?"))
            return true;
        
        return false;
    }
    
    public boolean isWord() {
        if (getValue() == null || getValue().length() == 0)
            return false;
        else if (Character.isLetterOrDigit(getValue().charAt(0)))
            return true;
        else if (getValue().charAt(0) == '&')
            return true;
        else if (getValue().charAt(0) == '+')
            return true;
        else if (getValue().charAt(0) == '\u00a3')
            return true;
        else if (getValue().charAt(0) == '-')
            return true;
        else if (getValue().charAt(0) == '!')
            return true;
        else
            return false;
    }
    
    public boolean isMacroRef () {
        if (isMacroRef) 
            return true;
        return false;
    }
    
    public boolean isRegexRef () {
    	return isRegexRef;
    }
    
    public boolean isTypeRef () {
        if ((!isMacroRef()) && this.getValue().startsWith("$")) {
            return true;
        }
        return false;
    }

    public boolean isRef () {
        if (isMacroRef() || isTypeRef()) 
            return true;
        return false;
    }
    
    public String toString() {
        return this.value;
    }

    /**
     * The special values are checked before isToken, because "?{1}" would otherwise be taken as a
     * token by its leading "?". Words are split by the language-aware tokenizer, spaces are kept,
     * and each piece is quoted with any quote inside it escaped as \'. References become a concept
     * view such as "<Person_en.concept>", always with the _en suffix.
     */
    public String toAql(Language lang) {
        if (this.getValue().equalsIgnoreCase("{1}"))
            return "";
        else if (this.getValue().equalsIgnoreCase("?{1}"))
            return "?";
        else if (this.getValue().equalsIgnoreCase("@"))
            return "<Tok.match>";
        else if (this.isToken()) {
            return ConverterUtil.sanitizePattern(this.getValue());
        } else if (this.isWord()) { 
            String result = "";
            String[] words = MorphoUtils.tokenizeOnPunctuationWithPunctuationsAndSpacesAsIzumo(this.getValue(), lang);
            for (String word:words) {
                if (word.equals(" ")) {
                    result = result + " ";
                } else {
                    result = result + "'" + word.replace("'", "\\'") + "'"; // escape quotes
                }
            }
            return result;
        } else if (this.isRef()) {
            return "<" + this.getValue().substring(1) + "_en.concept>";
        }
        return this.getValue();
    }

    public boolean isOrExpr () {
        if (this.getValue().indexOf("|") < 0 ) {
            return false;
        }
        return true;
    }

    /**
     * Counts the "(" characters after the first character. For example, "((a)(b))" leaves
     * "(a)(b))", which splits into "", "a)" and "b))", giving 2. A "(" at the very end is not
     * counted, because split drops trailing empty strings.
     */
    public int getNbParenthizedSubExpr () {
        return (this.getValue().substring(1).split("\\(").length -1); // - length of ""

    }

    public boolean isSequence () {
        return this.getValue().contains(" ");
    }

    /**
     * Checks if text is Japanese
     */
    private boolean isJapaneseText (String text) {
    	return text.matches("[\\p{Script=Han}|\\p{Script=Katakana}|\\p{Script=Hiragana}]+");
    }

}
