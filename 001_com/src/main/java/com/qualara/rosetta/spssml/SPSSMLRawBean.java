package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.Locale;

import com.ibm.spss.textanalytics.utils.SPSSMLUtils;

/**
 * Bean for the root spssml element.
 */
@Copyright
(
		"\r\n\r\n" +
		"Licensed Materials - Property of IBM\r\n" +
		"\r\n" +
		"IBM SPSS Products: Text Analytics\r\n" +
		"\r\n" +
		"(C) Copyright IBM Corp. 2003, 2011\r\n" +
		"\r\n" +
		"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\n" +
		"Schedule Contract with IBM Corp.\r\n" +
		"\r\n"
)
public class SPSSMLRawBean
{

	/** The char string to be used as the SPSSML copyright file for generated files. */
	protected String copyright = "";
	
	/** The char string to be used to list the name of the application that generated the SPSSML. */
	protected String applicationName = "";
	
	/** The char string to be used to list the application version that generated the SPSSML. */
	protected String applicationVersion = "";
	
	/** The char string to name the user running the application that generated the SPSSML. */
	protected String createdBy = "";

	/** The char string to name the current project. */
	protected String projectName = "";	
		
	/** The char string to name the current template. */
	protected String templateName = "";
	
	/** The char string to name the current session ID. */
	protected String sessionID = "";
	
	/** The char string to name the current session host. */
	protected String sessionHost = "";
	
	/** The char string to name the current session port. */
	protected String sessionPort = "";
	
	/** The char string to name the current status port. */
	protected String statusPort = "";
	
	/** The char string to name the current session user. */
	protected String sessionUser = "";
	
	/** The char string to name the current session password. */
	protected String sessionPassword = "";	
	
	/** The char string to indicate whether debug mode is on or not. */
	protected String debug = "";		

	/** The char string to indicate whether SSL is enabled for connection or not. */
	protected String sslEnabled = "";		
	
	/** The char string to indicate whether the file is made from extracted output. */
	protected String extracted = "";		
		
	/** The char string to indicate the reference time */
	protected String referenceTime = "";		

	/** attribute for the default language parameter */
	protected String lang = "";	
	
	/** Types (with a capital T). */
	protected ArrayList<SPSSMLTypesBean> typess;
	
	/** array of TextModels */
	protected ArrayList<SPSSMLTextModelBean> textModels;
		
	/** array of TextServices */
	protected ArrayList<SPSSMLTextServiceBean> textServices;
		
	/** array of textScores */
	protected ArrayList<SPSSMLTextScoreBean> textScores;
	
	/**
	 * Constructor.
	 */

	public SPSSMLRawBean()
	{
		typess = new ArrayList<SPSSMLTypesBean>();		
		textModels = new ArrayList<SPSSMLTextModelBean>();
		textServices = new ArrayList<SPSSMLTextServiceBean>();
		textScores = new ArrayList<SPSSMLTextScoreBean>();
	}
		
	public boolean hasChildren()
	{
		if (!typess.isEmpty())
			return true;
		
		if (!textModels.isEmpty())
			return true;
		
		if (!textServices.isEmpty())
			return true;
		
		if (!textScores.isEmpty())
			return true;
		
		return false;
	}
	
	
	/**
	 * Add a Types to typess.
	 * @param a_types The Types object.
	 */

	public void addTypes(SPSSMLTypesBean a_types)
	{
		typess.add(a_types);
	}
	
	/**
	 * Add a TextModel bean to textModels.
	 * @param a_textModel The SPSSMLTextModelBean object.
	 */

	public void addTextModel(SPSSMLTextModelBean a_textModel)
	{
		textModels.add(a_textModel);
	}
	
	/**
	 * Add a SPSSMLTextServiceBean to textServices.
	 * @param a_textService The SPSSMLTextServiceBean object.
	 */
	public void addTextService(SPSSMLTextServiceBean a_textService)
	{
		textServices.add(a_textService);
	}
	
	/**
	 * Add a SPSSMLTextScoreBean to textScores.
	 * @param a_textScore The SPSSMLTextScoreBean object.
	 */
	public void addTextScore(SPSSMLTextScoreBean a_textScore)
	{
		textScores.add(a_textScore);
	}
	
	
	/**
	 * @return the applicationName
	 */
	public String getApplicationName() {
		return applicationName;
	}

	/**
	 * @param applicationName the applicationName to set
	 */
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	/**
	 * @return the applicationVersion
	 */
	public String getApplicationVersion() {
		return applicationVersion;
	}

	/**
	 * @param applicationVersion the applicationVersion to set
	 */
	public void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	/**
	 * @return the copyright
	 */
	public String getCopyright() {
		return copyright;
	}

	/**
	 * @param copyright the copyright to set
	 */
	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	/**
	 * @return the createdBy
	 */
	public String getCreatedBy() {
		return createdBy;
	}

	/**
	 * @param createdBy the createdBy to set
	 */
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	/**
	 * @return the projectName
	 */
	public String getProjectName() {
		return projectName;
	}

	/**
	 * @param projectName the projectName to set
	 */
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	/**
	 * @return the templateName
	 */
	public String getTemplateName() {
		return templateName;
	}

	/**
	 * @param templateName the templateName to set
	 */
	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	/**
	 * @return the typess
	 */
	public ArrayList<SPSSMLTypesBean> getTypess() {
		return typess;
	}

	/**
	 * @param types the typess to set
	 */
	public void setTypess(ArrayList<SPSSMLTypesBean> types) {
		typess = types;
	}

	/**
	 * @return the textModels
	 */
	public ArrayList<SPSSMLTextModelBean> getTextModels() {
		return textModels;
	}

	/**
	 * @param textModels the textModels to set
	 */
	public void setTextModels(ArrayList<SPSSMLTextModelBean> textModels) {
		this.textModels = textModels;
	}

	/**
	 * @return the textServices
	 */
	public ArrayList<SPSSMLTextServiceBean> getTextServices() {
		return textServices;
	}

	/**
	 * @param textServices the textServices to set
	 */
	public void setTextServices(ArrayList<SPSSMLTextServiceBean> textServices) {
		this.textServices = textServices;
	}

	/**
	 * Return a text service given a specified text service name
	 * @param a_serviceName
	 * @return SPSSMLTextServiceBean
	 */
	public SPSSMLTextServiceBean getTextServiceByName(String a_serviceName)
	{
		SPSSMLTextServiceBean serviceWithName = null;
		
		for(SPSSMLTextServiceBean textService:textServices)
			if (textService.getName().equals(a_serviceName))
			{
				serviceWithName = textService;
				break;
			}
		
		return serviceWithName;
	}
	
	
	/**
	 * @return the textScores
	 */
	public ArrayList<SPSSMLTextScoreBean> getTextScores() {
		return textScores;
	}

	/**
	 * @param textScores the textScores to set
	 */
	public void setTextScores(ArrayList<SPSSMLTextScoreBean> textScores) {
		this.textScores = textScores;
	}

	/**
	 * @return the sessionID
	 */
	public String getSessionID() {
		return sessionID;
	}

	/**
	 * @param sessionID the sessionID to set
	 */
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	/**
	 * @return the sessionHost
	 */
	public String getSessionHost() {
		return sessionHost;
	}

	/**
	 * @param sessionHost the sessionHost to set
	 */
	public void setSessionHost(String sessionHost) {
		this.sessionHost = sessionHost;
	}

	/**
	 * @return the sessionPort
	 */
	public String getSessionPort() {
		return sessionPort;
	}

	/** set the statusPort
	 * @param a_statusPort
	 */
	public void setStatusPort(String a_statusPort)
	{
		statusPort = a_statusPort;
	}
	
	public String getStatusPort()
	{
		return statusPort;
	}
	
	/**
	 * @param sessionPort the sessionPort to set
	 */
	public void setSessionPort(String sessionPort) {
		this.sessionPort = sessionPort;
	}

	/**
	 * @return the sessionUser
	 */
	public String getSessionUser() {
		return sessionUser;
	}

	/**
	 * @param sessionUser the sessionUser to set
	 */
	public void setSessionUser(String sessionUser) {
		this.sessionUser = sessionUser;
	}

	/**
	 * @return the sessionPassword
	 */
	public String getSessionPassword() {
		return sessionPassword;
	}

	/**
	 * @param sessionPassword the sessionPassword to set
	 */
	public void setSessionPassword(String sessionPassword) {
		this.sessionPassword = sessionPassword;
	}

	/**
	 * @return the debug
	 */
	public String getDebug() {
		return debug;
	}

	/**
	 * @param debug the debug to set
	 */
	public void setDebug(String debug) {
		this.debug = debug;
	}

	/**
	 * @return the sslEnabled
	 */
	public String getSSLEnabled() {
		return sslEnabled;
	}

	/**
	 * @param sslEnabled the sslEnabled to set
	 */
	public void setSSLEnabled(String sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	/**
	 * @return the extracted
	 */
	public String getExtracted() {
		return extracted;
	}

	/**
	 * @param expected the extracted to set
	 */
	public void setExtracted(String expected) {
		extracted = expected;
	}
	
	/**
	 * @return the lang
	 */
	public String getLang() {
		return lang;
	}

	/**
	 * @param lang the lang to set
	 */
	public void setLang(String lang) {
		this.lang = lang;
	}
	
	/**
	 * @return the referenceTime
	 */
	public String getReferenceTime() {
		return referenceTime;
	}

	/**
	 * @param a_referenceTime set the reference time
	 */
	public void setReferenceTime(String a_referenceTime) {
		referenceTime = a_referenceTime;
	}
	
	/**
	 * Write the SPSSML to a char string.
	 * @return The SPSSML text as a string.
	 */

	public String write()
	{
		StringBuffer buf = new StringBuffer();

		write(buf);

		return buf.toString();
	}
	
	public void write(StringBuffer buf)
	{
		// Add the XML declaration.
		
		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");		

		buf.append("<spssml " + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " + "xsi:noNamespaceSchemaLocation=\"spssml.xsd\" ");

		if (getCopyright() != null && getCopyright().length() > 0)
			buf.append("copyright=\"" + getCopyright() + "\" ");

		if (getApplicationName() != null && getApplicationName().length() > 0)
			buf.append("applicationName=\"" + getApplicationName() + "\" ");

		if (getApplicationVersion() != null && getApplicationVersion().length() > 0)
			buf.append("applicationVersion=\"" + getApplicationVersion() + "\" ");

		if (getCreatedBy() != null && getCreatedBy().length() > 0)
			buf.append("createdBy=\"" + getCreatedBy() + "\" ");

		if (getProjectName() != null && getProjectName().length() > 0)
			buf.append("projectName=\"" + SPSSMLUtils.encodeHTMLCharacters(getProjectName()) + "\" ");

		if (getTemplateName() != null && getTemplateName().length() > 0)
			buf.append("templateName=\"" + SPSSMLUtils.encodeHTMLCharacters(getTemplateName()) + "\" ");
		
		
		if (getDebug() != null && getDebug().equals("1"))
			buf.append("debug=\"" + getDebug() + "\" ");

		if (getSessionID() != null && getSessionID().length() > 0)
			buf.append("sessionId=\"" + getSessionID() + "\" ");

		if (getSessionHost() != null && getSessionHost().length() > 0)
			buf.append("sessionHost=\"" + getSessionHost() + "\" ");
		
		if (getSessionPort() != null && getSessionPort().length() > 0)
			buf.append("sessionPort=\"" + getSessionPort() + "\" ");
		
		if (getSessionUser() != null && getSessionUser().length() > 0)
			buf.append("sessionUser=\"" + getSessionUser() + "\" ");
		
		if (getSessionPassword() != null && getSessionPassword().length() > 0)
			buf.append("sessionPassword=\"" + getSessionPassword() + "\" ");
		
		if (getLang() != null && getLang().length() > 0)
			buf.append("lang=\"" + getLang() + "\" ");
		
		buf.append("locale=\"" + getLanguageShortName() + "\" ");
		// set it  to current time 
		setReferenceTime("" + System.currentTimeMillis());
		buf.append("referenceTime=\"" + getReferenceTime() + "\" ");
		
		buf.append(">\n");

		writeChildren(buf);

		buf.append("</spssml>\n");
		
	}
	
	
	/**
	 * Write the optional children of the spssml element.
	 * @param buf The string buffer to append the output to.
	 */

	public void writeChildren(StringBuffer buf)
	{

		for (SPSSMLTypesBean typeBeans: getTypess())
		{
			typeBeans.write(buf);
		}
		
		for (SPSSMLTextServiceBean textService: getTextServices())
		{
			textService.write(buf);
		}
		
		for (SPSSMLTextModelBean textModel : getTextModels())
		{
			textModel.write(buf);
		}
		
		for (SPSSMLTextScoreBean textScore: getTextScores())
		{
			textScore.write(buf);
		}

	
	}
		
	public static String getLanguageShortName() {
		Locale locale = Locale.getDefault();
		String langCode = locale.getLanguage();
		return langCode;
	}

}
