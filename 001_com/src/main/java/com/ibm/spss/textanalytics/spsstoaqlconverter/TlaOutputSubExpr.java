package com.ibm.spss.textanalytics.spsstoaqlconverter;

public class TlaOutputSubExpr {
    private String value;
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    public boolean isRefToSubExprType() {
        if (getValue().matches("^#[0-9]+$"))
            return true;
        else
            return false;
    }
    public boolean isRefToSubExprValue() {
        if (getValue().matches("^\\$[0-9]+$"))
            return true;
        else
            return false;
    }

    /**
     * An empty value fails, since the pattern needs at least one character.
     */
    public boolean isSimpleWord () {
        if (getValue().matches("^[^\\$# ]+$")) 
            return true;
        else
            return false;
    }
    
    /**
     * Checks if subexpr is made of several simple words and/or value references
     * (e.g. $1), separated by spaces or adjacent.
     */
    public boolean isSeveralSpansExprValue() {

        // split subexpr into subexpr words or spans or spaces
        String[] splits = getValue().split("(?<=[\\$|#]\\d)(?=\\D)|(?=[\\$|#]\\d)(?<=\\D)|((?= )|(?<= ))");
        // fewer than two elements is not a multiple-spans expression
        if (splits.length < 2)
            return false;
        for (String split:splits) {
            if (!split.equalsIgnoreCase(" ")) {
                if (!split.equalsIgnoreCase("")) { // Java split behavior
                    TlaOutputSubExpr subexp = new TlaOutputSubExpr();
                    subexp.setValue(split);
                    // Each non-space piece must be a plain word or a $N reference, so a #N piece
                    // rejects the whole expression.
                    if (! (subexp.isSimpleWord() || subexp.isRefToSubExprValue()))
                        return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Checks if  subexpr has the following format :
     * Word Span
     */
    public boolean isWordAndSpanExprValue() {
        // The word part may itself contain spaces, so "very big $2" also matches.
        if (getValue().matches("^[^\\$#]+ \\$[0-9]+")) 
            return true;
        else
            return false;
    }
    
    /**
     * Drops the leading marker, so "#12" gives 12 and "$3" gives 3. A remainder that is not all
     * digits throws NumberFormatException.
     */
    public int getTlaGroupPosition() {
        return Integer.parseInt(getValue().substring(1));
    }
    
}
