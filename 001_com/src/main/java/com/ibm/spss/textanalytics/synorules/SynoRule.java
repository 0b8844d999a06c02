package com.ibm.spss.textanalytics.synorules;

import com.ibm.spss.spssml.SpssmlAnchor;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Class that defines a syno-rule 
 *
 * A syno-rule is composed of
 * - source text
 * - target text
 *
 * Rules: Source must be in normalized form.
 * 		  Target may be a non normalized form, it is returned as provided.
 *
**/
public class SynoRule implements Comparable<SynoRule>
{
	public static final String ANY					= "A";
	public static final String ENTIRE				= "ENT";
	public static final String START				= "S";
	public static final String END					= "E";
	public static final String START_OR_END 		= "S_OR_E";
	public static final String ENTIRE_START			= "ENT_S";
	public static final String ENTIRE_END			= "ENT_E";
	public static final String ENTIRE_ANY			= "ENT_A";



	private String  source = null;
	private String	lemma = null;
	private String[] words = null;
	private String  target = null;
	private String	anchor = null;
	private boolean isSimpleRule = false;		// true if written target ==> source, i.e. we want to substitute source by target in the corpus, even if this is a long source
	private Pattern pattern = null;


	@Override
	public String toString() {
		return "SynoRule [source=" + source + ", lemma=" + lemma + ", words=" + Arrays.toString(words) + ", target="
				+ target + ", anchor=" + anchor + "]";
	}

	/**
	 * Constructs a normalized syno-rule
	 * Words must already by lemmatized
	 * anchor is ENTIRE_ANY (no anchor)
	 * @param sourceText
	 * @param targetText
	 */
	public SynoRule(String sourceText, String targetText)
	{
		// Source text is in its normalized form
		if (!sourceText.startsWith("!"))
			sourceText = "!" + sourceText;
		// this text may be a simple concept, or expression, or a regular expression
		this.source = sourceText;
		this.target = targetText;
		this.anchor = ENTIRE_ANY;
		
		// init() will init the `words' array.
		this.init(null);
		}

	/**
	 * Constructs a syno-rule.
	 * intial hypothesis: `source' is in surface format
	 * After call to this constructor, `source' is in processed format (lemmatized)
	 *
	 * @param termNormalizer (if NULL: no lemmatization is performed)
	 * @param sourceText
	 * @param targetText
	 */
	public SynoRule(TermNormalizer termNormalizer, String sourceText, String targetText)
	{
		// this text may be a simple concept, or expression, or a regular expression
		this.source = sourceText;
		this.target = targetText;

		// strips the anchors from the source
		this.initAnchor();
		// init() will init the `words' array.
		this.init(termNormalizer);
		}

	private void init(TermNormalizer termNormalizer)
	{
		boolean isExactMatch = false;

		if (this.source.startsWith("!"))
		{
			// A leading ! marks an exact match: the source is used as is, without lemmatization
			this.source = this.source.substring(1);
			isExactMatch = true;
			}
		else 
		{
			if (termNormalizer == null)
				isExactMatch = true;
			}

		
		if (isExactMatch)
		{
			this.words = this.source.split(" ");
			}
		else
		{			
			// TODO: Check: this may turn a regex into a string.
			
			this.lemma = termNormalizer.lemmatiseFromDictionary(this.source);
			if (this.source.endsWith("-"))
				this.lemma += "-";
			
			this.words = this.lemma.split(" ");
			}
		}

	public String getSource() {
		return source;
		}

	public void setSource(String source) {
		this.source = source;
		}

	public String[] getWords() {
		return this.words;
		}

	public String getTarget() {
		return target;
		}

	public void setTarget(String target) {
		this.target = target;
		}

	public boolean isExactMatch()
	{
		return (this.lemma == null);
		}

	public String getLemma()
	{
		return this.lemma;
		}

	public String getAnchor()
	{
		return this.anchor;
		}

	public void setAnchor(String anchor)
	{
		this.anchor = anchor;
		}

	public synchronized Pattern getPattern()
	{
		if (this.pattern == null)
		{
			this.pattern = Pattern.compile(this.convertSourceToRegexp());
			}
		return this.pattern;
		}

	private void initAnchor()
	{
		this.anchor = ENTIRE_ANY;
		if (this.source.startsWith("^ "))
		{
			this.source = this.source.substring(2);
			this.anchor = ENTIRE_START;
			}

		if (this.source.endsWith(" $"))
		{
			this.source = this.source.substring(0, this.source.length()-2);
			if (this.anchor == ENTIRE_START)
				this.anchor = ENTIRE;
			else
				this.anchor = ENTIRE_END;
			}
		}

	private String convertSourceToRegexp()
	{
		String exp = null;
		if ( (this.isExactMatch()) || (this.lemma == null) )
			exp = this.source;
		else
			exp = this.lemma;
			
		return SpssmlAnchor.convertToRegexp(exp, this.anchor, true);
		}
	
	@Override
	public int compareTo(SynoRule rule2)
	{
		int len1 = this.source.length();
		int len2 = rule2.source.length();

		if (len1 == len2)
		{
			if (this.source.equals(rule2.source))
			{
				if ( (this.isSimpleRule()) && (!rule2.isSimpleRule()) )
					return 1;
				if ( (!this.isSimpleRule()) && (rule2.isSimpleRule()) )
					return -1;
				if ( (this.isExactMatch()) && (!rule2.isExactMatch()) )
					return -1;
				if ( (!this.isExactMatch()) && (rule2.isExactMatch()) )
					return 1;
				return this.target.compareTo(rule2.target);
				}
			else
			{
				return this.source.compareTo(rule2.source);
				}
			}
		else
		{
			return len2 - len1;		// Longuest source comes first
			}
		}

	public void setSimpleRule() 
	{
		this.isSimpleRule = true;
		}

	public boolean isSimpleRule() {
		return this.isSimpleRule;
	}
	}
