package com.ibm.spss.textanalytics.grouping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VariationRule {
	private static final Logger log = LogManager.getLogger(VariationRule.class
			.getName());

	static class OrList {
		List<String> list;
		boolean negated = false;

		OrList(String[] ors) {
			list = Arrays.asList(ors);
		}

		OrList(Collection<String> ors) {
			list = new ArrayList<String>(ors);
		}

		OrList(String item) {
			this();
			list.add(item);
		}

		public OrList() {
			list = new ArrayList<String>();
		}

		Iterator<String> iterator() {
			return list.iterator();
		}

		String get(int i) {
			return list.get(i);
		}

		@Override
		public String toString() {
			return list.toString();
		}

	}

	final static char NEG_CHAR = '!'; // negation
	final static char MACRO_CHAR = '$'; // macro name with new tokens list
	// for keys
	final static char VARIANT_CHAR = '+'; // generates possible variants
	final static char OR_CHAR = '/'; // match any item in disjunction list

	protected List<OrList> lhs = new ArrayList<OrList>();
	protected List<String> rhs = new ArrayList<String>();
	// word capture in LHS or in disjuncts
	protected List<OrList> captures = new ArrayList<OrList>();
	protected String ruleString = null;

	// constant
	static final String ANY_WORD = "?";

	static final String PRODUCTION_SYMBOL = "=>";
	static final String RULE_COMP_SEP = "\\s+"; // component separator one or
												// more spaces

	VariationRule(List<OrList> lhsComps, List<String> rhsComps) {
		lhs.addAll(lhsComps);
		rhs.addAll(rhsComps);
	}

	VariationRule(String lhs, String rhs) {
		compileLHSandRHS(lhs, rhs);
	}

	VariationRule(String rule) {
		ruleString = rule;
		compile(rule);
	}

	protected void compile(String rule) {
		String[] lr = rule.split(PRODUCTION_SYMBOL);
		if (lr.length == 2) {
			compileLHSandRHS(lr[0].trim(), lr[1].trim());
		} else {
			log.error(rule + ": Can't find rule production symbol "
					+ PRODUCTION_SYMBOL);
		}
	}

	private void clear() {
		captures.clear();
	}

	/**
	 * @return the lhs
	 */
	public List<OrList> getLhs() {
		return lhs;
	}

	/**
	 * @param lhs
	 *            the lhs to set
	 */
	public void setLhs(List<OrList> lhs) {
		this.lhs = lhs;
	}

	/**
	 * @return the rhs
	 */
	public List<String> getRhs() {
		return rhs;
	}

	/**
	 * @param rhs
	 *            the rhs to set
	 */
	public void setRhs(List<String> rhs) {
		this.rhs = rhs;
	}

	protected List<String> compileRHS(List<String> components) {
		List<String> comps = new ArrayList<String>();
		for (String comp : components) {
			if (comp.indexOf(OR_CHAR) >= 0) {
				log.error(this + ": Disjuction not allowed in RHS of rule");
			}
			for (int i = 0; i < comp.length(); i++) {
				char c = comp.charAt(i);
				if (Character.isDigit(c)) {
					// LHS capture region
					int nth = Character.getNumericValue(c);
					if (nth == 0)
						log.error(this + ": Numbers start from 1");
					if (nth > lhs.size())
						log.error(this
								+ ": Number "
								+ nth
								+ " is greater than number of components in rule LHS");
				}
			}
			comps.add(comp);
		}
		return comps;
	}

	/**
	 * Finds disjunction components in LHS of a rule and compiles them into
	 * Regular Expressions.
	 * 
	 * @param components
	 */
	protected List<OrList> compileLHS(List<String> components) {

		List<OrList> orLists = new ArrayList<OrList>();

		for (String comp : components) {
			// words are separated by disjuncts, e.g., (the/a)
			OrList orList = new OrList();
			comp = compileList(comp, orList);
			String[] ors = comp.split("" + OR_CHAR);

			for (int i = 0; i < ors.length; i++) {
				String disjunct = ors[i]; // the
				if (disjunct.equals(ANY_WORD)) {
					if (orList.negated)
						log.error(ruleString
								+ ": Unexpected '?' within scope of negation operator "
								+ NEG_CHAR);
				} else
					disjunct = compileRHSRegex(disjunct); // ^the$
				orList.list.add(disjunct);
			}
			orLists.add(orList);
		}
		return orLists;
	}

	/**
	 * Compile a list enclosed in (...), optionally negated with a leading !
	 * 
	 * @param component
	 * @param orList
	 *            marked as negated when the list is preceded by !
	 * @return the list content without enclosing parentheses
	 */
	protected String compileList(String component, OrList orList) {
		int iChar = 0;
		if (component.charAt(iChar) == NEG_CHAR
				&& component.charAt(iChar + 1) == '(') {
			orList.negated = true;
			iChar++;
		}
		if (component.charAt(iChar) == '(') {
			if (component.charAt(component.length() - 1) == ')') {
				return component.substring(iChar + 1, component.length() - 1);
			} else {
				log.error(ruleString + ": Expected ')' after '^(");
				return component;
			}

		} else if (orList.negated)
			log.error(ruleString + ": Expected '(' after " + NEG_CHAR
					+ " Negation applies only to lists");
		return component.substring(iChar, component.length());
	}

	/**
	 * Compile rule expression into regex, e.g., a*b ==> ^a.*b$
	 * 
	 * @param comp
	 * @return
	 */
	protected String compileRHSRegex(String comp) {
		StringBuilder sb = new StringBuilder();
		sb.append('^');
		for (char c : comp.toCharArray()) {
			if (c == '*') {
				sb.append(".*");
			} else if (c == '?') {
				log.error(ruleString + ": Unexpected '?' in LHS of rule");
			} else
				sb.append(c);
		}
		sb.append('$');
		String pattern = sb.toString();
		try {
			Pattern.compile(pattern); // check if its syntax is correct
		} catch (PatternSyntaxException e) {
			log.error(ruleString + ": Can't handle \"" + pattern
					+ "\" in LHS of rule");
		}
		return pattern;
	}

	protected boolean isMoreGeneralThan(VariationRule rule) {
		if (lhs.size() != rule.lhs.size())
			return false;
		for (int i = 0; i < lhs.size(); i++) {
			OrList myOrlist = lhs.get(i);
			OrList yourOrlist = rule.lhs.get(i);
			if (!isMoreGeneralThan(myOrlist, yourOrlist))
				return false;
		}
		return true;
	}

	private boolean isMoreGeneralThan(OrList myOrList, OrList yourOrList) {
		return myOrList.get(0).equals("?") && !yourOrList.get(0).equals("?");
	}

	protected void compileLHSandRHS(String lhs, String rhs) {
		List<String> lhsComps = Arrays.asList(lhs.split(RULE_COMP_SEP));
		List<String> rhsComps = Arrays.asList(rhs.split(RULE_COMP_SEP));
		this.lhs.addAll(compileLHS(lhsComps));
		this.rhs.addAll(compileRHS(rhsComps));
	}

	/**
	 * Two rules conflict if they have the same lhs, e.g., "?" in 2 different
	 * positions
	 * 
	 * @param rule
	 * @return
	 */
	boolean matchConflict(VariationRule rule) {
		if (rule.getLhs().equals(getLhs()))
			return true;
		return false;
	}

	public String toString() {
		return "VariationRule [ " + lhs + " => " + rhs + " ]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((lhs == null) ? 0 : lhs.hashCode());
		result = prime * result + ((rhs == null) ? 0 : rhs.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		VariationRule other = (VariationRule) obj;
		if (lhs == null) {
			if (other.getLhs() != null)
				return false;
		} else if (!lhs.equals(other.lhs))
			return false;
		if (rhs == null) {
			if (other.rhs != null)
				return false;
		} else if (!rhs.equals(other.rhs))
			return false;
		return true;
	}

	/**
	 * Nb of components in rule
	 * 
	 * @return
	 */
	int size() {
		return lhs.size();
	}

	public List<String> match(List<String> components, Dictionary d,
			boolean allVariants) {

		// rule and term must have the same number of components
		if (lhs.size() != components.size())
			return null;

		clear();

		for (int i = 0; i < size(); i++) {
			if (!matchLHSComponents(lhs.get(i), components.get(i)))
				return null;
		}

		// each item can itself be an OR term in which variants generate
		// combination explosions
		List<OrList> variantCompsOR = new ArrayList<OrList>(rhs.size());
		for (String item : rhs) {
			List<OrList> itemResults = new ArrayList<OrList>();

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < item.length(); i++) {
				char c = item.charAt(i);
				// digit in RHS indicates a captured component from LHS
				if (Character.isDigit(c)) {
					int nth = Character.getNumericValue(c); // starts at 1
					if (nth > 0 && nth <= components.size()) {
						if (sb.length() > 0) {
							itemResults.add(new OrList(sb.toString()));
							sb = new StringBuilder();
						}
						OrList capturedCompOR = captures.get(nth - 1);
						// take 1st form in OR list for simplicity
						String capturedComp = capturedCompOR.get(0);
						if (i + 1 < item.length()) {
							char nextChar = item.charAt(i + 1);
							if (nextChar == VARIANT_CHAR) {
								Set<String> variants = null;
								if (allVariants)
									variants = d
											.generateVariantComponents(capturedComp);
								else {
									String variant = d
											.generateVariantComponent(capturedComp);
									variants = new HashSet<String>();
									variants.add(variant);
								}
								capturedCompOR = new OrList(variants);
								i++; // jump beyond the '+' character
							}
						}
						itemResults.add(capturedCompOR);
					}
				} else {
					sb.append(c); // not a digit
				}
			}
			if (sb.length() > 0) {
				itemResults.add(new OrList(sb.toString()));
			}

			List<String> resultItems = generateTerms(itemResults, "");
			variantCompsOR.add(new OrList(resultItems));
		}
		// combine the RHS components, separated by ' '
		List<String> result = generateTerms(variantCompsOR, " ");
		return result;
	}

	/**
	 * Create cartesian product of all terms in list of OR components, joined
	 * by the separator. Duplicates are kept.
	 * 
	 * @param initialList
	 * @param separator
	 * @return
	 */
	private List<String> generateTerms(List<OrList> initialList,
			String separator) {
		// list of items to combine
		List<String> terms = new ArrayList<String>();
		terms.add(""); // seed start with any empty string
		for (int i = 0; i < initialList.size(); i++) {
			OrList items = initialList.get(i); // list of every capture word
			// at i

			// combine each item with every term built so far
			List<String> newTerms = new ArrayList<String>();
			Iterator<String> itItems = items.iterator();
			while (itItems.hasNext()) {
				String item = itItems.next();
				for (String term : terms) {
					String newTerm = (term.isEmpty() ? item : term + separator
							+ item);
					newTerms.add(newTerm);
				}
			}
			terms = newTerms;
		}
		return terms;
	}

	/**
	 * Look-up to see if the component satisfies the LHS constraints of the
	 * rule. Saves capture groups where necessary.
	 * 
	 * ! negates a list, ? is any word, captured
	 * 
	 * @param ruleComponents
	 * @param termComponent
	 * @return True if the list contains the component, or if List is negated
	 *         and component is not inside list (negated), or if its a wild
	 *         card.
	 */
	protected boolean matchLHSComponents(OrList ruleComponents,
			String termComponent) {
		Iterator<String> it = ruleComponents.iterator();
		boolean negated = ruleComponents.negated;
		int nbMatches = 0;
		while (it.hasNext()) {
			if (matchLHSComponent(it.next(), termComponent, negated))
				nbMatches++;
		}
		if (nbMatches == 0) {
			if (negated) {
				addLHSCapture(termComponent);
				return true;
			}
			return false;
		}
		return !negated;
	}

	/**
	 * Matching regex of rule and capturing the wildcards that match in the
	 * LHS, with a sequence of characters, e.g., 'play*ed*'.
	 * 
	 * @param ruleComponent
	 * @param termComponent
	 * @param negated
	 * @return
	 */
	protected boolean matchLHSComponent(String ruleComponent,
			String termComponent, boolean negated) {
		if (ruleComponent.equals(ANY_WORD)) {
			addLHSCapture(termComponent);
			return true;
		}
		// rule = me*, term = makemyday
		return matchWordRegex(ruleComponent, termComponent, negated);
	}

	private void addLHSCapture(String component) {
		captures.add(new OrList(component));
	}

	/**
	 * Parse regex and saves possible capture groups only if not negated
	 * 
	 * @param regex
	 * @param comp
	 * @param negated
	 * @return true if the regex matches the component
	 */
	private boolean matchWordRegex(String regex, String comp, boolean negated) {
		Pattern re = null;
		try {
			re = Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			log.error("Error compiling word regex " + comp + " in rule: "
					+ ruleString + ": " + e);
			return false;
		}
		Matcher m = re.matcher(comp);
		if (m.matches()) {
			if (!negated)
				captureMatch(m);
			return true;
		} else
			return false;
	}

	/**
	 * Capture match groups in one of the captures fields to be accessed from
	 * the RHS
	 * 
	 * @param m
	 */
	private void captureMatch(Matcher m) {
		String capture = null;
		if (m.groupCount() == 1) {
			capture = m.group(1);
		} else
			capture = m.group(0);

		addLHSCapture(capture);
	}

	public static void main(String[] args) {
		VariationRule r = new VariationRule("");
		System.out.println(r.matchLHSComponent("^d'$", "d'", false));
	}
}
