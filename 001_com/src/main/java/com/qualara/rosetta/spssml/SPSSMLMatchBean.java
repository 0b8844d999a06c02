/*
 * Holds the data for one match: three lists of C, T and R beans, a confidence number, a match
 * string, a boolean qualifier string, a description flag and the nbD count. Every field starts
 * empty, zero or false, and the no-argument constructor sets nothing else. The getters hand back
 * the stored lists themselves rather than copies, so callers can fill them either through the add
 * methods or through the list a getter returns.
 */
package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.List;

public class SPSSMLMatchBean {

  /**
   * Each list starts empty and keeps insertion order; addC, addT and addR append to whichever list
   * object is currently stored.
   */
  List<SPSSMLCBean> cs=new ArrayList<SPSSMLCBean>();
  List<SPSSMLTBean> ts=new ArrayList<SPSSMLTBean>();
  List<SPSSMLRBean> rs=new ArrayList<SPSSMLRBean>();
  int conf=0;
  String match="";
  String boolQual="";
  boolean MatchesElemDescription = false;
  protected int nbD=0;
  
  public SPSSMLMatchBean(){

  }
  
  public String getBoolQual(){
    return this.boolQual;
  }
  
  public void setBoolQual(String value){
    this.boolQual=value;
  }

public int getConf() {
	return conf;
}

public void setConf(int value){
	this.conf=value;
}

public List<SPSSMLCBean> getCs(){
	return this.cs;
}

/**
 * Replaces the stored reference rather than copying into it, so later addC calls change the
 * caller's list; passing null makes a later addC throw NullPointerException.
 */
public void setCs(List<SPSSMLCBean> value){
	this.cs=value;
}

public void addC(SPSSMLCBean value){
	this.cs.add(value);
}

/**
 * getM and setM read and write the match field.
 */
public String getM(){
	return this.match;
}

public void setM(String value){
	this.match=value;
}

public List<SPSSMLRBean> getRs(){
	return this.rs;
}

public void setRs(List<SPSSMLRBean> value){
	this.rs=value;
}

public void addR(SPSSMLRBean value){
	this.rs.add(value);
}

public List<SPSSMLTBean> getTs(){
	return this.ts;
}

public void setTs(List<SPSSMLTBean> value){
	this.ts=value;
}

public void addT(SPSSMLTBean value){
	this.ts.add(value);
}

public void setNbD(int value){
  this.nbD=value;
}

public int getNbD(){
  return this.nbD; 
}

public void setMatchesElemDescription( boolean MatchesElemDescription ) {
	this.MatchesElemDescription = MatchesElemDescription;
}

public boolean getMatchesElemDescription(){
	return this.MatchesElemDescription;
}
}
