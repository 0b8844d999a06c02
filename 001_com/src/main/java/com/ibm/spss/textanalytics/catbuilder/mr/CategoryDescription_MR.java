package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.ibm.spss.textanalytics.utils.XMLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A category description is a list of descriptors, for instance abusers OR purchase OR <METHOD>
 * <p/>
 * List of DescriptorExpr.
 */
public class CategoryDescription_MR {

    private DescriptorParser descriptorParser = null;
    List<DescriptorExpr> descriptors = new ArrayList<DescriptorExpr>();

    public CategoryDescription_MR() {
        super();
    }

    /**
     * Copy constructor.
     * @param description the category description that will be shallow copied
     */
    public CategoryDescription_MR(CategoryDescription_MR description) {
        // Shallow copy: the same DescriptorExpr objects are shared, so altering a descriptor in
        // place affects both descriptions. The parser is not copied and is recreated lazily.
        for (DescriptorExpr desc : description.descriptors) {
            descriptors.add(desc);
        }
    }

    /**
     * Auxiliary method for test cases.
     * @param termForm the term form
     * @return a term descriptor
     */
    public static DescriptorExpr createTerm(String termForm){
        return createLeaf(DescriptorExpr.ExprType.TERM, termForm);
    }

    /**
     * Auxiliary method for test cases.
     * @param typeName the name of a type
     * @return a descriptor built on a type
     */
    public static DescriptorExpr createType(String typeName){
        return createLeaf(DescriptorExpr.ExprType.TYPE , typeName);
    }

    /**
     * Create a descriptor expression that is a leaf. 
     * Note: It is the responsibility of the caller to cause the construction of a leaf, and to ensure that the type, leafType,
     * is actually a leaf type. If it is not, then a leaf will be created anyway, but without the expected value value.
     * @param leafType a leaf type: TEXT, TERM or TYPE
     *                   
     * @param leafForm the leaf form
     * @return a leaf descriptor expression, or null if it cannot be parsed
     */
    public static DescriptorExpr createLeaf(DescriptorExpr.ExprType leafType, String leafForm) {
        // On a parse failure the stack trace is printed and null is returned, so callers must
        // check for null.
        try {
            return new DescriptorExpr(leafType, leafForm);
        } catch (DescriptorParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return number of descriptors
     */
    public int getNbDescriptors() {
        // Counts top-level entries only, including any null entries.
        return descriptors.size();
    }

    /**
     * @return descriptors as strings
     */
    public List<String> getDescriptorsAsStrings() {
        // Null entries are skipped, so this list can be shorter than getNbDescriptors.
        List<String> exps = new ArrayList<String>();

        for (DescriptorExpr descriptor : descriptors) {
            if (descriptor != null)
                exps.add(descriptor.toString());
        }
        return exps;
    }

    /**
     * Select terms out of a list of descriptors
     * 
     * @return a list of descriptors expressions
     */
    public List<DescriptorExpr> getTerms() {
        List<DescriptorExpr> exps = new ArrayList<DescriptorExpr>();

        for (DescriptorExpr descriptor : descriptors) {
            if (descriptor.isTerm())
                exps.add(descriptor);
        }
        return exps;
    }

    /**
     * Parse the descriptor original form and add it to the description
     * @param form the original form of the descriptor to be added
     * @param duplicatesAllowed true if duplicates are allowed
     * @return true if the descriptor has been successfully added
     * @throws com.ibm.spss.textanalytics.category.DescriptorParseException
     */
    public boolean addForm(String form, boolean duplicatesAllowed) throws DescriptorParseException {
        DescriptorExpr desc;
        // A null parse result is reported as a failed add rather than as an exception.
        if ((desc = parse(form)) == null)
            return false;
        if (!duplicatesAllowed && hasDuplicate(desc))
            return false;
        return descriptors.add(desc);
    }

    /**
     * Parse the original form of the descriptor.
     * @param form the form to be parsed
     * @return the descriptor parsed
     * @throws DescriptorParseException
     */
    public DescriptorExpr parse(String form) throws DescriptorParseException {
        DescriptorExpr desc = null;

        // The parser is created once, on first use, and reused for every later parse of this
        // description.
        if (descriptorParser == null) {
            descriptorParser = new DescriptorParser();
            descriptorParser.setPreserveBackslash(true);
        }
        // The form is trimmed, passed through backslashParentheses, and the result trimmed again
        // before parsing. A null form throws NullPointerException here.
        form = DescriptorExpr.backslashParentheses(form.trim());
        desc = descriptorParser.parse(form.trim());
        return desc;
    }

    public boolean hasDescriptor(String descriptorForm) {

        for (DescriptorExpr descriptor : descriptors) {
            if (descriptor.toString().equals(descriptorForm))
                return true;
        }
        return false;
    }

    public boolean addDescriptorExpr(DescriptorExpr expression) {

        return addDescriptorExpr(expression, false);
    }

    /**
     * Transform a string into a descriptor expression before adding it into the description of the category 
     * @param expressionString the string of the descriptor expression to be added
     * @return true if the descriptor has been successfully added
     * @throws com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException
     */
    public boolean addDescriptorExpr(String expressionString) throws CategoryBuilderException {
        // Unlike parse(), this builds a new parser on each call. It does not call
        // setPreserveBackslash(true) and does not pass the string through backslashParentheses, so
        // the same text can be parsed differently by addForm.
        DescriptorParser parser = new DescriptorParser();
        DescriptorExpr expression = null;

        try {
            expression = parser.parse(expressionString);
        } catch (DescriptorParseException e) {
            throw new CategoryBuilderException(e);
        }
        // Duplicates are rejected.
        return addDescriptorExpr(expression, false);
    }

    public boolean addDescriptorExpr(DescriptorExpr expression, boolean duplicatesAllowed) {

        if (!duplicatesAllowed && hasDuplicate(expression))
            return false;
        // The assertion is checked only when assertions are enabled.
        assert expression != null;
        //TODO adjust description size
        return descriptors.add(expression);
    }

    /**
     * Test whether the category description already has descriptor descExpr, either as a top level descriptor
     * or as a branch of a top level OR descriptor
     * @param descExpr a descriptor expression
     * @return true if a descriptor in the category description is equal to descriptor descExpr
     */
    public boolean hasDuplicate(DescriptorExpr descExpr) {
        // Only top-level descriptors and the direct branches of top-level OR nodes are compared.
        // Deeper nesting is not searched, and null entries are skipped.
        for (DescriptorExpr descriptor : descriptors) {
            if (descriptor != null) {
                if (descriptor.equals(descExpr))
                    return true;
                else if (descriptor.isOR()) {
                    for (DescriptorExpr exp : descriptor.getExpressions()) {
                        if (exp.equals(descExpr))
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The antilinks are tested against the strings of the descriptors already present, not against
     * the new expression. Any existing descriptor whose string is in antilinks blocks the
     * addition.
     */
    public boolean addDescriptorExpr(DescriptorExpr expression, Set<String> antilinks) {
        if (antilinks != null && !antilinks.isEmpty())
            for (String expressionString : getDescriptorsAsStrings())
                if (antilinks.contains(expressionString))
                    return false;
        // Duplicates are rejected as well.
        return addDescriptorExpr(expression);
    }

    public void clear() {
        descriptors.clear();
    }

    /**
     * Utility method for merging this description with another description
     * @param thatDescription the other description with which this description will be merged
     * @param params the category parameters as specified by the user
     * @throws com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException
     * @remark The merge stops at the first descriptor of thatDescription that is already contained in this description
     */
    void merge(CategoryDescription_MR thatDescription, CategoryBuilderAPI.CategoryParams params) throws CategoryBuilderException {
        Set<String> antilinkedTerms = new HashSet<String>();
        for (DescriptorExpr thatDescriptor : thatDescription.getDescriptorExprs()) {
            // The merge returns at the first descriptor already found anywhere in this
            // description, recursively. Descriptors after it are not added even if new. Every add
            // also goes through the duplicate check.
            if (contains(thatDescriptor)) 
                return;
            if (!thatDescriptor.isLeaf())
                addDescriptorExpr(thatDescriptor);
            else {
                if (!antilinkedTerms.contains(thatDescriptor.toString())){
                    addDescriptorExpr(thatDescriptor);
                }
            }
        }
    }	

    public List<DescriptorExpr> getDescriptorExprs() {
        // Returns the live list, not a copy. Several methods replace the list, so a reference held
        // across those calls no longer reflects the description.
        return descriptors;
    }

    /**
     * @return the list of leaves (TERM, TYPE or TEXT) in this category description
     */
    public List<DescriptorExpr> getLeaves() {
        List<DescriptorExpr> exps = new ArrayList<DescriptorExpr>();

        for (DescriptorExpr descriptor : descriptors) {
            // Null entries are skipped here as well.
            if (descriptor != null)
                exps.addAll(descriptor.getLeaves());
        }
        return exps;
    }

    /**
     * @return the number of terms in the descriptors and their children
     */
    public int getNbTerms() {
        int nbTerms = 0;

        for (DescriptorExpr descriptor : descriptors)
            nbTerms += descriptor.getNbTerms();
        return nbTerms;
    }

    public List<DescriptorExpr> getSeqBranchesR() {
        List<DescriptorExpr> seqs = new ArrayList<DescriptorExpr>();

        for (DescriptorExpr descriptor : descriptors)
            seqs.addAll(descriptor.getSeqBranchesR());
        return seqs;
    }

    /**
     * @return the list of the TL nodes found recursively in the descriptors
     */
    public List<DescriptorExpr> getTLsR() {
        List<DescriptorExpr> seqs = new ArrayList<DescriptorExpr>();

        for (DescriptorExpr descriptor : descriptors)
            seqs.addAll(descriptor.getTLsR());
        return seqs;
    }

    /**
     * @return the list of the top level TL nodes in this category description
     */
    public List<DescriptorExpr> getTLs() {
        List<DescriptorExpr> tls = new ArrayList<DescriptorExpr>();

        for (DescriptorExpr descriptor : descriptors) {
            if (descriptor.isTL())
                tls.add(descriptor);
        }
        return tls;
    }

    /**
     * Replace each TL node, whose term value is equivalent to the term value of other TL nodes, by an OR node with these TL nodes as children
     * @param context where to find the equivalent terms
     * @return true if there was at least one TL node that has been replaced.
     * @throws StorageException
     */
    public boolean equivalentTLsToOr(CategoryBuildContext context) throws StorageException {
        boolean haveFoundEquivalents = false;
        Map<String, DescriptorExpr> tlString2tl = new HashMap<String, DescriptorExpr>();
        List<DescriptorExpr> tls = new ArrayList<DescriptorExpr>();

        for (DescriptorExpr descriptor : descriptors)
            if (descriptor.isTL()) {
                tlString2tl.put(descriptor.toString(), descriptor);
                tls.add(descriptor);
            }
        Set<DescriptorExpr> inEquivalenceSet = new HashSet<DescriptorExpr>();
        // The keys are DescriptorExpr objects, so lookups rely on their equals and hashCode.
        Map<DescriptorExpr, List<DescriptorExpr>> tl2equivalents = new HashMap<DescriptorExpr, List<DescriptorExpr>>();
        for (DescriptorExpr tl : tls) {
            String tlString = tl.toString();
            Set<String> equTLs = context.getEquTerms(tlString);
            if (!equTLs.isEmpty()) {
                List<DescriptorExpr> equivalents = new ArrayList<DescriptorExpr>();
                int nbFound = 0;
                for (String equTL : equTLs) {
                    String wrappedEquTL = DescriptorExpr.wrapWithSquareBrackets(equTL);
                    // Matching is by string: the equivalent term is wrapped in square brackets and
                    // looked up among the TL strings. An equivalent counts only if its bracketed
                    // form equals a top-level TL's toString exactly.
                    DescriptorExpr equTLExpr = tlString2tl.get(wrappedEquTL);
                    if (equTLExpr != null) {
                        equivalents.add(equTLExpr);
                        // A TL listed as the equivalent of another TL is marked here. It is later
                        // dropped from the top level unless it has equivalents of its own.
                        // Example: with TLs A and B where only A lists B, the result is OR(A, B)
                        // and B alone disappears. If each lists the other, both OR(A, B) and OR(B,
                        // A) are kept.
                        inEquivalenceSet.add(equTLExpr);
                    }
                }
                if (equivalents.size() > 0)
                    tl2equivalents.put(tl, equivalents);
            }
        }
        List<DescriptorExpr> updatedDescriptors = new ArrayList<DescriptorExpr>();
        for (DescriptorExpr descriptor : descriptors)
            if (descriptor.isTL()) {
                List<DescriptorExpr> equivalents = tl2equivalents.get(descriptor);
                if (equivalents == null || equivalents.isEmpty()) {
                    if (inEquivalenceSet.contains(descriptor))
                        continue;
                    updatedDescriptors.add(descriptor);
                }
                else {
                    DescriptorExpr orExpr = DescriptorExpr.createExpr(DescriptorExpr.ExprType.OR);
                    orExpr.addBranch(descriptor);
                    for (DescriptorExpr equivalent : equivalents)
                        orExpr.addBranch(equivalent);
                    updatedDescriptors.add(orExpr);
                    haveFoundEquivalents = true;
                }
            }
            else
                updatedDescriptors.add(descriptor);
        // The descriptor list is replaced by a new one rather than edited in place.
        this.descriptors = updatedDescriptors;
        return haveFoundEquivalents;
    }

    /**
     * @return duplicates of TL expressions
     */
    Set<DescriptorExpr> getDuplicateTLsR() {
        Set<DescriptorExpr> duplicates = new HashSet<DescriptorExpr>();
        Set<DescriptorExpr> uniques = new HashSet<DescriptorExpr>();
        // The first sighting of each TL goes into duplicates; a TL whose add fails was already
        // seen, so the returned set holds only TLs found at least twice. Example: TLs [a, b, a, a]
        // give {a}.
        for (DescriptorExpr tl : getTLsR())
            if (!duplicates.add(tl))
                uniques.add(tl);
        return uniques;
    }

    /**
     * Remove duplicate TL expressions
     * To be tested and optimized
     */
    public void removeDuplicateTLsR() {
        // TODO To be tested
        // for each top level descriptor
        Set<DescriptorExpr> alreadySeen = new HashSet<DescriptorExpr>();
        List<DescriptorExpr> replacementDescription = new ArrayList<DescriptorExpr>();
        for (DescriptorExpr descriptor : descriptors) {
            // if it is a TL, update the seen list
            // if the TL has already been seen, then do nothing, else add it
            // if it is not a TL, then remove duplicate TL descendants
            if (descriptor.isTL()) {
                if (alreadySeen.add(descriptor))
                    replacementDescription.add(descriptor);
            }
            else {
                descriptor.removeDuplicateExpressionsR(DescriptorExpr.ExprType.TL, alreadySeen);
                // A non-TL descriptor left empty by the removal is dropped rather than kept as an
                // empty node.
                if (!descriptor.isEmpty())
                    replacementDescription.add(descriptor);
            }
        }
        this.descriptors = replacementDescription;
    }

    /**
     * Remove a descriptor expression from the option description wherever it appears
     * @param expr the descriptor expression to be removed
     */
    public void removeDescriptorExprR(DescriptorExpr expr) {
        // Each descriptor is edited in place; the top-level list keeps its size even when a
        // descriptor is emptied.
        for (DescriptorExpr descriptor : descriptors)
            descriptor.removeExpressionR(expr);
    }

    /**
     * @param includeWildCards : if true, include wildcards
     * @return terms with wildcards or not
     */
    public List<DescriptorExpr> getTermsR(boolean includeWildCards) {
        List<DescriptorExpr> seqs = new ArrayList<DescriptorExpr>();
        for (DescriptorExpr descriptor : descriptors)
            seqs.addAll(descriptor.getTermsR(includeWildCards));
        return seqs;
    }

    /**
     * Get terms that can be generalized to their type
     * @param context where to find the type of the terms
     * @return a map of descriptor expresions that refer to terms onto
     * their type names, keeping only types shared by at least two terms
     * @throws CategoryBuilderException If the type of a term cannot be read
     */
    public Map<DescriptorExpr, String> getTermsGeneralizableToTypeR(CategoryBuildContext context) throws  CategoryBuilderException {
        Map<DescriptorExpr, String> generalizableTerms = new HashMap<DescriptorExpr, String>();
        Map<String, Integer> typeCount = new HashMap<String, Integer>();
        // Wildcard terms are excluded from generalization.
        for (DescriptorExpr term : getTermsR(false)) {
            String typeName;
            try {
                typeName = context.getLeadTermType(term.getValue());
            } catch (StorageException e) {
                throw new CategoryBuilderException(e);
            }
            if (typeName == null || !context.getParams().isGeneralizableTypeName(typeName))
                continue;
            generalizableTerms.put(term, typeName);

            // count
            Integer cnt = typeCount.get(typeName);
            if (cnt == null)
                cnt = 0;
            // Counts one per occurrence, while generalizableTerms keeps one entry per distinct
            // term. A term appearing twice therefore reaches a count of 2 alone and is kept.
            // Example: x and y of type T plus z of type U give T=2 and U=1, so only x and y are
            // returned.
            typeCount.put(typeName, ++cnt);
        }

        // extract result and keep only types for which we have at least two terms in the input
        if (generalizableTerms.isEmpty())
            return Collections.emptyMap();
        Map<DescriptorExpr, String> generalizableTermsWithTypes = new HashMap<DescriptorExpr, String>();
        for (DescriptorExpr term : generalizableTerms.keySet()) {
            String type = generalizableTerms.get(term);
            // Never null, because every type stored in generalizableTerms was counted in the loop
            // above.
            if (typeCount.get(type) > 1)
                generalizableTermsWithTypes.put(term, type);
        }
        return generalizableTermsWithTypes;
    }

    /**
     * Get terms that can be generalized to their type
     * @param context where to find the type of the terms
     * @param term2typeName a map provided by the caller in order to return the terms that are generalizable, mapped onto their type names
     * @throws CategoryBuilderException If the type of a term cannot be read
     */
    public void getTermsGeneralizableToType(CategoryBuildContext context, Map<DescriptorExpr, String> term2typeName) throws CategoryBuilderException {
        Map<DescriptorExpr, String> generalizableTerms = new HashMap<DescriptorExpr, String>();
        for (DescriptorExpr term : getTermsR(false)) {
            String typeName;
            try {
                typeName = context.getLeadTermType(term.getValue());
            } catch (StorageException e) {
                throw new CategoryBuilderException(e);
            }
            if (typeName == null || !context.getParams().isGeneralizableTypeName(typeName))
                continue;
            // Entries are added to the caller's map without count filtering, and an existing entry
            // for an equal term is overwritten.
            term2typeName.put(term, typeName);
        }
    }

    /**
     * Extract the sets of strings that correspond to terms and types, respectively.
     * @param termLeaves [in/out] the set of strings that correspond to terms in the option description
     * @param typeLeaves [in/out] the set of strings that correspond to types in the option description
     */
    public void getLeavesByKindR(Set<String> termLeaves, Set<String> typeLeaves) {
        for (DescriptorExpr descriptor : descriptors)
            descriptor.getLeavesByKindR(termLeaves, typeLeaves);
    }

    /**
     * @return whether the description is empty
     */
    public boolean isEmpty() {
        // A null list is also reported as empty.
        return descriptors == null || descriptors.isEmpty();
    }

    /**
     * Test whether the descriptor expression expr can be found inside any recursive expression of this category description
     * @param expr the descriptor expression that we look for
     * @return true if a descriptor matching expr can be found
     */
    public boolean contains(DescriptorExpr expr) {
        // The search is recursive through each descriptor.
        for (DescriptorExpr descriptor : descriptors)
            if (descriptor.contains(expr))
                return true;
        return false;
    }

    /**
     * @return true if there is at least one SEQ node
     */
    public boolean hasSeqR() {
        for (DescriptorExpr descriptor : descriptors)
            if (descriptor.isSeqR())
                return true;
        return false;
    }

    /**
     * @return true if there is at least one complex SEQ node
     */
    public boolean hasComplexSeqR() {
        for (DescriptorExpr descriptor : descriptors)
            if (descriptor.isComplexSeqR())
                return true;
        return false;
    }

    /**
     * Test whether all descriptor expressions are free of AND and NOT operators
     * @return true if we do not have an AND or NOT node
     */
    public boolean isAndNotFreeR() {
        // Returns true for an empty description.
        for (DescriptorExpr descriptor : descriptors)
            if (!descriptor.isAndNotFreeR())
                return false;
        return true;
    }

    /**
     * Scan the entire description and replace each term descriptor target by its corresponding type in the reference
     *
     * @param term the leaf descriptor that must be replaced by a reference to its type
     * @param type the replacement leaf descriptor that is meant to be a reference to the type of the term to be replaced
     * @param bTLContext is this call done in a TL context - if so, we try to apply the rule (symmetry) contains(TYPE, TERM) {TYPE}->TERM
     *                   When we are in a TL context, we apply this rule:
     *                   (SW|NN) TERM --> (SW|NN) {TYPE} | TERM
     *                   rather than:
     *                   (SW|NN) TERM --> (SW|NN) {TYPE}
     * @return the number of descriptor expressions that have been affected by the replacement
     * @remark The descriptor expression to be replaced is the exact one passed as the first parameter
     */
    public int replaceLeafByLeafForGeneralizeR(DescriptorExpr term, DescriptorExpr type, boolean bTLContext) {
        int i = 0;
        // Counts top-level descriptors that changed, not individual leaves replaced.
        for (DescriptorExpr descriptor : descriptors)
            if (descriptor.replaceLeafByLeafForGeneralizeR(term, type, bTLContext))
                i++;
        return i;
    }

    /**
     * Replace each specified leaf by the leaf to which it is associated in the map
     * @param leaf2leaf a map of leaves onto leaves
     * @return the number of replacements that have been performed
     */
    public int replaceLeafByLeafR(Map<DescriptorExpr, DescriptorExpr> leaf2leaf) {
        int nbReplacements = 0;
        List<DescriptorExpr> replacementDescription = new ArrayList<DescriptorExpr>();
        // Top-level leaves are swapped by map lookup, which relies on DescriptorExpr equals and
        // hashCode. Non-leaf descriptors are altered in place and keep their position.
        for (DescriptorExpr descriptor : descriptors) {
            DescriptorExpr replacementDescriptor = null;
            if (descriptor.isLeaf()) {
                replacementDescriptor = leaf2leaf.get(descriptor);
                if (replacementDescriptor == null)
                    replacementDescriptor = descriptor;
                else
                    nbReplacements++;
            }
            else {
                int nbLocalReplacements = descriptor.replaceLeafByLeafR(leaf2leaf);
                replacementDescriptor = descriptor; // although this descriptor may have been affected, it is still the same object, though altered
                nbReplacements += nbLocalReplacements;
            }
            replacementDescription.add(replacementDescriptor);
        }
        this.descriptors = replacementDescription;
        return nbReplacements;
    }

    /**
     * Elementary simplifications like NOT(NOT(x)) = x, OR(a) = a, AND(a), SEQ(a) = a
     * @return false if do not find anything to do
     */
    public boolean simplify() {
        boolean b = false;
        for (DescriptorExpr descriptor : descriptors)
            if (descriptor.simplify())
                b = true;
        return b;
    }

    /**
     * Turn sequences into AND nodes.
     */
    public void promoteSeqToAndR() {
        for (DescriptorExpr descriptor : descriptors)
            descriptor.promoteSeqToAndR();
    }

    /**
     * Eliminating non-necessary nested OR nodes of the form OR(a | OR(b) | c) = OR(a | b | c)
     *
     * @return false if do not find anything to do
     */
    public boolean reduceOrSomethingOr() {
        boolean b = false;
        for (DescriptorExpr descriptor : descriptors)
            if (descriptor.reduceOrSomethingOr())
                b = true;
        return b;
    }

    /**
     * Reduces nested OR nodes in all the top level descriptors
     */
    public void reduceOrOr() {
        for (DescriptorExpr descriptor : descriptors)
            descriptor.reduceOrOr();
    }

    /**
     * Eliminate and simplify nodes where one one element contains another
     * @return false if do not find anything to do
     */
    public boolean reduceRedundancyR() {
        boolean b = false;
        for (DescriptorExpr descriptor : descriptors)
            if (descriptor.reduceRedundancyR())
                b = true;
        return b;
    }

    /**
     * Factorize AND and NOT nodes that have ancestors with TL nodes
     * Meant to be called with the output of reduceRedundancyR
     * @return false if do not find anything to do
     */
    public boolean factorizeTL_R() {
        boolean b = false;
        for (DescriptorExpr descriptor : descriptors)
            if (descriptor.factorizeTL_R())
                b = true;
        return b;
    }

    /**
     * Calls factorizeR on each of the top level descriptors
     */
    public void factorizeR() {
        for (DescriptorExpr descriptor : descriptors)
            descriptor.factorizeR();
    }

    /**
     * Replace explicitly all the TL nodes having TL nodes as ascendants or descendants
     */
    public void noTLsubTLsR() {
        for (DescriptorExpr descriptor : descriptors)
            descriptor.noTLsubTLsR();
    }

    /**
     * Remove parenthesis that are unnecessary, like (a|b) inside (a|b):c
     * (a|b):c --> a:c | b:c
     * @return false if do not find anything to do
     */
    public boolean removeUnnecessaryParenthesisR() {
        boolean b = false;
        for (DescriptorExpr descriptor : descriptors)
            if (descriptor.removeUnnecessaryParenthesisR())
                b = true;
        return b;
    }

    /**
     * Remove a descriptor at the top level
     * @param exp the descriptor expression to be removed
     * @return true if the object has been successfully removed
     */
    public boolean removeDescriptor(DescriptorExpr exp) {
        // Removes only the first top-level entry equal to exp; nested occurrences are untouched.
        return descriptors.remove(exp);
    }

    /**
     * Main function of module FindSpecific
     * @param context where to find the specific terms or synonyms according to the kind of operator
     * @param linkTypes which operators that defines the relationship between the descriptors in the description, and the specific terms, synonyms or types that can be added to each of them
     * @return true if the description has been modified
     */
    public boolean extendByAddingTerms(CategoryBuildContext context, Set<LinkType> linkTypes) {
        boolean b = false;
        for (DescriptorExpr descriptor : descriptors)
            if (extendByAddingTerms(descriptor, context, linkTypes))
                b = true;
        return b;
    }

    /**
     * The core of the FindSpecific module
     * TODO:: handle sequences: they should not be treated as bags
     * @param desc the descriptor to be expended by adding terms
     * @param context where to find the lists of terms to be added (e.g. specific terms or synonyms), depending on the type of operator used in the descriptor
     * @param linkTypes which operators to use in order to describe the relationships between the descriptor and the new terms or types that will be added
     * @return true if the description has been modified
     */
    public boolean extendByAddingTerms(DescriptorExpr desc, CategoryBuildContext context, Set<LinkType> linkTypes) {
        CategoryBuilderAPI.CategoryParams params = context.getParams();
        final int MAX_TERMS_WHEN_GENERALIZING = 10000; // a huge number meant to collect all the specific terms
        // When generalizing with a star, the limit is effectively lifted so that all specific
        // terms are collected.
        int maxAddableTerms = (params.isGeneralizeWStar() ? MAX_TERMS_WHEN_GENERALIZING : params.getMaxExtension());
        boolean bSuccess = false;
        // Branches are extended recursively before the terms of desc itself, and a success in any
        // branch makes the result true.
        for (DescriptorExpr branch : desc.getBranches()) {
            if (extendByAddingTerms(branch, context, linkTypes))
                bSuccess = true;
        }
        boolean includeWildCards = true;
        // A trick in order to avoid concurrent modification error
        Set<DescriptorExpr> terms = new HashSet<DescriptorExpr>(desc.getTerms(includeWildCards));
        try {
            // Shared by all terms of this descriptor, so a specific term already offered for one
            // term is never added for another.
            Set<String> allSpecificsR = new HashSet<String>();
            for (DescriptorExpr term : terms) {
                if (term.isWildCard())
                    continue;
                String termForm = term.getValue();
                String typeName = context.getTermType(termForm);
                // Terms whose type is generalizable are left alone here; they are meant to be
                // handled by type generalization instead.
                if (typeName != null && params.isGeneralizableTypeName(typeName))
                    continue;
                Set<String> termsToAdd = new HashSet<String>(); // gathers the terms found through several link types
                int maxDepth = MAX_TERMS_WHEN_GENERALIZING;
                if (linkTypes.contains(LinkType.HAS_SPE)) {
                    Set<String> specificTermsR = context.getSpeTermsR(params, termForm, MAX_TERMS_WHEN_GENERALIZING);
                    termsToAdd.addAll(specificTermsR);
                }
                if (linkTypes.contains(LinkType.HAS_EQU)) {
                    Set<String> equivalentTerms = context.getEquTerms(params, termForm);
                    equivalentTerms.addAll(context.getEquOfTerms(termForm));
                    termsToAdd.addAll(equivalentTerms);
                }
                if (linkTypes.contains(LinkType.HAS_SIMILAR)) {
                    int minSupport = context.getMinSimilaritySupportForDecile(2);
                    for (String similarTerm : context.getSimilarTerms(termForm, params.getMinSimilarity(), params.getMaxSimilarTerms(), minSupport))
                        if (!context.areAntilinked(termForm, similarTerm))
                            termsToAdd.add(similarTerm);
                }
                if (!termsToAdd.isEmpty()) {
                    // construct a OR description that ask for matchings: term OR specific1 OR specific2 OR ...
                    List<DescriptorExpr> ORList = new ArrayList<DescriptorExpr>();
                    ORList.add(term);
                    int nbTermsAdded = 0;
                    for (String specificTerm : termsToAdd) {
                        // The term is recorded in allSpecificsR before the user-descriptor and
                        // antilink checks, so a candidate rejected for one term is also skipped
                        // for every later term of this descriptor, even where it would have passed
                        // those checks.
                        if (!allSpecificsR.add(specificTerm)) // don't add it if it has already been added
                            continue;
                        boolean canAddDescriptor = !params.startFromUnused() || !context.getUserDescriptorManager().isUserDescriptor(specificTerm);
                        if (!canAddDescriptor)
                            continue;
                        if (context.areAntilinked(termForm, specificTerm)) // don't add a term that is antilinked to termForm
                            continue;
                        // The counter is raised before the test, so with maxAddableTerms = 3 the
                        // fourth admissible candidate triggers the break. Candidates already
                        // present in terms count toward the limit even though they are not added
                        // to the OR list.
                        if (++nbTermsAdded > maxAddableTerms) // stop once the limit is exceeded
                            break;
                        DescriptorExpr specificDescriptor = DescriptorExpr.createTermExpr(specificTerm);
                        // Should not be added if it already exists in the existing description
                        if (!terms.contains(specificDescriptor))
                            ORList.add(specificDescriptor);
                    }
                    // A size above 1 means at least one new term was added beside the original, so
                    // a one-branch OR is never built.
                    if (ORList.size() > 1) {
                        DescriptorExpr ORExpression = new DescriptorExpr(DescriptorExpr.ExprType.OR, ORList);
                        // In this branch only a top-level occurrence of desc is replaced. If desc
                        // is nested, indexOf returns -1, nothing changes, and success is not
                        // reported.
                        if (linkTypes.contains(LinkType.HAS_SIMILAR) && desc.isTerm()) // why not replacing all occurrences?
                        {
                            int index = descriptors.indexOf(desc);
                            desc = ORExpression;
                            if (index >= 0) {
                                descriptors.set(index, ORExpression);
                                bSuccess = true;
                            }
                        } else {
                            boolean replaceJustTheFirstOccurrenceOfTerm = true; // meaning: bReplaceOneOccurrence; why not replacing all occurrences?
                            if (desc.replaceLeafByBranch(term, ORExpression, true))
                                bSuccess = true;
                        }
                    }
                }
            }
        } catch (StorageException e) {
            //TODO-LOG
            e.printStackTrace();
        }
        return bSuccess;
    }

    @Override
    public String toString() {
        List<String> descriptorsList = getDescriptorsAsStrings();
        // Uses the List.toString format, for example "[a, b]".
        return descriptorsList.toString();
    }

    // Writes the descriptors as a comma separated list inside a descriptors element
    public void toSPSSML_v18(StringBuilder sb, DescriptorExpr.TermAndTypeReferences context) {
        XMLUtils.startTagXML(sb, "descriptors");
        sb.append('\n');
        int i = 0;

        for (DescriptorExpr desc : getDescriptorExprs()) {
            context.incrementNbDescriptors();
            // An expression terminal value descriptor has given an official id
            desc.updateTermModelContext(context);
            // A comma precedes every descriptor except the first.
            addDescriptorToList(sb, desc, (i++ > 0)); // a comma between descriptors is necessary
        }
        sb.append('\n');
        XMLUtils.endTagXML(sb, "descriptors");
        sb.append('\n');
    }

    private void addDescriptorToList(StringBuilder sb, DescriptorExpr desc, boolean prefixWithSeparator) {
        if (prefixWithSeparator) {
            sb.append(',');
            sb.append('\n');
        }
        // A comma can occur in the descriptor string, it has to be escaped with a '\'
        String escapedDesc = StringUtil.escape(desc.toString(), ','); // e.g. "i hate coke" -> "i hate coke" ; 1,2 -> 1\,2 ;
        sb.append(XMLUtils.encodeHTMLCharacters(escapedDesc));
    }

    public Set<String> getUnextractedTermDescriptors(CategoryBuildContext context) throws CategoryBuilderException {
        Set<String> unextractedTerms = new HashSet<String>();
        try {
            for (DescriptorExpr desc : getDescriptorExprs()) {
                List<String> terms = desc.getTermFormsR(false);
                for (String term : terms) {
                    // TODO I should take into account the exportSettings option UseTextExpressions
                    String type = context.getLeadTermType(term);
                    // A term with no occurrences is unextracted whatever its type. A term with
                    // occurrences and a known lead type counts as extracted.
                    int nbOcc = context.getExtractionReader().getLeadTermGroupNbOcc(term);
                    if (nbOcc == 0) {
                        unextractedTerms.add(term);
                    } else if (type == null) {
                        // nbOc != 0 and type == null
                        type = context.getLeadTermOrPseudoTermType(term);
                        if (type == null || type.equals("TypeNotFound"))
                            unextractedTerms.add(term);
                        else // keep trace for renaming
                            context.addPseudoTermToType(term, type);
                    }
                }
            }
        } catch (StorageException e) {
            throw new CategoryBuilderException(e);
        }
        return unextractedTerms;
    }

    public Set<String> getUnextractedTypeDescriptors(CategoryBuildContext context) throws CategoryBuilderException {
        Set<String> unextractedTerms = new HashSet<String>();
        try {
            for (DescriptorExpr desc : getDescriptorExprs()) {
                List<String> types = desc.getTypeFormsR();
                // Types not known to the context are collected; the method always returns a set,
                // possibly empty.
                for (String type : types)
                    if (!context.isType(type))
                        unextractedTerms.add(type);
            }
        } catch (StorageException e) {
            throw new CategoryBuilderException(e);
        }
        return unextractedTerms;
    }

    public void toSPSSML_v17(StringBuilder sb, DescriptorExpr.TermAndTypeReferencesWithIds context, CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion spssmlVersion) {
        StringBuilder sbV18DescriptorList = new StringBuilder();
        StringBuilder sbDescs = new StringBuilder();

        int i = 0;
        // Both the v17 elements and the v18 list are built in one pass, so the counters and ids in
        // context advance exactly once per descriptor.
        for (DescriptorExpr desc : getDescriptorExprs()) {
            context.incrementNbDescriptors();
            // A terminal value descriptor has given an official id
            desc.updateTermModelContext(context);
            desc.toSPSSML_v17(sbDescs, context);
            addDescriptorToList(sbV18DescriptorList, desc, (i++ > 0)); // a comma between descriptors is necessary
        }

        // For v17 only the element form is written and the v18 list is discarded. Otherwise the
        // v18 list goes into a descs attribute and no id attribute is written.
        if (spssmlVersion == CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17)
            // <!ATTLIST descriptors id CDATA #IMPLIED>
            // <!ATTLIST descriptors op (AND | OR | ANDNOT | ORNOT) #IMPLIED>
            XMLUtils.startTagXML(sb, "descriptors", "id", context.createDescriptorsId(), "op", "OR");
        else
            // hybrid format: new 'descs' attribute added for v18: the content is the description expressed w.r.t. v18
            sb.append("<descriptors op=\"OR\" descs=\"").append(sbV18DescriptorList).append("\">"); // addDescriptorToList encoded the list
        sb.append('\n');
        sb.append(sbDescs); // for V17
        sb.append('\n');
        XMLUtils.endTagXML(sb, "descriptors");
        sb.append('\n');
    }

    private void fromSPSSMLTermOrType(Object descriptor) {
    }
}
