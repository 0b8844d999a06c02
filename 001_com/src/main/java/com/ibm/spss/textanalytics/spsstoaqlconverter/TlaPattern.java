/*
 * Translates one text-analytics pattern into AQL view definitions written to a BufferedWriter. The
 * pattern is a space-separated list of groups with numbered outputs. The caller sets the value and
 * outputs, then calls initTlaGroups, which splits the value into TlaGroup objects and works out,
 * for each group number, the AQL capture group number the generated extract pattern gives it; a
 * second numbering covers long patterns whose groups are wrapped in blocks. generateAql then
 * writes a pattern view with an extract ... pattern statement, one view per valid output and a
 * union of those; a pattern with a group starting with "!" is first rewritten into helper patterns
 * joined by equality, minus and union views. Static helpers also rewrite a raw pattern value,
 * making OR precedence explicit with parentheses and dropping redundant repeat modifiers.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * TLA pattern
 */
public class TlaPattern {
	private static final Logger log = LogManager.getLogger(TlaPattern.class.getName());
	
	private int patternSetId;
	private String patternSetName;
	private String name;
	private String value;
	private boolean valid=true;
	
	/**
	 * Running counters used only while initTlaGroups builds the id maps: tlaGrpId is the TLA group
	 * number and aqlGrpId the AQL capture number it maps to.
	 */
	int tlaGrpId=1;
	int aqlGrpId=1;
	/**
	 * Starts at 2 because in long-pattern mode a block parenthesis opens before group 1, which
	 * shifts its capture by one.
	 */
	int aqlGrpIdGrouping=2;
	
	/**
	 * Patterns with more than this many groups are split into parenthesized blocks; the block size
	 * starts at longPatternGroupSizeMin and grows in planGrouping until every block holds a
	 * non-optional group.
	 */
	private static final int longPatternThreshold = 10;
	private static final int longPatternGroupSizeMin = 5;
	/**
	 * Block size chosen by planGrouping; isLongPattern is true only when such a size was found,
	 * and it decides which group id map generateAql uses.
	 */
	private int longPatternGroupSize;
	private boolean isLongPattern;
	
	/**
	 * Their "$n" and "#n" references decide which groups count as used in output, and that changes
	 * the AQL group numbering, so outputs must be set before initTlaGroups runs.
	 */
	private ArrayList<TlaOutput> outputs = new ArrayList<TlaOutput>();
	/**
	 * Next number given to an output added without an explicit number; starts at 1 and is reset by
	 * resetOuputs.
	 */
	int iOutput=1;
	
	/**
	 * Groups of the pattern value in order; a group's number is its index plus one.
	 */
	private ArrayList<TlaGroup> lTlaGroups = new ArrayList<TlaGroup>();

	/**
	 * Maps a TLA group number, as a decimal string, to an AQL capture group number; generateAql
	 * swaps in the grouping map while writing a long pattern and restores this one in its finally
	 * block.
	 */
	private Map<String,String> lTlaToAqlGroupIds = new HashMap<String,String>();
	private Map<String,String> lTlaToAqlGroupIdsGrouping = new HashMap<String,String>();
	/**
	 * Holds the same map object as lTlaToAqlGroupIds right after initTlaGroups, so the ungrouped
	 * numbering can be restored after generation.
	 */
	private Map<String,String> lTlaToAqlGroupIdsNoGrouping;
	
	/**
	 * Count of "@" token gaps written into the current pattern; each gets a Tok alias numbered
	 * from 1 in the from clause, so it is reset at the start of each generation.
	 */
	private int nbTokViewRequired;
	
	/**
	 * Views which have no "_typeReassign" variant
	 */
	public static Set<String> protectedViews = new HashSet<String>(Arrays.asList("SEP","SEPJA","COLON","PARENTHESES","BRACES","BRACKETS","SLASH","BACKSLASH","PIPE","PLUS","DASH","POSS"));

	/**
	 * View reference and its counter, used to declare the additional views
	 * needed by repetitive groups used in output
	 */
	private class RefCounterPair {
		/**
		 * ref is a view name, and counter is the occurrence number that view already got in the
		 * pattern; the from clause appends "b" to it for the alias of the second copy. isRef is
		 * true when the name came from a "$" reference and so gets the language and possibly the
		 * _typeReassign suffix, false for a merged OR view written as is.
		 */
		private String ref;
		private String counter;
		private boolean isRef;
		
		public RefCounterPair(String ref, String counter, boolean isRef) {
			this.ref = ref;
			this.counter = counter;
			this.isRef = isRef;
		}
		
		String getRef() {
			return ref;
		}
		
		String getCounter() {
			return counter;
		}
		
		boolean isRef() {
			return isRef;
		}
	}
	
	public  int getPatternSetid() {
		return patternSetId;
	}
	public void setPatternSetid(int setid) {
		patternSetId = setid;
	}
	public  String getPatternSetName() {
		return patternSetName;
	}
	public void setPatternSetName(String name) {
		patternSetName = name;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	/**
	 * Trims and collapses each whitespace run to one space, which getGroupList relies on since it
	 * splits only on single spaces; a null argument throws NullPointerException.
	 */
	public void setValue(String svalue) {
		value = svalue.trim().replaceAll("\\s+", " ");
	}
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	public boolean isValid() {
		return valid;
	}
	
	
	/**
	 * Returns the live list, not a copy; updateWithMergeViews sets view names on these same group
	 * objects.
	 */
	ArrayList<TlaGroup> getTlaGroups() {
		return lTlaGroups;
	}
	
	/**
	 * The group maps are not recomputed here, so initTlaGroups has to run again afterwards, as
	 * validateOutputs does.
	 */
	public void resetOuputs() {
		outputs = new ArrayList<TlaOutput>();	
		iOutput=1;
	}
	
	/**
	 * snum becomes the output number used in column names such as concept<num>_<pos> and view
	 * names such as _output<num>; the negation path passes "_gap" here.
	 */
	public void addOutput(String soutput, String snum) {
		TlaOutput output = new TlaOutput();
		output.setValue(soutput);
		output.setNum(snum);
		outputs.add(output);
	}
	
	/**
	 * Gives consecutive auto-added outputs the numbers 1, 2, 3 and so on.
	 */
	public void addOutput(String soutput) {
		addOutput(soutput, Integer.toString(iOutput));
		iOutput++;
	}
	
	
	//TLA to AQL group ids
	public void initTlaGroups(Set<String> availableTypes) {
		// Rebuilds everything derived from the value: the group list and both id maps start empty,
		// group 1 maps to AQL group 1 (2 in the grouping map), and each later group's number comes
		// from managelTlaToAqlGroupIds, which runs once per top-level group in order.
		lTlaGroups = new ArrayList<TlaGroup>();
		lTlaToAqlGroupIds = new HashMap<String,String>();
		lTlaToAqlGroupIdsGrouping = new HashMap<String,String>();
		
		longPatternGroupSize = longPatternGroupSizeMin;
		
		tlaGrpId=1;
		aqlGrpId=1;
		lTlaToAqlGroupIds.put(Integer.toString(tlaGrpId), Integer.toString(aqlGrpId));
		
		aqlGrpIdGrouping=2;
		lTlaToAqlGroupIdsGrouping.put(Integer.toString(tlaGrpId), Integer.toString(aqlGrpIdGrouping));
		
		// Example: the value "a (b c) d?" splits into "a", "(b c)" and "d?".
		ArrayList<String> lgroups = getGroupList(getValue(), availableTypes);
		
		for (String group : lgroups)
		{
	      managelTlaToAqlGroupIds(group, availableTypes);
		}
		
		// planGrouping writes only the grouping map, so this reference keeps the plain numbering
		// for later restoring.
		lTlaToAqlGroupIdsNoGrouping=lTlaToAqlGroupIds;
		
		//Grouping instruction for long pattern
		planGrouping();
	}
		
	
	/**
	 * Splits at spaces outside parentheses, keeping each parenthesized part whole; runs of spaces
	 * add no empty entries, and the part after the last space is added after the loop. Depth is
	 * only counted, so "a (b c" gives "a" and "(b c".
	 */
	private static ArrayList<String> getGroupList(String svalue, Set<String> availableTypes) {
		ArrayList<String> result = new ArrayList<String>();
		int nbParenthesis = 0;
		
		StringBuffer sexpr = new StringBuffer();
		for (int  i=0; i<svalue.length(); i++) {
			char ch = svalue.charAt(i);
			switch (ch) {
			case '(':
				sexpr.append(ch);
				nbParenthesis++;
				break;
			case ')':
				nbParenthesis--;
				sexpr.append(ch);
				break;
			case '$':
				sexpr.append(ch);
				break;
			case ' ':
				if (nbParenthesis == 0) {
					if (sexpr.length()>0) {
						result.add(sexpr.toString());
					}
					sexpr.delete(0, sexpr.length());
				} else {
					sexpr.append(ch);
				}
				break;
			default:
				sexpr.append(ch);
			}
		}
		if (sexpr.length()>0) {
			result.add(sexpr.toString());
		}
		return result;
	}
	
	
	
	/**
	 * Registers one group and records the AQL capture number of the group after it. Each group
	 * counts one capture for its own parentheses, plus one per parenthesized sub expression unless
	 * it is an OR group used in output (written as one merged view), plus one more when the
	 * written group gets an extra wrapping level. For example, at group 1 with one parenthesized
	 * sub expression and no other case, the next group maps to 3.
	 */
	private void managelTlaToAqlGroupIds(String sexpr, Set<String> availableTypes) {
		TlaGroup group = addTlaGroup(sexpr.toString(), availableTypes);
		
		tlaGrpId++;
		aqlGrpId++;
		
		if (group.isOrExpr() && isUsedInOutput(group.getNum())) {
			// Nothing
		}
		else {
			if (group.getNbParenthizedSubExpr()>0) {
				aqlGrpId += group.getNbParenthizedSubExpr();
			}
		}
		//Estimation of group number depending on group value
		//nested parenthesis is not taken into account
		if (sexpr.charAt(0) == '(' && sexpr.charAt(sexpr.length()-1) != ')') {
			//e.g. (cat or dog) ?
			if (group.isRepetitive() && isUsedInOutput(group.getNum())) {
				// A group that opens with "(" but ends with a modifier, such as "(cat|dog)?",
				// counts one more capture, since generateAql adds its own parentheses around any
				// group not ending in ")".
				aqlGrpId++;
			} else {
				aqlGrpId++;
			}
		} else if (group.isRepetitive() && isUsedInOutput(group.getNum())) {
			// A repetitive group used in output is written by
			// prepareAqlForRepeatableGroupsUsedInOutput inside one more pair of parentheses, which
			// adds a capture.
			aqlGrpId++;
			
		}
		
		// Stored under the number of the next group, so after the last group the map also holds
		// one entry past the end.
		lTlaToAqlGroupIds.put(Integer.toString(tlaGrpId), Integer.toString(aqlGrpId));
	}
	
	
	/**
	 * For more than longPatternThreshold groups, looks for the smallest block size from 5 upward,
	 * below the group count, such that each full block of consecutive groups and the last partial
	 * block each hold a non-optional group. It then shifts each group's AQL number by the count of
	 * block parentheses opened before it; with no such size the pattern stays ungrouped.
	 */
	private void planGrouping() {
		
		isLongPattern=false;
		if (lTlaGroups.size() <= longPatternThreshold) {
			return;
		}
		
		//Optional group list (0 = optional, 1 = not optional)
		ArrayList<Integer> groupOptional = new ArrayList<Integer>();
		// A group counts as optional if TlaGroup says so or its text matches isOptional; 0 marks
		// optional, so a block sum of 0 means the block is all optional.
		for (TlaGroup group : lTlaGroups) {
			if (group.isOptional() || isOptional(group.getValue())) {
				groupOptional.add(0);
			} else {
				groupOptional.add(1);
			}
			
		}
		
		//Determine longPatternGroupSize: each block of groups must contain at least one non optional group
		longPatternGroupSize = longPatternGroupSizeMin;
		boolean hasLongPatternGroupSize = false;
		// j sums the current block and is checked and reset at each multiple of the size; a break
		// leaves i no greater than the group count, which fails the test below. Example: 11 groups
		// with only 1 to 5 optional fail at size 5 on the first block, and pass at size 6 with
		// blocks 1 to 6 and 7 to 11.
		while (!hasLongPatternGroupSize && longPatternGroupSize < lTlaGroups.size()) {
			int j=0;
			int i=1;
			while (i<=lTlaGroups.size()) {
				j += groupOptional.get(i-1);
				if (i%longPatternGroupSize == 0) {
					//Block made only of optional groups
					if (j==0) {
						break;
					}
					j=0;
				}
				i++;
			}
			// After a full pass j holds the last partial block; it is zero either when that block
			// is all optional or when there is no partial block, and the modulo test tells these
			// apart.
			if (i>lTlaGroups.size() && (j!=0 || lTlaGroups.size()%longPatternGroupSize == 0)) {
				hasLongPatternGroupSize = true;
			} else {
				longPatternGroupSize++;
			}
		}
		
		if (!hasLongPatternGroupSize) {
			return;
		}
		isLongPattern = hasLongPatternGroupSize;
		// With size 5, groups 1 to 5 gain 1, groups 6 to 10 gain 2 and group 11 gains 3, matching
		// the "(" written before each block in generateAql.
		for (int g=1; g<=lTlaGroups.size(); g++) {
			int ag = Integer.parseInt(lTlaToAqlGroupIds.get(Integer.toString(g)));
			lTlaToAqlGroupIdsGrouping.put(Integer.toString(g), Integer.toString( ag + (g-1)/longPatternGroupSize + 1));
		}
	}
	
	//Optional pattern
	static String re="^\\s*\\(.*\\)\\s*\\?\\s*$|^\\s*.*\\s*\\?\\s*$|^\\s*\\(.*\\s*\\?\\s*\\)\\s*$";
	
	/**
	 * True for null or empty text and for any text ending in "?", spaces allowed after it, or for
	 * a "(...)" whose content ends in "?"; "x?" and "(a b)?" match, "x{0,3}" does not.
	 */
	private boolean isOptional (String element) {
		
		if (element == null || element.isEmpty()) {
			return true;
		}
		
		boolean result = element.matches(re);
		
		if (result) {
			return true;
		}
		return false;
	}
	
	/**
	 * Numbers the group by its position, so numbers are 1-based and follow the order of the value.
	 */
	private TlaGroup addTlaGroup(String svalue, Set<String> availableTypes) {
		TlaGroup group = new TlaGroup();
		group.setValue(svalue.trim(), availableTypes);
		group.setNum(lTlaGroups.size()+1);
		lTlaGroups.add(group);
		return group;
	}

	
    /**
     * Splits an output on tabs into its sub expressions; output text carries the two-character
     * backslash-t escape, which is turned into a real tab first, so the text $1 backslash-t Person
     * gives "$1" and "Person".
     */
    private void getTlaOutputSubExprs(String output, ArrayList<TlaOutputSubExpr> loutputs) 
    {
       // TLA escape sequence for tab is '\t'
       output = output.replace("\\t", "\t");
       Scanner myScanner = new Scanner(output);
       myScanner.useDelimiter("\t");
       while (myScanner.hasNext()) {
    	   String svalue = myScanner.next();
    	   TlaOutputSubExpr myOutputSubExpr = new TlaOutputSubExpr();
    	   myOutputSubExpr.setValue(svalue);
    	   loutputs.add(myOutputSubExpr);
       }
       myScanner.close();
	}
    
    
    
    /**
     * Drops the spaces, so "$1 of $2" gives "$1", "of", "$2".
     */
    private void getTlaOutputSimpleElem(String output, ArrayList<TlaOutputSubExpr> loutputs) 
    {
       getTlaOutputSimpleElem(output, loutputs, false);
    }
    
    
    
    /**
     * With withSeparator, single-space tokens are kept, a run of spaces counts once, and an empty
     * element is put between two touching non-space tokens such as "$1" and "'s". The list then
     * alternates word and separator: "$1 of $2" gives "$1", " ", "of", " ", "$2".
     */
    private void getTlaOutputSimpleElem(String output, ArrayList<TlaOutputSubExpr> loutputs, boolean withSeparator) 
    {
       
       output = output.trim();
       
       // The lookarounds split after a "$" or "#" plus digit when a non-digit follows, before such
       // a reference when a non-digit precedes it, and on both sides of each space.
       String [] splits = output.split("(?<=[\\$|#]\\d)(?=\\D)|(?=[\\$|#]\\d)(?<=\\D)|((?= )|(?<= ))");
       String previousSplit = " ";
       
       for (String split : splits) {
    	   if (withSeparator || !split.equalsIgnoreCase(" ")) {
    		   if (!withSeparator || (!previousSplit.equalsIgnoreCase(" ") || !split.equalsIgnoreCase(" "))) {
    			   if (withSeparator && !previousSplit.equalsIgnoreCase(" ") && !split.equalsIgnoreCase(" ")) {
    				   TlaOutputSubExpr myOutputSubExpr = new TlaOutputSubExpr();
    		    	   myOutputSubExpr.setValue("");
    		    	   loutputs.add(myOutputSubExpr);
    			   }
	    		   TlaOutputSubExpr myOutputSubExpr = new TlaOutputSubExpr();
	    		   myOutputSubExpr.setValue(split);
	    		   loutputs.add(myOutputSubExpr);
	    		   previousSplit = split;
    		   }
    	   }
       }
	}
    
    
	static final boolean SINGLE_TLA_MODULE = true;
	
	
	
	/**
	 * Returns AQL for the TLA Pattern
	 * Generates the SELECT... including the pattern output columns name
	 * 
     // 1. if no negation
     // Generates only the relevant view
     //
     // 2. if negation and not optional negation (gap)
     // Generates 
     // * one view with all token positive 
     // * one view for the negative
     // * the final view which excludes the negative group from the previous view
     //
     // 3. if optional negation, in addition to 2.
     //Generates 
     //* one view without the token/concept removed (after gap)
     //* the final ouput view corresponding to the union of both views
	*/
	void generateAql(BufferedWriter aql, String lang, Set<String> availableTypes, 
			          boolean isTypeReassignment) 
	throws ConverterException 
	{
		// With no negated group, the plain pattern and its output views are written directly by
		// the else branch. Otherwise a negated group "!x" is handled through helper patterns: one
		// where the group becomes a token gap whose span is also an output, and one matching x
		// alone. Views then keep the rows whose gap equals an x match, and the rows minus those.
		try {
			
			// Only the first group starting with "!" is treated as the negation.
			TlaGroup groupNeg = getGroupHavingNotOperator();
			if (groupNeg != null) {
				   
				   //The group with the negation is replaced by a gap of tokens
				   String name_orig = this.getName();
				   TlaPattern patternAllToken  = new TlaPattern();
				   String val = "";
				   patternAllToken.setName(name_orig+"_all_positive");
				   // With a single group there is nothing around the gap, so the whole pattern
				   // becomes one token.
				   if (lTlaGroups.size() == 1) {
					   //Need at least one token
					   val += "@{1,1}";
				   }  else {
					   for (TlaGroup group : lTlaGroups) {
						   String grpval = group.getValue();
						   if (!val.isEmpty()) {
							   val += " ";
						   }
						   // A repetitive negated group such as "!(a b){0,3}" keeps its range with
						   // the zero minimum raised to one, giving "@{1,3}"; a non-repetitive one
						   // becomes a gap of 1 to 10 tokens.
						   if (grpval.startsWith("!")) {
							   if (groupNeg.isRepetitive() ) {
								   val += "@" 
								   +
								   groupNeg.getValue().substring(groupNeg.getValue().lastIndexOf('{'))
								          .replaceAll("\\{0,([0-9]+)\\}", "{1,$1}");
							   } else {
								   //Not repetitive: gap of at most 10 tokens
								   val += "@{1,10}";
							   }
						   } else {
							   val += grpval;
						   }
					   }
				   }
				   
				   
				   patternAllToken.setValue(val);
				   // The extra output "$k" numbered "_gap" makes the all-positive view carry a
				   // column concept_gap_1 holding the gap span, which the join below compares with
				   // the negative view's pattern_val.
				   TlaOutput gapOutput = new TlaOutput();
				   gapOutput.setValue("$" + groupNeg.getNum());
				   gapOutput.setNum("_gap");
				   ArrayList<TlaOutput> loutput = new ArrayList<TlaOutput>(getOutputs());
				   loutput.add(gapOutput);
				   patternAllToken.setOutputs(loutput);
				   // Outputs are set before initTlaGroups because numbering depends on them, and
				   // the merged OR views are set before generation; only the pattern view is
				   // written, without consolidation.
				   patternAllToken.initTlaGroups(availableTypes);
				   patternAllToken.updateWithMergeViews(lang, availableTypes, isTypeReassignment);
				   patternAllToken.generateAql(aql, lang, true, false, isTypeReassignment, false);
				   
				   //Generate the view with the negative part
				   TlaPattern patternNegPart = new TlaPattern();
				   patternNegPart.setName(name_orig+"_negative_part");
				   // Example: "!(a b){0,5}" becomes "(a b){1,5}" and "!x?" becomes "x{1,1}", so
				   // the negative view never matches an empty span.
				   patternNegPart.setValue(groupNeg.getValue()
						           // Remove negation
						           .replaceAll("!","")
						           // in case !(a b){0,5} - Require at least one repetition
						           .replaceAll("\\{0,([0-9]+)\\}", "{1,$1}")
						           // Make a trailing optional operator mandatory
						           .replaceAll("\\?$", "{1,1}")
						           );
				   patternNegPart.initTlaGroups(availableTypes);
				   patternNegPart.generateAql(aql, lang, true, false, isTypeReassignment, false);
				   
				   // Rows of the all-positive view whose gap span is exactly a match of the
				   // negated part.
				   aql.write("create view " + getAqlName(lang) + "_with_negative_part_in_gap as");
				   aql.newLine();
				   aql.write("select X.* from " + patternAllToken.getAqlName(lang)+ " X, "
				                                + patternNegPart.getAqlName(lang)+ " N");
				   aql.newLine();
				   aql.write("where");
				   aql.newLine();
				   aql.write("Equals(X." + "concept_gap_1" + ", N.pattern_val)");
				   aql.newLine();
				   aql.write(";");
				   aql.newLine();
				   aql.newLine();
				   aql.write("-- output view " + getAqlName(lang) + "_with_negative_part_in_gap;");
				   aql.newLine();
				   aql.newLine();
				  
				   // AQL minus removes those rows, leaving matches whose gap is not itself a match
				   // of the negated part.
				   aql.write("create view " + getAqlName(lang) + "_with_no_negative_part as");
			       aql.newLine();
				   aql.write("(select X.* from " + patternAllToken.getAqlName(lang)+ " X)");
				   aql.newLine();
			       aql.write("minus");  
			       aql.newLine();
				   aql.write("(select X.* from " + getAqlName(lang)+ "_with_negative_part_in_gap X)");
			       aql.newLine();
			       aql.write(";");
			    	
			       aql.newLine();
		           aql.newLine();
		           aql.write("-- output view " + getAqlName(lang) + "_with_no_negative_part;");
		           aql.newLine();
		           aql.newLine();
				        
			       // For an optional negation the pattern may also match with the negated group
			       // absent; patternNotToken drops it, so its outputs need renumbering.
			       if (groupNeg.isOptional()) {
			    	   
			    	   //Generate the view without the negative part match and without negative token part 
				       val = "";
					   // Rebuilds the value from every group not starting with "!", e.g. "a !b c?"
					   // gives "a c?".
					   for (TlaGroup group : lTlaGroups) {
						   String grpval = group.getValue();
						   if (!grpval.startsWith("!")) {
							   if (!val.isEmpty()) {
								   val += " ";
							   }
							   val += grpval;
						   }
					   }
				       
					   TlaPattern patternNotToken = new TlaPattern();
					   patternNotToken.setName(name_orig+"_without_gap");
					   patternNotToken.setValue(val);
					   
					   // recomputeOutputs shifts references above the removed group down by one so
					   // they point at the right groups of the shorter pattern.
					   patternNotToken.setOutputs(recomputeOutputs(getOutputs(), groupNeg.getNum()));
					   patternNotToken.initTlaGroups(availableTypes);
					   patternNotToken.generateAql(aql, lang, true, false, isTypeReassignment, false);
					   
					   // Union of two selects with the same column names; the second one renames
					   // its type and lead columns back to the original numbering through the
					   // negativeGroupRank overloads.
					   aql.write("create view " + getAqlName(lang) + "_with_optional_non_negative_part as");
					   aql.newLine();
				       //Select using patternAllToken
					   aql.write("(select");
	            	   aql.newLine();
					   for (TlaOutput tlaoutput : outputs) {
							   generateAqlSelectForConcepts(aql, tlaoutput);
					   }
					   generateAqlSelectForTypes(aql, outputs);
					   generateAqlSelectForLeads(aql, outputs);
					   aql.write("   X.pattern_val as pattern_val,");
		            	aql.newLine();
		                aql.write("   '" + StringUtil.escape(getOutputPatternName(lang), "\"'") + "' as patternName,");
		            	aql.newLine();
		                aql.write("   '" + getPatternSetName() + "' as patternSetName");
		            	aql.newLine();
				        aql.write(" from " + patternAllToken.getAqlName(lang) + " X)");
		            	aql.newLine();
				        aql.write("union all");
		            	aql.newLine();
				        //Select using patternNotToken
					    aql.write("(select");
			            aql.newLine();
				        for (TlaOutput tlaoutput : outputs) {
						  generateAqlSelectForConcepts(aql, tlaoutput);
					    }
						// Example: with group 2 removed, patternNotToken's type2 column is read as
						// type3, while type1 stays type1.
						generateAqlSelectForTypes(aql, patternNotToken.outputs, groupNeg.getNum());
					    generateAqlSelectForLeads(aql, patternNotToken.outputs, groupNeg.getNum());
						aql.write("   X.pattern_val as pattern_val,");
		            	aql.newLine();
		                aql.write("   '" + StringUtil.escape(getOutputPatternName(lang), "\"'") + "' as patternName,");
		            	aql.newLine();
		                aql.write("   '" + getPatternSetName() + "' as patternSetName");
		            	aql.newLine();
				        aql.write(" from " + patternNotToken.getAqlName(lang) + " X)");
		            	aql.newLine();
			            aql.write(";");
			    	    aql.newLine();
				          
			    	    aql.newLine();
		                aql.write("-- output view " + getAqlName(lang) + "_with_optional_non_negative_part;");
		                aql.newLine();
		                aql.newLine();
	 
			       }
			       
				   // Output
				   aql.write("create view " + getAqlName(lang) + " as");
				   aql.newLine();
				   // The final view keeps the pattern's own name, so the output views read it the
				   // same way as for a pattern without negation.
				   aql.write("select");
				   aql.newLine();
				   for (TlaOutput output : outputs) {
						   generateAqlSelectForConcepts(aql, output);
				   }
				   
				   generateAqlSelectForTypes(aql,outputs);
				   generateAqlSelectForLeads(aql,outputs);
				   
				   aql.write("   X.pattern_val as pattern_val,");
	            	aql.newLine();
	                aql.write("   '" + StringUtil.escape(getOutputPatternName(lang), "\"'") + "' as patternName,");
	            	aql.newLine();
	                aql.write("   '" + getPatternSetName() + "' as patternSetName");
	            	aql.newLine();
	                
				   if (groupNeg.isOptional()) {
					   aql.write("from " + getAqlName(lang) + "_with_optional_non_negative_part X;");
				   } else {
				   	   aql.write("from " + getAqlName(lang) + "_with_no_negative_part X;");
				   }
	            	aql.newLine();
		           aql.newLine();
        
		           // The export and output statements are written as AQL comment lines starting
		           // with "--".
		           aql.write("-- export view " + getAqlName(lang) + ";");
		           aql.newLine();
		           aql.newLine();  
		           
		           aql.write("-- output view " + getAqlName(lang) + ";");
		           aql.newLine();
		           aql.newLine();  
		           
		           //Generate output view .._output_<num> and .._output_all
		           generateAql(aql, lang, false, true, isTypeReassignment);
			     
			} else {
				// Without negation, one call writes the pattern view, consolidated on pattern_val,
				// and its output views.
				generateAql(aql, lang, true, true,
						isTypeReassignment);
			}
        }
		catch (IOException e) {
			throw new ConverterException(e);
		}
	}
	
	
	//Recompute the $refs and the #typeref to take into account the removed group.
	private ArrayList<TlaOutput> recomputeOutputs(ArrayList<TlaOutput> lOrigOutputs, int numGroupRemoved) 
	{
		// Example: with group 2 removed, the sub expressions "$3 of $1" and "#3" become "$2 of $1"
		// and "#2"; a reference to the removed group itself and all plain words are copied
		// unchanged, and spacing inside a sub expression is normalized to single spaces.
		ArrayList<TlaOutput> loutput = new ArrayList<TlaOutput>();
		for (TlaOutput origOutput : lOrigOutputs) {
			ArrayList<TlaOutputSubExpr> loutputsubexpr = new ArrayList<TlaOutputSubExpr>();
	        getTlaOutputSubExprs(origOutput.getValue(), loutputsubexpr);
	        String recomputedValue = "";
	        for (TlaOutputSubExpr subexpr : loutputsubexpr) {
	        	if (!recomputedValue.isEmpty()) {
	        		recomputedValue += "\\\\t";
	        	}
	        	ArrayList<TlaOutputSubExpr> lsimpleElems = new ArrayList<TlaOutputSubExpr>();
	        	getTlaOutputSimpleElem(subexpr.getValue(), lsimpleElems);
	        	String recomputedSimpleValue = "";
	        	for (TlaOutputSubExpr simpleElem : lsimpleElems) {
	        		if (!recomputedSimpleValue.isEmpty()) {
	        			recomputedSimpleValue += " ";
		        	}
	        		if (simpleElem.isRefToSubExprType() || simpleElem.isRefToSubExprValue()) {
	        			if (simpleElem.getTlaGroupPosition()>numGroupRemoved) {
	        				//minus since one group has been removed
	        				if (simpleElem.isRefToSubExprType()) {
	        				  recomputedSimpleValue += "#";
	        				} else {
		      				  recomputedSimpleValue += "$";
	        				}
	        				recomputedSimpleValue += (simpleElem.getTlaGroupPosition()-1);
	        			} else {
	        				recomputedSimpleValue += simpleElem.getValue();
	        			}
	        		} else {
	        			recomputedSimpleValue += simpleElem.getValue();
		        	}
	        	}
	        	recomputedValue += recomputedSimpleValue;
	        } 
	        TlaOutput recomputedTlaOutput = new TlaOutput();
	        recomputedTlaOutput.setValue(recomputedValue);
	        recomputedTlaOutput.setNum(origOutput.getNum());
			loutput.add(recomputedTlaOutput);
		}
		return loutput;
	}
	
	
	
	/**
	 * Returns the live list; the negation path copies it before adding the gap output.
	 */
	public ArrayList<TlaOutput> getOutputs() {
		return outputs;
	}
	
    private void setOutputs(ArrayList<TlaOutput> outputs) {
		this.outputs = outputs;
	}
    
    
	
    /**
     * Returns null when no group is negated, which sends the public generateAql down the plain
     * path.
     */
    private TlaGroup getGroupHavingNotOperator() {
    	for (TlaGroup group : lTlaGroups) {
    		if (group.getValue().startsWith("!")) {
    			 return group;
    		}
    	}
    	return null;
    }
	

	
	/**
	 * This form always consolidates on pattern_val.
	 */
	private void generateAql(BufferedWriter aql, String lang, boolean bgeneratepattern, boolean bgenerateoutputs,
			 boolean isTypeReassignment) throws ConverterException 
			 {
		generateAql(aql, lang, bgeneratepattern, bgenerateoutputs, isTypeReassignment, true);
	}
	
	/**
	 * Writes the pattern view when bgeneratepattern is set and the output views when
	 * bgenerateoutputs is set. The active group id map is chosen from isLongPattern on entry and
	 * set back to the ungrouped map in finally, even after an error. An IOException is only
	 * printed here, not rethrown.
	 */
	private void generateAql(BufferedWriter aql, String lang, boolean bgeneratepattern, boolean bgenerateoutputs,
			final boolean isTypeReassignment, boolean bConsolidate) throws ConverterException {
		try {
			if (isLongPattern) {
				lTlaToAqlGroupIds = lTlaToAqlGroupIdsGrouping;
			} else {
				lTlaToAqlGroupIds = lTlaToAqlGroupIdsNoGrouping;
			}
			
			// Reset so Tok aliases restart at Tok1 for this view; the from clause declares exactly
			// this many Tok aliases.
			nbTokViewRequired=0;
			if (bgeneratepattern)
			{
				//-- Pattern
	        	aql.write("--");
	        	aql.newLine();
	          	aql.write("-- name  =" + getName());
	        	aql.newLine();
	          	aql.write("-- value =" + getValue());
	        	aql.newLine();
	        	// The header lists only valid outputs, like the select and return clauses below.
	        	for (TlaOutput output : outputs) {
	            	if (!output.isValid()) {
	    				continue;
	    			}
	            	aql.write("-- output(" + output.getNum() + ")=" + output.getValue());
	            	aql.newLine();
	            }  	
	        	aql.write("--");
	        	aql.newLine();
	        	
	        	// Column order is concept columns per valid output, then type and lead columns,
	        	// then pattern_val, patternName and patternSetName; the output views read them as
	        	// X.concept<num>_<pos>, X.type<n> and X.lead<n>.
	        	aql.write("create view " + getAqlName(lang) + " as");
            	aql.newLine();
	        	aql.write("select");
            	aql.newLine();
	            for (TlaOutput output : outputs) {
	            	if (!output.isValid()) {
	    				continue;
	    			}
	            	generateAqlSelectForConcepts(aql, output);
	            } 
	            generateAqlSelectForTypes(aql,outputs);
	            generateAqlSelectForLeads(aql,outputs);
	            aql.write("   X.pattern_val as pattern_val,");
            	aql.newLine();
                aql.write("   '" + StringUtil.escape(getOutputPatternName(lang), "\"'") + "' as patternName,");
            	aql.newLine();
                aql.write("   '" + getPatternSetName() + "' as patternSetName");
            	aql.newLine();
                
	            aql.write("from (");
            	aql.newLine();
	            // Type and lead columns of the extract are attribute references on the alias of
	            // the referenced group, taken from getTlaGroupIdToViewName, which numbers aliases
	            // the same way as the pattern loop below.
	            aql.write("   extract");
            	aql.newLine();
            	//Generate ref to types name first
            	generateAqlTypeNameRef(aql, outputs);
            	
            	generateAqlLeadRef(aql, outputs);
            	aql.newLine();
                aql.write("   pattern");
            	aql.newLine();
            	aql.write("     ");
            	
            	
            	//Refs to the view to manage multivalues
            	Map<String,String> mapRefToCounter = new HashMap<String,String>();
            	
            	// In case of group repeatability, additional refs are added to manage pattern repeatability
                List<RefCounterPair> additionalRefCounterForRepetitiveUsedInOutput=new ArrayList<RefCounterPair>();
	            
            	// groupNum is 0-based, so with size 5 a block opens at groups 0, 5, 10 and so on,
            	// after closing the previous block parenthesis.
            	int groupNum=-1;
            	boolean isGroupParentheisOpen = false;
            	int cpt = 0;
	            for (TlaGroup group : lTlaGroups) {
	            	   groupNum++;
	            	   if ( isLongPattern && ((groupNum % longPatternGroupSize)==0) ) {
	            		   if (isGroupParentheisOpen){
	            			   aql.write(")");
	            			   isGroupParentheisOpen = false;
	            		   }
	            		   aql.write("(");
	            		   isGroupParentheisOpen = true;
	            		   
	            	   }
	            	   
	            	   // Each group becomes one capture: it is wrapped unless it has no merged
	            	   // view and already starts with "(" and ends with ")", which matches the one
	            	   // capture per group counted in managelTlaToAqlGroupIds.
	            	   boolean isNeedParenthesis = false;
	            	   if (group.getAqlViewName() != null
	            			   || !group.getValue().startsWith("(") || !group.getValue().endsWith(")")) {
	            		   isNeedParenthesis = true;
	            	   }
	            	   if (isNeedParenthesis) {
	            		   aql.write("(");
	            	   }
	            	    // A group with a merged OR view is written as that view's concept under
	            	    // its occurrence alias, and a modifier after the group's last ")" is
	            	    // copied; "(a|b)?" with view V used first gives "((<V1.concept>" then the
	            	    // sanitized "?" and "))".
	            	    if (group.getAqlViewName() != null) {
	            	    	addRef(mapRefToCounter, group.getAqlViewName());
	            	    	if (group.isRepetitive() && isUsedInOutput(group.getNum())) {
	            	    		aql.write(prepareAqlForRepeatableGroupsUsedInOutput(group, mapRefToCounter, additionalRefCounterForRepetitiveUsedInOutput, lang));
	            	    		} else {
	            	    			if (!group.getValue().endsWith(")"))
	            	    				aql.write("(");
				            	    aql.write("<" + group.getAqlViewName() + mapRefToCounter.get(group.getAqlViewName()) + ".concept>");
				            	    if (!group.getValue().endsWith(")")) {
				            	    	aql.write(ConverterUtil.sanitizePattern(group.getValue().substring(group.getValue().lastIndexOf(')')).substring(1)));
				            	    	aql.write(")");
				            	    }
	            	    		}
	            	    } else if (group.isRepetitive() && isUsedInOutput(group.getNum())) {
            	    		    aql.write(prepareAqlForRepeatableGroupsUsedInOutput(group, mapRefToCounter, additionalRefCounterForRepetitiveUsedInOutput, lang));
	            	    } else {
			            	    // A plain group is written sub expression by sub expression: a
			            	    // reference (first character dropped) becomes the concept of its
			            	    // numbered alias, "@" a match of a new Tok alias, anything else
			            	    // its AQL form for the language.
			            	    for (TlaSubExpr subexpr : group.getTlaSubExprs()) {
			            	    	if (subexpr.isRef()) {
			            	    		String viewName= ConverterUtil.sanitizeName(subexpr.getValue()
						             			                                        .substring(1));
					            	    // addRef numbers repeated uses of one view, so "Person"
					            	    // used twice gives aliases Person1 and Person2; the from
					            	    // clause must visit references in the same order to
					            	    // declare matching aliases.
					            	    addRef(mapRefToCounter, viewName);
						            	aql.write("<" + viewName + mapRefToCounter.get(viewName) + ".concept>");
			            	           	} else if (subexpr.getValue().equalsIgnoreCase("@")) {
			            	           	   nbTokViewRequired++;
			            	           	   aql.write("<Tok"+Integer.toString(nbTokViewRequired)+".match>");
			            	           	} else {
						            		aql.write(subexpr.toAql(Language.valueOf(lang)));
			            	           	}
			            	    }
	            	    }
	            	   if (isNeedParenthesis) {
	            		   aql.write(")");
	            	   }
	            	   aql.write(" ");
	            	   cpt++;
	               }
	            if (isGroupParentheisOpen){
	              	 aql.write(")");
	              	 isGroupParentheisOpen=false;
	            }
            	aql.newLine();
	            aql.write("   return");
            	aql.newLine();
            	for (TlaOutput output : outputs) {
	            	if (!output.isValid()) {
	    				continue;
	    			}
	            	generateAqlGroup(aql, output);
	            }
	            // Group 0 is the whole match; it comes last, so each "and" written by
	            // generateAqlGroup is followed by another item.
	            aql.write("     group 0 as pattern_val");
            	aql.newLine();
	            aql.write("   with inline_match");
            	aql.newLine();
            	if (isTypeReassignment) {
		            aql.write("   on Final_Concepts_And_Tokens_" + lang +".concept");
            	} else {
		            aql.write("   on Final_TypeReassings_Concepts_And_Tokens_" + lang +".lead");
            	}
	            aql.newLine();
	            aql.write("   from");
            	aql.newLine();
            	
            	// The counter map starts empty again so the from clause reproduces the aliases of
            	// the pattern loop; its emptiness also tells whether a separating comma is needed.
            	mapRefToCounter = new HashMap<String,String>();
            	boolean refAdded = false;
            	for (TlaGroup group : lTlaGroups) {
            		   // A merged view is declared under its own name, with no language or
            		   // type-reassignment suffix.
            		   if (group.getAqlViewName() != null) {
            			   if (!mapRefToCounter.isEmpty()) {
	            	    		aql.write(", ");
			            	    aql.newLine();
	            	       }
            			   addRef(mapRefToCounter,group.getAqlViewName());
            			   aql.write("      " + group.getAqlViewName());
  			            	    aql.write(" " + group.getAqlViewName() + mapRefToCounter.get(group.getAqlViewName()));
	            	    	refAdded = true;
            			   continue;
            		   } 
            		   for (TlaSubExpr subexpr : group.getTlaSubExprs()) {
		            	       	if (subexpr.isRef()) {
		            	           	if (!mapRefToCounter.isEmpty()) {
		            	    			aql.write(", ");
				            	    	aql.newLine();
		            	           	}
			            	    	   String viewNameRef=ConverterUtil.sanitizeName(subexpr.getValue()
					             	                                        .substring(1));
				            		String viewName = viewNameRef;
				            		// A reference gets the "_typeReassign" variant unless type
				            		// reassignment is on or the view is in protectedViews, then
				            		// the language suffix, while the alias keeps the plain name:
				            		// view "Loc" used once without reassignment is declared
				            		// "Loc_typeReassign_en Loc1".
				            		if (!isTypeReassignment && !protectedViews.contains(viewName)) {
				            			viewName += "_typeReassign";
				            		}
				            	    addRef(mapRefToCounter, viewNameRef);
						            aql.write("      " + viewName + "_" + lang);
  			            	        aql.write(" " + viewNameRef + mapRefToCounter.get(viewNameRef));
			            	    	refAdded = true;
		            	       }
		            	}
            	}
            	
            	// Second copies for repetitive groups are declared with alias name, counter and
            	// "b", matching base2 in prepareAqlForRepeatableGroupsUsedInOutput.
            	for (RefCounterPair refCounterPair : additionalRefCounterForRepetitiveUsedInOutput) {
         	       if (!mapRefToCounter.isEmpty()) {
 	    			  aql.write(", ");
	            	  aql.newLine();
 	              }
            	   if (refCounterPair.isRef()) {
            		   String viewNameRef=refCounterPair.getRef();
			           String viewName = viewNameRef;
			           if (!isTypeReassignment && !protectedViews.contains(viewName)) {
			           	   viewName += "_typeReassign";
			           }
            		   addRef(mapRefToCounter, viewNameRef);
			           aql.write("      " + viewName + "_" + lang);
			           aql.write(" " + viewNameRef + refCounterPair.getCounter() + "b");
            	    } else {
            	       aql.write("      " + refCounterPair.ref);
			           aql.write(" " + refCounterPair.ref + refCounterPair.getCounter() + "b");
            	   }
               }
            	
            	// One "Tok" source per "@" written, aliased Tok1 to TokN as used in the pattern.
            	for (int iTokViewRequired=0; iTokViewRequired<nbTokViewRequired;iTokViewRequired++) {
		           if (!mapRefToCounter.isEmpty()) {
	            	  aql.write(", ");
	            	  aql.newLine();
		           }
		           aql.write("      Tok");
		           aql.write(" Tok"+Integer.toString(iTokViewRequired+1));
		           refAdded = true;
		        }
            	// With no view reference or token at all, a bare "Tok" source is still written so
            	// the from clause is not empty.
            	if (!refAdded) {
            		aql.write("      Tok");
            	}
            	aql.newLine();
            	aql.newLine();

                   	aql.write(") X");
            	aql.newLine();
         	    // The negation path passes false, so its helper views keep overlapping matches.
         	    if (bConsolidate) {
                   aql.write("consolidate on X.pattern_val;");
         	    } else {
         		  aql.write(";");
         	    }
            	aql.newLine();
            	// Export view
            	aql.newLine();
                aql.write("-- export view " + getAqlName(lang) + ";");
                aql.newLine();
                aql.newLine();                
        		// Output view
        		aql.write("-- output view " + getAqlName(lang) + ";");
        		aql.newLine();
        		aql.newLine();
			}
			
			//-- Output
		    if (bgenerateoutputs)  
			{
		    	// Only valid outputs get a view; with more than one, a union view _output_all
		    	// combines them, while generateOutputView itself names the view _output_all when
		    	// the pattern has a single output.
		    	int nbValidOutput = 0;
		    	for (TlaOutput output : outputs) {
			         if (!output.isValid()) {
			        	 continue;
			         }
	             	 
			         generateOutputView(aql, lang, output);
			         nbValidOutput++;
		    	}
         
		    	if (nbValidOutput > 1) {
		    		//If there are more than one output, create an view including all outputs
		    		aql.write("create view " + getAqlName(lang) + "_output_all as");
		    		aql.newLine();
		    		boolean first= true;
		    		for (TlaOutput output : outputs) {
		    	         if (!output.isValid()) {
		    	        	 continue;
		    	         }
		    	         if (!first) {
		    	        	 aql.write("union all");
		    	        	 aql.newLine();
		    	         }
		    	        
		    	         aql.write("(select X.* from " + getAqlName(lang) + "_output" + output.getNum() + " X)");
		    	       	 aql.newLine();
		    	       	 first=false;
		    		}
		    		aql.write(";");
		    		aql.newLine();
		    		aql.newLine();
		    	}
		    	if (nbValidOutput > 0 ) {
		    		// Export view "_output_all"
		    		aql.write("-- export view " + getAqlName(lang) + "_output_all;");
		    		aql.newLine();
		    		aql.newLine();    
		    	}     
			}
		     
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			lTlaToAqlGroupIds = lTlaToAqlGroupIdsNoGrouping;
		}
	}		
	
	/**
	 * The first call for a name stores "1" and each later one adds one, so the counter is that
	 * name's occurrence number so far.
	 */
	private void addRef(Map<String,String> mapRefToCounter, String sref) {
		String id = "1";
	    if (mapRefToCounter.containsKey(sref)) {
	    	id = mapRefToCounter.get(sref);
	    	id = Integer.toString(Integer.parseInt(id) + 1);
	    }
	    mapRefToCounter.put(sref, id);
	}

	/**
	 * One column per "$" reference in order, named concept<num>_<pos>; output 2 "$1 $3" gives
	 * concept2_1 and concept2_2, pairing with the captures named by generateAqlGroup.
	 */
	private static void generateAqlSelectForConcepts (BufferedWriter aql, TlaOutput output) throws IOException
	{
        ArrayList<String> ltlagrpids = getTlaGroupIdsFromTlaOutput(output.getValue());
        int pos=1;
        for (int i=0; i<ltlagrpids.size(); i++) {
        	String sconcept = "concept" + output.getNum() + "_" + pos;
        	aql.write("   X."+ sconcept + " as " + sconcept + ",");
        	aql.newLine();
        	pos++;
        }           
		
	}
	
	/**
	 * One column per distinct "#" number over all valid outputs, in TreeSet string order, so "10"
	 * sorts before "2".
	 */
	private static void generateAqlSelectForTypes(BufferedWriter aql, ArrayList<TlaOutput> outputs) throws IOException
	{
        Set<String> setTypeIds = getTlaTypeIdsFromTlaOutputs(outputs);
        
        for (String tlatypeid : setTypeIds) {
           String stype = "type" + tlatypeid;
           aql.write("   X." + stype + " as " + stype);
           aql.write(",");
           aql.newLine();    	
        }
           	
	}
	
	/**
	 * Same as the type columns, for "$" numbers, giving lead<n> columns.
	 */
	private static void generateAqlSelectForLeads(BufferedWriter aql, ArrayList<TlaOutput> outputs) throws IOException 
	{
        Set<String> setLeadIds = getTlaLeadIdsFromTlaOutputs(outputs);
        
        for (String tlaleadid : setLeadIds) {
           String slead = "lead" + tlaleadid;
           aql.write("   X." + slead + " as " + slead);
           aql.write(",");
           aql.newLine();    	
        }
           	
	}
	
	/**
	 * For a pattern with group negativeGroupRank removed, numbers below the rank keep their column
	 * name and the others are renamed one higher; rank 2 maps type2 to type3.
	 */
	private static void generateAqlSelectForTypes(BufferedWriter aql, ArrayList<TlaOutput> outputs, int negativeGroupRank) throws IOException
	{
		   Set<String> setTypeIds = getTlaTypeIdsFromTlaOutputs(outputs);
	    
	        for (String tlatypeid : setTypeIds) {
	           String stype = "type" + tlatypeid;
	           aql.write("   X." + stype + " as type");
	           if (negativeGroupRank > Integer.parseInt(tlatypeid)) {
	              aql.write(Integer.toString(Integer.parseInt(tlatypeid)));
	           } else {
		          aql.write(Integer.toString(Integer.parseInt(tlatypeid)+1));
	           }
	           aql.write(",");
	           aql.newLine();    	
	        }
	           	
		}
		
		/**
		 * Same renaming as the type overload, applied to lead columns.
		 */
		private static void generateAqlSelectForLeads(BufferedWriter aql, ArrayList<TlaOutput> outputs, int negativeGroupRank) throws IOException 
		{
		        Set<String> setLeadIds = getTlaLeadIdsFromTlaOutputs(outputs);
		        for (String tlaleadid : setLeadIds) {
		           String slead = "lead" + tlaleadid;
		           aql.write("   X." + slead + " as lead");
		           if (negativeGroupRank > Integer.parseInt(tlaleadid)) {
			          aql.write(Integer.toString(Integer.parseInt(tlaleadid)));
			       } else {
			          aql.write(Integer.toString(Integer.parseInt(tlaleadid)+1));
			       }
		           aql.write(",");
		           aql.newLine();    	
		        }
		           	
			}
	
	
	/**
	 * Collects the digits after each "#" in valid outputs; repeats across outputs collapse, and
	 * numbers are kept as written, so callers that need a group index reparse them.
	 */
	private static Set<String> getTlaTypeIdsFromTlaOutputs(ArrayList<TlaOutput> outputs) 
	{
		Set<String> setTypeIds = new TreeSet<String>();
	    for (TlaOutput output : outputs) {
        	if (!output.isValid()) {
				continue;
			}
           
		   Pattern pattern = Pattern.compile("#[0-9]+");
           Scanner myScanner = new Scanner(output.getValue());
           String s = myScanner.findInLine(pattern);
           while (s != null) {
        	  setTypeIds.add(s.substring(1));
        	  s = myScanner.findInLine(pattern);
           }
           myScanner.close();
        }
	    
		return setTypeIds;
	}
	
	
	private static Set<String> getTlaLeadIdsFromTlaOutputs(ArrayList<TlaOutput> outputs)  
	{
		Set<String> setLeadIds = new TreeSet<String>();
	    for (TlaOutput output : outputs) {
        	if (!output.isValid()) {
				continue;
			}
           
		   Pattern pattern = Pattern.compile("\\$[0-9]+");
        	
           Scanner myScanner = new Scanner(output.getValue());
           String s = myScanner.findInLine(pattern);
           while (s != null) {
        	  setLeadIds.add(s.substring(1));
        	  s = myScanner.findInLine(pattern);
           }
           myScanner.close();
        }
	    
	    return setLeadIds;
	}
	
    //return list of tla groups referenced, in order of occurrence
    private static ArrayList<String> getTlaGroupIdsFromTlaOutput(String soutput) {
	   // Unlike the set helpers, this keeps duplicates and order, since a reference's position
	   // here gives the pos in concept<num>_<pos>.
	   ArrayList<String> result = new ArrayList<String>();
	   Pattern pattern = Pattern.compile("\\$[0-9]+");
       Scanner myScanner = new Scanner(soutput);
       String s = myScanner.findInLine(pattern);
       while (s != null) {
    	  result.add(s.substring(1));
    	  s = myScanner.findInLine(pattern);
       }
       myScanner.close();
       return result;
    }
    
    //return list of types referenced, in order of occurrence
    private static ArrayList<String> getTlaTypeIdsFromTlaOutput(String soutput) {
   	   // Same as the "$" list, for "#" references.
   	   ArrayList<String> result = new ArrayList<String>();
   	   Pattern pattern = Pattern.compile("\\#[0-9]+");
          Scanner myScanner = new Scanner(soutput);
          String s = myScanner.findInLine(pattern);
          while (s != null) {
       	  result.add(s.substring(1));
       	  s = myScanner.findInLine(pattern);
          }
          myScanner.close();
          return result;
    }
	
	/*
	 * When there are sequence defined in "OR" clause, then compute the merged view and assign the view to the group
	 * to be able to generate the correct aql later on.
	*/
	private void updateWithMergeViews(
			String lang, 
			Set<String> availableTypes, 
			final boolean isTypeReassignment)
	throws IOException, ConverterException
	{
		
		// 1. Collect all sequences from the 'OR' clauses used in output
		Set<String> lSeqExprs = new HashSet<String>();
		// Step 1 gathers, over OR groups used in output, the sub expressions that are sequences;
		// the HashSet drops repeats across groups.
		for (TlaGroup group: getTlaGroups()) {
			if (group.isOrExpr() && isUsedInOutput(group.getNum())) {
				Set<TlaSubExpr> lexpr =  TlaPatternManager.getSortedOrExpr(group.getValue());
				for (TlaSubExpr sexpr : lexpr) {
					if (sexpr.isSequence()) {
						lSeqExprs.add(sexpr.getValue());
					}
				}
			}
		}
		
		//Create pattern for each seqExpr
		Map<String, String> lSeqTypeUnknownExprs = new HashMap<String, String>();
		// Each sequence is parsed as a throwaway pattern only to get its AQL name, with "Seq_"
		// replaced by "SeqTypeUnknown_"; its set id stays at the default 0, and the map key is the
		// value as normalized by setValue.
		for (String seqExpr : lSeqExprs) {	
			TlaPattern pattern = new TlaPattern();
			pattern.setValue(seqExpr);
			pattern.setName(ConverterUtil.sanitizeName("Seq_" + seqExpr));
			pattern.initTlaGroups(availableTypes);
			String viewName = pattern.getAqlName(lang).replace("Seq_", "SeqTypeUnknown_");
			lSeqTypeUnknownExprs.put(pattern.getValue(), viewName);
		}
		
		// 2. If the TlaGroup is a or clause, set the merged view name
		Set<String> lOrExprs = new HashSet<String>();
		// Gives each OR group used in output its merged view name, after which generateAql writes
		// it as a single view reference instead of its alternatives.
		for (TlaGroup group: getTlaGroups()) {
			if (group.isOrExpr() && isUsedInOutput(group.getNum())) {
				lOrExprs.add(TlaPatternManager.cleanOrExpr(group.getValue()));
				group.setAqlViewName(TlaPatternManager.getAqlViewNameFromOrExpr(group.getValue(), lang, lSeqTypeUnknownExprs, isTypeReassignment));
			}
		}
	
	}
	
	
	
	/**
	 * Sanitized form of the same text getOutputPatternName returns unsanitized for the patternName
	 * column.
	 */
	public String getAqlName(String lang) {
		return ConverterUtil.sanitizeName("Ptn_set" + getPatternSetid() + "_" + getName() + "_" + lang);
	}
	
	
	//Return the TLAPattern Output Name
	public String getOutputPatternName(String lang) {
		return "Ptn_set" + getPatternSetid() + "_" + getName() + "_" + lang;

	}
	
	
	public String getMainModuleName(String lang) {
		return "tla_" + lang;
	}

	
	public String getModuleName(String lang) {
		return "tla_pattern_" + lang + "_set" + getPatternSetid() + "_" + ConverterUtil.sanitizeName(getName());
	}
	
	
	// Aql viewName of group
	private Map<String,String> getTlaGroupIdToViewName() {
		// Maps each group position to the alias of the view it references, using the same addRef
		// order as the pattern loop so names agree, e.g. "Person1"; a group with several
		// references keeps the last one and a group with none gets no entry.
		Map<String,String> mapTlaGroupIdToViewName = new HashMap<String,String>();	
		//Refs to the view to manage multivalues
    	Map<String,String> mapRefToCounter = new HashMap<String,String>();
		int pos=1;
        for (TlaGroup group : lTlaGroups) {
     	   if (group.getAqlViewName() != null) {
     	    	addRef(mapRefToCounter, group.getAqlViewName());
     		    mapTlaGroupIdToViewName.put(Integer.toString(pos), group.getAqlViewName() + mapRefToCounter.get(group.getAqlViewName()));
     	   } else { 
     		   for (TlaSubExpr subexpr : group.getTlaSubExprs()) {
	            	if (subexpr.isRef()) {
		            	String viewName= ConverterUtil.sanitizeName(subexpr.getValue()
                                                      					        .substring(1));
        			    addRef(mapRefToCounter, viewName);
        			    mapTlaGroupIdToViewName.put(Integer.toString(pos), viewName + mapRefToCounter.get(viewName));
	                } 
		     }
     	   }
     	   pos++;
        
        }
        return mapTlaGroupIdToViewName;
	}
	
	
	/**
	 * Writes "alias.lead as lead<n>" for each "$n" in the outputs; when no alias exists for n, the
	 * group's own text is written as a string literal instead. n is reparsed, so "$01" looks up
	 * group 1.
	 */
	private void generateAqlLeadRef(BufferedWriter aql, ArrayList<TlaOutput> outputs) throws IOException, ConverterException
    {
        Set<String> ltlaleadids = getTlaLeadIdsFromTlaOutputs(outputs);
     
        Map<String,String> mapTlaGroupIdToViewName = getTlaGroupIdToViewName();
        for (String tlaleadid : ltlaleadids) {
        	String leadid = Integer.toString(Integer.parseInt(tlaleadid));
        	String slead = "lead" + leadid;
        	boolean bwarn = false;
    
        	if (mapTlaGroupIdToViewName.get(leadid)==null) {
        		log.debug("generateAqlLeadRef(1) Reference to unknown group in output for pattern " + getName());
        		bwarn = true;
    		}
  
        	int rank = Integer.valueOf(leadid).intValue() - 1;
        	if (rank < 0 || rank >= lTlaGroups.size()) {
        		log.warn("generateAqlLeadRef(2) Reference to unknown group in output for pattern " + getName());
    			bwarn = true;
    		}
        	
        	if (bwarn) {
        	   aql.write("   '" + lTlaGroups.get(rank).getValue() + "' as " + slead + ",");
               aql.newLine();  
               continue;
        	}
        	
    		
    		aql.write("   " + mapTlaGroupIdToViewName.get(leadid) + ".lead as " + slead + ",");
	    	aql.newLine();         
    		
        }
    }
	
	
	
	/**
	 * Same as the lead references, for "#n" and typeName columns, but a number outside the group
	 * list throws ConverterException, and a group without an alias yields 'Unknown'.
	 */
	private void generateAqlTypeNameRef(BufferedWriter aql, ArrayList<TlaOutput> outputs) throws IOException, ConverterException
    {
        Set<String> ltlatypesids = getTlaTypeIdsFromTlaOutputs(outputs);
     
        Map<String,String> mapTlaGroupIdToViewName = getTlaGroupIdToViewName();
        for (String tlatypeid : ltlatypesids) {
        	String typeid = Integer.toString(Integer.parseInt(tlatypeid));
        	String stype = "type" + typeid;
        	boolean bwarn = false;
    
        	if (mapTlaGroupIdToViewName.get(typeid)==null) {
        		log.warn("generateAqlTypeNameRef(1): Reference to unknown group in output for pattern " + getName());
        		bwarn = true;
    		}
  
        	int rank = Integer.valueOf(typeid).intValue() - 1;	
    		if (rank < 0 || rank >= lTlaGroups.size()) {
        	   log.warn("generateAqlTypeNameRef(2): Reference to unknown group in output for pattern " + getName());
        	   bwarn = true;
        	   throw new ConverterException("Reference to unknown group in output for pattern " + getName());
        	}
    		
    		
    		if (lTlaGroups.get(rank).isOptional()) {
    		}
    		
    		if (bwarn) {
	    	   aql.write("   'Unknown' as " + stype + ",");
               aql.newLine(); 
               continue;
    		}
    		aql.write("   " + mapTlaGroupIdToViewName.get(typeid) + ".typeName as " + stype + ",");
	    	aql.newLine();         
    		
        }
    }
	
	
	
	

    /** 
     * Example of generated output
     *   group 1 as concept1_1 and
     *   group 3 as concept1_2 and
	*/
	private void generateAqlGroup(BufferedWriter aql, TlaOutput output) throws IOException
	{
        // Each "$" reference is turned into the capture number from the active map, so a long
        // pattern uses the shifted numbers; with "1" to "1" and "3" to "4", output 1 "$1 $3" gives
        // "group 1 as concept1_1 and" and "group 4 as concept1_2 and".
        ArrayList<String>ltlagrpids = getTlaGroupIdsFromTlaOutput(output.getValue());
        int pos=1;
        for (String tlagrpid : ltlagrpids) {
        	aql.write("     group " + lTlaToAqlGroupIds.get(tlagrpid) + " as concept" + output.getNum() + "_" + pos + " and");
	    	aql.newLine();
	    	pos++;
        }           
	}
	
	
	/**
	 * Builds a view of up to six concept, span and type column triples from one output; its
	 * tab-separated sub expressions alternate concept then type. "$1" then "Person" gives concept1
	 * from the lead of group 1, span_concept1 from its capture column, and type1 'Person'. An odd
	 * count gets 'Null' for the last type, and unused triples up to six are filled with 'Null'.
	 */
	private void generateOutputView(BufferedWriter aql, String lang, TlaOutput output) throws IOException
	{
		final int MAX_PAIR_COL_TO_OUTPUT=6;
		
		Map<String, String> lTlaGroupIdToConcepts = getConceptAndGroupMapping(output);
		ArrayList<TlaOutputSubExpr> loutputsubexpr = new ArrayList<TlaOutputSubExpr>();
        
        getTlaOutputSubExprs(output.getValue(), loutputsubexpr);
		
		// Uses the total output count, invalid ones included, to choose between _output_all and
		// _output<num>.
		if (outputs.size() == 1 ) {
			aql.write("create view " + getAqlName(lang) + "_output_all as");
		} else {
		    aql.write("create view " + getAqlName(lang) + "_output" + output.getNum() + " as");
		}
		aql.newLine();
        aql.write("select");
        aql.newLine();
        int pos = 1;
		// impair is true on concept positions; pos moves on only after a type.
		boolean impair = true;
        for(TlaOutputSubExpr outputSubexpr : loutputsubexpr ) {
        	// A sub expression reported as spanning several elements becomes a udf.getLeadBySyno
        	// call; as a concept its span is the capture of its first "$" reference, or '' when it
        	// has none, and in a type position the same expression becomes the type.
        	if (outputSubexpr.isSeveralSpansExprValue()) {
        		aql.write("   ");
        		String spanConceptName = generateOutputViewMultipleSubExp(aql, lang, lTlaGroupIdToConcepts, outputSubexpr, false);
        		aql.newLine();
        		if (impair) {
    				aql.write("   as concept" + pos + ",");
    				aql.newLine();
    				aql.write("   ");
            		if (spanConceptName != null) {
            			aql.write("X." + spanConceptName);
            		} else {
    					aql.write("''");
            		}
    				aql.write(" as span_concept" + pos);
            	} else {
    				aql.write("   as type" + pos);
            	}
        	} else if (outputSubexpr.isRefToSubExprValue()) {
        		aql.write("   ");
        		aql.write("udf.getLead(core_" + lang + ".followlead_mapping_table_" + lang + ", GetText(X.lead" + outputSubexpr.getValue().substring(1) + "))");
        		aql.write("   as concept" + pos + ",");
				aql.newLine();
				aql.write("   ");
				aql.write("X." + lTlaGroupIdToConcepts.get(outputSubexpr.getValue().substring(1)));
				aql.write(" as span_concept" + pos);
        	} else if (outputSubexpr.isRefToSubExprType()) {
            	// A "#n" sub expression yields the type column of group n or 'Null', written as a
            	// type column in either position.
            	aql.write("   case when NotNull(X.type" 
            	                       + outputSubexpr.getValue().substring(1) 
            	                       + ") then X.type" 
            	                       + outputSubexpr.getValue().substring(1)
            	                       + " else 'Null' as type" 
                                       + pos);
            } else {
            	// Literal concept text is lowercased unless it is exactly "Null", and its span is
            	// RightContext(X.pattern_val, 1); literal types keep their case.
            	if (impair) {
            		if (outputSubexpr.getValue().equals("Null")) {    
            			aql.write("   '" + outputSubexpr.getValue() + "' as concept" + pos);
            		} else {
            			aql.write("   '" + outputSubexpr.getValue().toLowerCase() + "' as concept" + pos);
            		}
            		aql.write(",");
            		aql.newLine();
					aql.write("   RightContext(X.pattern_val, 1)");
					aql.write(" as span_concept" + pos);
            	} else {
            	    aql.write("   '" + outputSubexpr.getValue()+ "' as type" + pos);
            	}
            }
            if (!impair) {
                pos++;
            } 
            impair = !impair;
            aql.write(",");
            aql.newLine();
        }
        if (!impair) {
        	// Odd number of sub expressions: the last type column is missing
            aql.write("   'Null' as type" + pos);
            aql.write(",");
            aql.newLine();
            pos++;
        }
        // With pos at 3 after two pairs, triples 3 to 6 are filled; with more than six pairs none
        // are added.
        for (int i=pos; i<MAX_PAIR_COL_TO_OUTPUT+1; i++) {
  				aql.write("   'Null' as concept" + i + ", 'Null' as span_concept" +  i + ", 'Null' as type" + i + ",");
  				aql.newLine();
        }
        
        aql.write("   X.pattern_val as pattern_val,");
       	aql.newLine();
        aql.write("   '" + output.getNum() + "' as outputRank,");
        aql.newLine();
        aql.write("   '" + StringUtil.escape(getOutputPatternName(lang), "\"'") + "' as patternName,");
        aql.newLine();
        aql.write("   '" + getPatternSetName() + "' as patternSetName");
        aql.newLine();
        
        aql.write("from " + getAqlName(lang) + " X");
    	aql.newLine();
    	aql.write("consolidate on X.pattern_val;");
    	aql.newLine();
    	aql.newLine();
	}
	
	/**
	 * Folds the elements from the right with udf.addWordToStringLeft(word, rest, separator): "$1
	 * of $2" becomes addWordToStringLeft(A, addWordToStringLeft('of', B, ' '), ' '), where A and B
	 * are udf.getLead of the two capture columns. The result is wrapped in udf.getLeadBySyno
	 * unless bwithTag is set. Returns the capture column of the first reference, or null.
	 */
	private String generateOutputViewMultipleSubExp(BufferedWriter aql, String lang, Map<String, String> lTlaGroupIdToConcepts, TlaOutputSubExpr outputSubexpr, boolean bwithTag) throws IOException
	{	
		String spanConceptName = null;
		ArrayList<TlaOutputSubExpr> loutputElems = new ArrayList<TlaOutputSubExpr>();
        getTlaOutputSimpleElem(outputSubexpr.getValue(), loutputElems, true);
        if (!bwithTag) {
			aql.write("udf.getLeadBySyno(core_" + lang + ".followlead_mapping_table_" + lang + ", ");
        }
        // Even indexes hold words and odd ones separators, as produced with withSeparator set;
        // every word except the last opens an addWordToStringLeft call.
        for (int i=0; i<loutputElems.size(); i+=2) {
        	if (i>0) {
        		aql.write(", ");
        	}
        	if (i+1 < loutputElems.size()) {
            	aql.write("udf.addWordToStringLeft(");
            }
        	if (loutputElems.get(i).isRefToSubExprValue()) {
        		//Replace $Ref by udf.getLead (concept ref)
				if (bwithTag ) {
					aql.write("udf.addWordToStringLeft(udf.addWordToStringLeft('<*>',");
					aql.write("GetText(X." + lTlaGroupIdToConcepts.get(loutputElems.get(i).getValue().substring(1)) + ")");
					aql.write(", ' '), '<*>', ' ')");
				} else {
					aql.write("udf.getLead(core_" + lang + ".followlead_mapping_table_" + lang + ", GetText(X." + lTlaGroupIdToConcepts.get(loutputElems.get(i).getValue().substring(1)) + "))");
                    if (spanConceptName == null) {
                    	spanConceptName = lTlaGroupIdToConcepts.get(loutputElems.get(i).getValue().substring(1));
                    }
				}
            } else {
            	// Literal(s)
            	aql.write("'" + loutputElems.get(i).getValue() + "'");         
            }
        } 
        // Closes the calls opened above, one per separator element, each with that separator as
        // its last argument.
        int j=0;
        while (j<loutputElems.size()-1) {
        	aql.write(", '" + loutputElems.get(j+1).getValue() + "')");
        	j+=2;
        }
        if (!bwithTag) {
        	aql.write(")");
        }
        return spanConceptName;
	}
	    
	
	//concept and group number mapping (returns aql concept view name)
    private Map<String, String> getConceptAndGroupMapping(TlaOutput output) throws IOException
    {
        // Maps each referenced group number to its concept<num>_<pos> column; a group referenced
        // twice keeps its last position.
        Map<String, String> lTlaGroupIdToConcepts = new HashMap<String, String>();
        ArrayList<String>ltlagrpids = getTlaGroupIdsFromTlaOutput(output.getValue());
        int pos=1; 
        for (String tlagrpid : ltlagrpids) {
        	String tlagroupid = Integer.toString(Integer.parseInt(tlagrpid));
        	String sconcept = "concept" + output.getNum() + "_" + pos;
        	lTlaGroupIdToConcepts.put(tlagroupid, sconcept);
	    	pos++;
        }        
        return lTlaGroupIdToConcepts;
	}   
    
    
   	//Return true if group <num> or type <num> is present in at least in one output 
   	public boolean isUsedInOutput(int num) {
   		// Numbers are compared as integers, so "$03" counts for 3; with no valid output the result
   		// is false.
   		Pattern pattern = Pattern.compile("\\$[0-9]+|#[0-9]+");
        for (TlaOutput output : outputs) {
        	if (!output.isValid()) {
				continue;
			}
        	
        	Scanner myScanner = new Scanner(output.getValue());
           	String s = myScanner.findInLine(pattern);
           	while (s != null) {
           		int id = Integer.parseInt(s.substring(1)) ;
           		if(id == num) {
           			myScanner.close();
           			return true;
           		}
           		s = myScanner.findInLine(pattern);
           	}
        	myScanner.close();
        }
    	return false;
    }
    
    
    /**
     * return View list for pattern output export and output
     */
    public ArrayList<String> getOutputViews(String lang) {
    	// Lists _output<num> for each valid output.
    	ArrayList<String> result= new ArrayList<String>();
    	for (TlaOutput output : outputs) {
           if (!output.isValid()) {
		  		continue;
		   }
    	   result.add(getAqlName(lang) + "_output" + output.getNum());
    	}
    	return result;
    }

    /**
     * First normalizes repeat modifiers, then rewrites each top-level group so OR precedence is
     * explicit in parentheses.
     */
    public static String cleanValueForAql(String val, Set<String> availableTypes) {
    	//
    	//Remove Optional redundance _{0,x}? 
    	// e.g. "VCONJ{0,2}?" => VCONJ{0,2}
    	//
    	val = removeOptionalRedundant(val);
		
    	//
		// Generate operator precedence
		//
		val = refineWithPrecedenceOnOr(val, availableTypes);
		
		return val;
	}
    
    
    /**
     * Example: "VCONJ{1,2}?" becomes "VCONJ{0,2}", and "x{0,1}?" becomes "x{0,1}" and then "x?",
     * since the last two rules run on the output of the first two.
     */
    private static String removeOptionalRedundant(String svalue) {
        //replace instance of '{0,x}?' by '{0,x}'
    	svalue = svalue.replaceAll("\\{0,([0-9]+)\\}\\?", "{0,$1}");
    	//replace instance of '{1,x}?' by '{0,x}'
    	svalue = svalue.replaceAll("\\{1,([0-9]+)\\}\\?", "{0,$1}");
    	//Replace '{0}' by ?
    	svalue = svalue.replaceAll("\\{0\\}", "?");
    	//Replace '{0,1}' by ?
    	svalue = svalue.replaceAll("\\{0,1\\}", "?");
    	return svalue;
	}
	
	/**
	 * For each top-level group: drop needless parentheses, set aside a trailing quantifier, force
	 * precedence, drop needless parentheses again and put the quantifier back. Only when the
	 * result differs from the group text are optional marks inside OR parts and nested sequence
	 * parentheses removed; otherwise the original group is kept. Groups are rejoined with single
	 * spaces.
	 */
	private static String refineWithPrecedenceOnOr(String pattern, Set<String> availableTypes) {

		String result = "";
		ArrayList<String> lgroups = getGroupList(pattern, availableTypes);
		for (String sgroup : lgroups)
		{
			TlaGroup tlaGroupOrig = new TlaGroup();
			tlaGroupOrig.setValue(sgroup);
			tlaGroupOrig.initTlaSubExprs(availableTypes, true);
			
			ArrayList<TlaSubExpr> tlaGroupOrigCleansed = removeUnnecessaryParentheses(tlaGroupOrig.getTlaSubExprs());
			
			tlaGroupOrig = new TlaGroup();
			tlaGroupOrig.setValue(asString(tlaGroupOrigCleansed));
			tlaGroupOrig.initTlaSubExprs(availableTypes, true);
			
			TlaSubExpr lastSubExpQuantifier = null;
			// The trailing quantifier is detached so it is appended after the rewritten group
			// instead of being wrapped inside it.
			if (isEncapsulatedWithQuantifier(tlaGroupOrig)) {
				lastSubExpQuantifier = tlaGroupOrig.getTlaSubExprs().get(tlaGroupOrig.getTlaSubExprs().size() - 1);
				tlaGroupOrig.getTlaSubExprs().remove(tlaGroupOrig.getTlaSubExprs().size() - 1);
			}
			
			String forcedPrecedenceOnOr = forcePrecedenceOnOr(tlaGroupOrig.getTlaSubExprs());
			
			//Only perform if a modification has been done 
			//i.e. it means the original pattern is not compliant with OR precedence convention
			//
			TlaGroup tlaGroupForced = new TlaGroup();
			tlaGroupForced.setValue(forcedPrecedenceOnOr);
			tlaGroupForced.initTlaSubExprs(availableTypes, true);
			
			ArrayList<TlaSubExpr> modifiedTlaSubExprs = removeUnnecessaryParentheses(tlaGroupForced.getTlaSubExprs());
			
			if (lastSubExpQuantifier != null) {
				modifiedTlaSubExprs.add(lastSubExpQuantifier);
			}
			
			//Forced pattern differs from original pattern
			if (!asString(modifiedTlaSubExprs).equals(sgroup)) {
				
				log.info("TLA Sub Expr modified : " + sgroup + " => " + asString(modifiedTlaSubExprs));
				
				// Tree based modifications
				ArrayList<TlaSubExpr> cleansed1 = removeOptionalModifierIfInOrSequence(modifiedTlaSubExprs);
				ArrayList<TlaSubExpr> cleansed2 = removeUnnecessaryParenthesesInBlankSequence(cleansed1);
				if (result.length() > 0) {
					result += " ";
				}
				result += asString(cleansed2);
			}
			else
			{
				if (result.length() > 0) {
					result += " ";
				}
				result += sgroup;
			}
				
		}
		
		return result;
	}

	/**
	 * Concatenates values with no separator, so any spacing must already be inside the values.
	 */
	private static String asString(ArrayList<TlaSubExpr> lTlaSubExprs) {
		String s = "";
		for (TlaSubExpr exp : lTlaSubExprs) {
			s += exp.getValue();
		}
		return s;
	}
	
	
	
	/**
	 * Wraps the list in "(((" and ")))", turns each "(" and ")" into three of the same, each "|"
	 * into ")|(", and each space into ")) ((" except at index 1 or after "|" or "(", where it
	 * stays a space. For example, "a", "|", "b" gives "(((a)|(b)))"; later passes remove pairs
	 * left around a single element.
	 */
	private static String forcePrecedenceOnOr(ArrayList<TlaSubExpr> lTlaSubExprs)
	{
		String result = ""; 
		
		result += "(((";
		
		for (int i = 0; i < lTlaSubExprs.size(); i++) {
			String exp = lTlaSubExprs.get(i).getValue();
			if ("(".equals(exp)) {
				result += ("(((");
			}
			else if (")".equals(exp)) {
				result += (")))");
			}
			else if ("|".equals(exp))
			{
				result += (")|(");
			}
			else if (" ".equals(exp))
			{
				if (i == 1 || lTlaSubExprs.get(i - 1).getValue().equals("|") || lTlaSubExprs.get(i - 1).getValue().equals("(") )
				{
					result += " ";
				}
				else
				{
					result += (")) ((");
				}
			}
			else
			{
				result += exp;
			}
		}
		
		result += ")))";
		return result;
	}
	
	
	
	/**
	 * When there are unnecessary parentheses, this are removed - example '((Cat Dog)?)'
	 * @param lTlaSubExprs
	 * @return
	 */
	private static ArrayList<TlaSubExpr> removeUnnecessaryParentheses(ArrayList<TlaSubExpr> lTlaSubExprs) {
		// Tracks, per open parenthesis, the elements directly inside; a closed inner pair counts
		// as one, while "?", "{...}" and "!..." do not count. A pair with exactly one element,
		// where no direct element contains a space, is marked for removal. Example: "(", "(", "Cat
		// Dog", ")", "?", ")" drops the outer pair, leaving "(Cat Dog)?".
		class BracketPair
		{
			public BracketPair(int startIndex)
			{
				this.start = startIndex;
			}
			
			public int start = - 1;
			public int end = - 1;
			public int nbElems = 0;
			public boolean isNecessary = false;
			
			public void incrementNbElem()
			{
				nbElems ++;
			}
		}
		
		List<BracketPair> unneccessaryBrackets = new LinkedList<BracketPair>();
		Deque<BracketPair> bracketStack = new LinkedBlockingDeque<BracketPair>();
		
		for (int i = 0; i < lTlaSubExprs.size(); i++) {
			String exp = lTlaSubExprs.get(i).getValue();
			
			if ("(".equals(exp))
			{
				BracketPair pair = new BracketPair(i);
				bracketStack.addLast(pair);
			}
			else if (")".equals(exp))
			{
				// An unmatched ")" makes removeLast throw NoSuchElementException, so balanced
				// input is expected.
				BracketPair lastBracketPair = bracketStack.removeLast();
				lastBracketPair.end = i;
				
				if (lastBracketPair.nbElems == 1 && ! lastBracketPair.isNecessary)
				{
					unneccessaryBrackets.add(lastBracketPair);
				}
				if (!bracketStack.isEmpty()) {
					bracketStack.getLast().incrementNbElem();
				}
			}
			else
			{
				if (!bracketStack.isEmpty()) {
					if (!exp.equals("?") && !exp.startsWith("{") && !exp.startsWith("!")) {
						bracketStack.getLast().incrementNbElem();
					}
					if (exp.contains(" "))  // space character separated elements are necessary
					{
						bracketStack.getLast().isNecessary = true;
					}
				}
			}
		}
		
		Set<Integer> sUnneccessary = new HashSet<Integer>();
		for (BracketPair unneccessaryBracket: unneccessaryBrackets)
		{
			sUnneccessary.add(unneccessaryBracket.start);
			sUnneccessary.add(unneccessaryBracket.end);
		}
		
		ArrayList<TlaSubExpr> result = new ArrayList<TlaSubExpr>(); 
		
		for (int index = 0; index < lTlaSubExprs.size(); index++)
		{
			if (!sUnneccessary.contains(index))
			result.add(lTlaSubExprs.get(index));
		}
		
		return result;
	}
	
	/**
	 * When there are optional modifier is OR sequences, the optional modifier is removed - example '(Cat? | Dog?)'
	 * @param lTlaSubExprs
	 * @return
	 */
	private static ArrayList<TlaSubExpr> removeOptionalModifierIfInOrSequence(ArrayList<TlaSubExpr> lTlaSubExprs)
	{
		// Marks elements ending in "?" that stand right before a "|", or that come after a "|" in
		// the same parenthesis level, then strips their last character; an element that is only
		// "?" is dropped. Example: "(", "Cat?", "|", "Dog?", ")" gives "(", "Cat", "|", "Dog",
		// ")".
		List<Integer> l = new ArrayList<Integer>();
		
		class BracketPair
		{
			public boolean isOr = false;
		}
		
		Deque<BracketPair> bracketStack = new LinkedBlockingDeque<BracketPair>();
		
		for (int i = 0; i < lTlaSubExprs.size(); i++) {
			String exp = lTlaSubExprs.get(i).getValue();
			
			if ("(".equals(exp))
			{
				BracketPair pair = new BracketPair();
				bracketStack.addLast(pair);
			}
			else if (")".equals(exp))
			{
				bracketStack.removeLast();
			}
			else if ("|".equals(exp))
			{
				if (!bracketStack.isEmpty())
				{
					bracketStack.getLast().isOr = true;
				}
				
				// The i > 1 test leaves an element at index 0 before a "|" unchanged.
				if (i > 1)
				{
					if (lTlaSubExprs.get(i - 1).getValue().endsWith("?")) { // last elem is protected by '?' operator -> remove it !
						l.add(i - 1);
					}
				}
			}
			else {
				if (!bracketStack.isEmpty() && bracketStack.getLast().isOr)
				{
					if (exp.endsWith("?")) { // last elem is protected by '?' operator -> remove it !
						l.add(i);
					}
				}
			}
		}
		
		ArrayList<TlaSubExpr> result = new ArrayList<TlaSubExpr>();
		
		for (int index = 0; index < lTlaSubExprs.size(); index++)
		{
			if (!l.contains(index)) {
				result.add(lTlaSubExprs.get(index));
			} else {
				if (lTlaSubExprs.get(index).getValue().length() > 1) {
					String s = lTlaSubExprs.get(index).getValue().substring(0, lTlaSubExprs.get(index).getValue().length() - 1);//remove nullity operator
					TlaSubExpr subexp = new TlaSubExpr();
					subexp.setValue(s);
					result.add(subexp);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * When there are unnecessary parentheses in successive sequence of only space - example '((Cat Dog Mouse))
	 * @param lTlaSubExprs
	 * @return
	 */
	private static ArrayList<TlaSubExpr> removeUnnecessaryParenthesesInBlankSequence(ArrayList<TlaSubExpr> lTlaSubExprs) {
		// A pair becomes a blank sequence once it directly holds an element with a space, and
		// loses that at a "|" until another such element. A closing pair is removed when it and
		// its enclosing pair are both blank sequences at that moment, so only elements of the
		// outer pair before the inner one count.
		class BracketPair
		{
			public BracketPair(int startIndex)
			{
				this.start = startIndex;
			}
			
			public int start = - 1;
			public int end = - 1; 
			public boolean isBlankSequence = false; // true if a sequence is present between ( and ) keeping in mind that a space character is used as separator for elements in sequence
																								// if this parenthesis is contained in a blank sequence parenthesis then we can delete this parenthesis
		}
		
		List<BracketPair> unneccessaryBrackets = new LinkedList<BracketPair>();
		Deque<BracketPair> bracketStack = new LinkedBlockingDeque<BracketPair>();
		
		for (int i = 0; i < lTlaSubExprs.size(); i++) {
			String exp = lTlaSubExprs.get(i).getValue();
			
			if ("(".equals(exp))
			{
				BracketPair pair = new BracketPair(i);
				bracketStack.addLast(pair);
			}
			else if (")".equals(exp))
			{
				BracketPair lastBracketPair = bracketStack.removeLast();
				lastBracketPair.end = i;
				
				if (lastBracketPair.isBlankSequence && ! bracketStack.isEmpty() && bracketStack.getLast().isBlankSequence)
				{
					unneccessaryBrackets.add(lastBracketPair);
				}
			}
			else if ("|".equals(exp))
			{
				if (!bracketStack.isEmpty()) {
					bracketStack.getLast().isBlankSequence = false;
				}
			}
			else
			{
				if (!bracketStack.isEmpty()) 
				{
					if (exp.contains(" "))  // space character separated elements are necessary
					{
						bracketStack.getLast().isBlankSequence = true;
					}
				}		
			}
		}
		
		Set<Integer> sUnneccessary = new HashSet<Integer>();
		for (BracketPair unneccessaryBracket: unneccessaryBrackets)
		{
			sUnneccessary.add(unneccessaryBracket.start);
			sUnneccessary.add(unneccessaryBracket.end);
		}
		
		ArrayList<TlaSubExpr> result = new ArrayList<TlaSubExpr>(); 
		
		for (int index = 0; index < lTlaSubExprs.size(); index++)
		{
			if (!sUnneccessary.contains(index))
			result.add(lTlaSubExprs.get(index));
		}
		
		return result;
	}

	/**
	 * True when the group has more than two sub expressions, its first is "(", its second-to-last
	 * is ")", and its text ends in "}" or "?".
	 */
	private static boolean isEncapsulatedWithQuantifier(TlaGroup tlaGroupOrig) {
		if (tlaGroupOrig.getTlaSubExprs().size() > 2
				&& tlaGroupOrig.getTlaSubExprs().get(0).getValue().equals("(")
				&& tlaGroupOrig.getTlaSubExprs().get(tlaGroupOrig.getTlaSubExprs().size() - 2).getValue().equals(")"))
		{
			if (tlaGroupOrig.getValue().endsWith("}") || tlaGroupOrig.getValue().endsWith("?"))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Make sure we have at least one valid output for the pattern
	 * Otherwise reset outputs with "Null\tNull"
	 */
	public void validateOutputs(Set<String> availableTypes) {
		// If no output is valid, outputs become a single "Null" concept with "Null" type, and
		// initTlaGroups runs again because group numbering depends on which groups outputs use.
		boolean hasValidOutputs = false;
		for (TlaOutput output : outputs) {
			if (output.isValid())
			{
				hasValidOutputs = true;
				break;
			}
		}
		if (!hasValidOutputs)
		{
			resetOuputs();
			addOutput("Null\\tNull");
			initTlaGroups(availableTypes);
		}
	}

	//
	// AQL for a repetitive group used in output
	// - a TLAGroup is concatenation of TLASubExpr
	// - last element of subexpr is the repetition interval {min,max}
	// - the group is written as a first occurrence followed by the remaining repetitions
	// - an empty string is returned if the interval does not match {min,max}
	//
	private String prepareAqlForRepeatableGroupsUsedInOutput(
			TlaGroup group, 
			Map<String, String> mapRefToCounter,
			final List<RefCounterPair> additionalRefCounterForRepetitiveUsedInOutput,
			final String lang) {
		// Writes a repetition as a first occurrence followed by the remaining ones: base1 uses the
		// group's aliases, and base2 uses second "b" aliases recorded in
		// additionalRefCounterForRepetitiveUsedInOutput plus new Tok aliases. For "{0,3}" the
		// result is "(" + base1 + "? " + base2 + "{0,2})", and for "{2,4}" it is "(" + base1 + " "
		// + base2 + "{1,3})"; an interval not of the form {min,max} yields "".
		String result = "";
	
		
		ArrayList<TlaSubExpr> subExprs = group.getTlaSubExprs();
		String base1 = "";
		String base2 = "";
		
		// The caller has already run addRef for the merged view, so its current counter is reused
		// rather than a new occurrence; the second copy is the same view under the "b" alias,
		// recorded with isRef false.
		if (group.isOrExpr()) {
			String refCounter1 =  mapRefToCounter.get(group.getAqlViewName());
			additionalRefCounterForRepetitiveUsedInOutput.add(new RefCounterPair(group.getAqlViewName(), refCounter1, false));
			
			base1 = "<" + group.getAqlViewName() + refCounter1 + ".concept>";
			base2 = "<" + group.getAqlViewName() + refCounter1 + "b" + ".concept>";
		} else
		{
			// The last sub expression holds the interval and is skipped; each reference gets a new
			// occurrence number through addRef, the same numbering the from-clause loop gives it.
			for (int i = 0; i < subExprs.size() - 1; i++)
			{
				if (subExprs.get(i).isRef()) {
					String viewName= ConverterUtil.sanitizeName(subExprs.get(i)
	             			                                        .getValue()
	             			                                        .substring(1));
					addRef(mapRefToCounter, viewName);
					String refCounter1 = mapRefToCounter.get(viewName);
					additionalRefCounterForRepetitiveUsedInOutput.add(new RefCounterPair(viewName, refCounter1, true));
					
					base1 += ("<" + viewName + refCounter1 + ".concept>");
					base2 += ("<" + viewName + refCounter1 + "b" + ".concept>");
	           	} else if (subExprs.get(i).getValue().equalsIgnoreCase("@")) {
	           	   // Each "@" needs two Tok aliases, one per copy.
	           	   nbTokViewRequired++;
	           	   base1+=("<Tok" + Integer.toString(nbTokViewRequired) + ".match>");
	           	   
	           	   nbTokViewRequired++;
	           	   base2+=("<Tok"+Integer.toString(nbTokViewRequired)+".match>");
	           	} else {
           	       base1 += subExprs.get(i).toAql(Language.valueOf(lang));
           	       base2 += subExprs.get(i).toAql(Language.valueOf(lang));
	           	}
			}
		}
		
		String interval = subExprs.get(subExprs.size() - 1).getValue();
		// Accepts the interval alone or right after a closing parenthesis, e.g. "{1,4}" or
		// "){1,4}".
		Pattern pattern = Pattern.compile("(\\)?)\\{([0-9]+),([0-9]+)\\}");
	    Matcher matcher = pattern.matcher(interval);
	    if (matcher.matches())
	    {
	    	int minval = Integer.parseInt(matcher.group(2));
	    	int maxval = Integer.parseInt(matcher.group(3));
	    	result = "(" + base1 + (minval == 0 ? "?" : "") + " " + base2 + "{" + (minval == 0 ? 0 : minval - 1) + "," + (maxval - 1) + "})";
	    }
	    
		return result;
	}
	
}
