/*
 * Holds one parsed term, or a node whose child terms are set through addSubParsedText, together
 * with an integer type code, a joining operator character and a negation character. The wildcard
 * flag starts false, user objects start as an empty list that can be replaced, and the selection
 * IDs and children stay null until set. toString renders every field, using Arrays.toString so
 * that null arrays print as null.
 */
package com.ibm.spss.textanalytics.category;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A term or a set of terms given by ORs or by ANDs
 */
public class ParsedText
{
    private String text;
    private int type;
    private char operator;
    private boolean wildCard;
    private ArrayList userObjects = new ArrayList();
    private char notOperator;
    private ParsedText[] subParsedText = null;
    /**
     * Has no access modifier, so code in the same package can read or assign it directly as well
     * as through setSelectionIDs.
     */
    String[] IDs;
    
    public ParsedText(String text, int type, char operator, char notOperator)
    {
        this.text = text;
        this.type = type;
        this.operator = operator;
		this.wildCard = false;
        this.notOperator = notOperator;
        
    }
    
    public String getText()
    {
        return text;
    }
    
    public int getType()
    {
        return type;
    }
    
    /**
     * @param type
     *            The type to set.
     */
    public void setType(int type)
    {
        this.type = type;
    }
    
    public char getOperator()
    {
        return operator;
    }
    
    public char getNotOperator()
    {
        return notOperator;
    }
    
    protected void addSubParsedText(ParsedText[] subParsedText)
    {
        // Stores the given array reference and replaces any earlier children; the array is not
        // copied, so later changes to the caller's array show here.
        this.subParsedText = subParsedText;
    }
    
    protected ParsedText[] getSubParsedText()
    {
        return subParsedText;
    }
    
    protected void setSelectionIDs(String[] IDs)
    {
        this.IDs = IDs;
    }
    
    protected String[] getSelectionIDs()
    {
        return IDs;
    }

    /**
     * @return Returns the wildCard.
     */
    public boolean isWildCard()
    {
        return wildCard;
    }

    /**
     * @param wildCard The wildCard to set.
     */
    public void setWildCard(boolean wildCard)
    {
        this.wildCard = wildCard;
    }

    /**
     * @return Returns the userObjects.
     */
    public ArrayList getUserObjects()
    {
        return userObjects;
    }

    /**
     * @param userObjects The userObjects to set.
     */
    public void setUserObjects(ArrayList userObjects)
    {
        // Replaces the list reference outright; null is accepted and is later printed by toString
        // as null.
        this.userObjects = userObjects;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return "ParsedText [text=" + text + ", type=" + type + ", operator=" + operator + ", wildCard=" + wildCard
                + ", userObjects=" + userObjects + ", notOperator=" + notOperator + ", subParsedText="
                + Arrays.toString(subParsedText) + ", IDs=" + Arrays.toString(IDs) + "]";
    }
    
    
}
