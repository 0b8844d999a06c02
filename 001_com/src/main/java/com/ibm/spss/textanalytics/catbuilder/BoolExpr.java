/*
 * Boolean expression nodes are leaves or branches that expose a text form; BoolOp gives each
 * operator a one-character symbol, with NONE shown as '?'.
 */
package com.ibm.spss.textanalytics.catbuilder;

public interface BoolExpr {
	
	public enum BoolOp {
		OR, AND, NOT, SEQUENCE, TL, NONE;		
		
		char toChar(){
			switch(this){
			case OR:
				return '|';
			case AND:
				return '&';
			case NOT:
				return '!';
			case SEQUENCE:
				return '+';
			case TL:
				return '§';
			default:
				return '?';
			}
		}		
	}
	
	boolean isLeaf();

	boolean isBranch();
	
	String getForm();	
}
