/*
 * Keeps a descriptor's shared attributes in one SPSSMLDescriptorAttributesBean and exposes them as
 * bean properties. Each getter and setter reads or writes a field of ctzDescAt directly, so
 * subclasses and callers all work on the same holder. Text output goes through write, which picks
 * one of five descriptor subclasses, and toString renders write into a new buffer.
 */
package com.qualara.rosetta.spssml;

@Copyright(value="\r\n\r\nLicensed Materials - Property of IBM\r\n\r\nIBM SPSS Products: Text Analytics\r\n\r\n(C) Copyright IBM Corp. 2003, 2011\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with IBM Corp.\r\n\r\n")
public abstract class AbstractSPSSMLDescriptorBean {


	/**
	 * Created with the bean and never replaced here, so every property accessor below works on
	 * this one object.
	 */
	protected SPSSMLDescriptorAttributesBean ctzDescAt = new SPSSMLDescriptorAttributesBean();




	public  String getBoolStat () {
		return ctzDescAt.boolStat;
	}


	public   void setBoolStat (String boolStat) {
		ctzDescAt.boolStat = boolStat;
	}


	public   int getLocked () {
		return ctzDescAt.locked;
	}


	public  void setLocked (int locked) {
		ctzDescAt.locked = locked;
	}


	public  int getOcc () {
		return ctzDescAt.occ;
	}


	public  void setOcc (int occ) {
		ctzDescAt.occ = occ;
	}


	public  int getUnique () {
		return ctzDescAt.unique;
	}


	public   void setUnique (int unique) {
		ctzDescAt.unique = unique;
	}


	public  int getW () {
		return ctzDescAt.w;
	}


	public   void setW (int w) {
		ctzDescAt.w = w;
	}


	/**
	 * Chooses the output by type tests in a fixed order. An instance of none of the five types
	 * appends nothing.
	 */
	public void write(StringBuffer buf){

		if (this instanceof SPSSMLClusterDescriptorBean )
			((SPSSMLClusterDescriptorBean)this).write(buf);
		else if (this instanceof SPSSMLConceptDescriptorBean )
			((SPSSMLConceptDescriptorBean)this).write(buf);
		else if (this instanceof SPSSMLTermDescriptorBean )
			((SPSSMLTermDescriptorBean)this).write(buf);
		else if (this instanceof SPSSMLTypeDescriptorBean )
			((SPSSMLTypeDescriptorBean)this).write(buf);
		else if (this instanceof SPSSMLWildCardDescriptorBean )
			((SPSSMLWildCardDescriptorBean)this).write(buf);

	};

	public String toString(){
		StringBuffer buf = new StringBuffer();
		write(buf);
		return buf.toString();
	};

}
