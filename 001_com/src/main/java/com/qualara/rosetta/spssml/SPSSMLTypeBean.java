package com.qualara.rosetta.spssml;

import com.ibm.spss.textanalytics.utils.XMLUtils;

@Copyright("\r\n" + 
		"\r\n" + 
		"Licensed Materials - Property of Example Corp\r\n" + 
		"\r\n" + 
		"Example Products: Text Analytics\r\n" + 
		"\r\n" + 
		"(C) Copyright Example Corp. 2003, 2011\r\n" + 
		"\r\n" + 
		"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\n" + 
		"Schedule Contract with Example Corp.\r\n" + 
		"\r\n")
public class SPSSMLTypeBean extends SPSSMLTypeXSTypeBean {
	protected int minCharsInflect;
	protected String keyWordAnchor;
	protected String poses;
	protected String color;
	protected int nbD = 1;
	protected int occ = 1;
	protected String id = "";
	protected boolean extracted = true;
	protected boolean used = false;
	protected String inflected;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Get the key word anchor
	 * @return the key word anchor
	 */
	public String getKeyWordAnchor() {
		return keyWordAnchor;
	}

	/**
	 * Set the key word anchor
	 * @param keyWordAnchor the new key word anchor
	 */
	public void setKeyWordAnchor(String keyWordAnchor) {
		this.keyWordAnchor = keyWordAnchor;
	}

	/**
	 * Get the minimum characters inflect
	 * @return the minimum characters inflect
	 */
	public int getMinCharsInflect() {
		return minCharsInflect;
	}

	/**
	 * Set the minimum characters inflect
	 * @param minCharsInflect the new minimum characters inflect
	 */
	public void setMinCharsInflect(int minCharsInflect) {
		this.minCharsInflect = minCharsInflect;
	}

	/**
	 * Get the parts of speech
	 * @return the parts of speech
	 */
	public String getPoses() {
		return poses;
	}

	/**
	 * Set the parts of speech
	 * @param poses the new parts of speech
	 */
	public void setPoses(String poses) {
		this.poses = poses;
	}

	/**
	 * Get the number of documents
	 * @return the number of documents
	 */
	public int getNbD() {
		return nbD;
	}

	/**
	 * Set the number of documents
	 * @param nbD the new number of documents
	 */
	public void setNbD(int nbD) {
		this.nbD = nbD;
	}

	/**
	 * Get the occurrences
	 * @return the occurrences
	 */
	public int getOcc() {
		return occ;
	}

	/**
	 * Set the occurrences
	 * @param occ the new occurrences
	 */
	public void setOcc(int occ) {
		this.occ = occ;
	}

	/**
	 * Get the color
	 * @return the color
	 */
	public String getColor() {
		return color;
	}

	/**
	 * Set the color
	 * @param color the new color
	 */
	public void setColor(String color) {
		this.color = color;
	}

	/**
	 * Is extracted
	 * @return is extracted
	 */
	public boolean isExtracted() {
		return extracted;
	}

	/**
	 * Set whether or not extracted
	 * @param extracted set if extracted
	 */
	public void setExtracted(boolean extracted) {
		this.extracted = extracted;
	}

	/**
	 * Is used
	 * @return is used
	 */
	public boolean isUsed() {
		return used;
	}

	/**
	 * Set is used
	 * @param used set if used
	 */
	public void setUsed(boolean used) {
		this.used = used;
	}

	/**
	 * Get inflected
	 * @return inflected
	 */
	public String getInflected() {
		return inflected;
	}

	/**
	 * Set inflected
	 * @param inflected the new inflected value
	 */
	public void setInflected(String inflected) {
		this.inflected = inflected;
	}

	/**
	 * Write this SPSSMLTypeBean
	 * @param buf StringBuffer to write to
	 */
	public void write(StringBuffer buf) {
		buf.append("<type");
		
		buf.append(" id=\"" + XMLUtils.encodeHTMLCharacters(getId()) + "\"");
		buf.append(" name=\"" + XMLUtils.encodeHTMLCharacters(getName()) + "\"");

		if (getColor() != null && getColor().length() > 0)
			buf.append(" color=\"" + getColor() + "\"");

		if (getKeyWordAnchor() != null && getKeyWordAnchor().length() > 0)
			buf.append(" kwa=\"" + getKeyWordAnchor() + "\"");

		buf.append(" nbD=\"" + getNbD() + "\"");
		buf.append(" occ=\"" + getOcc() + "\"");

		if (getPoses() != null && getPoses().length() > 0)
			buf.append(" poses=\"" + getPoses() + "\"");
		
		if (isUsed()) {
			buf.append(" used=\"1\""); // if true, set to "1"
		}
		
		if (getInflected() != null && getInflected().equalsIgnoreCase("1"))
			buf.append(" inf=\"" + getInflected() + "\"");
		
		buf.append("/>\n");
	}
}
