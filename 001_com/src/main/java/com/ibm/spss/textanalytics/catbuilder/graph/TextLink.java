/*
 * Models a text link as an ordered list of lead-term slots, with a form built by joining the slot
 * forms with "+". A slot that is null, or whose form is "null", counts as empty: it is skipped
 * when building expressions, counting constituents, matching slots and checking stop terms.
 * hasGeneric and getDistanceFromTop compare this link's slots position by position with another
 * link or a list of tops, using the TextLinkType stored as its type. Links can also be grouped,
 * where one lead collects followers through addFollowTextLink and each follower points back to it.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.catbuilder.BoolCompExpr;
import com.ibm.spss.textanalytics.catbuilder.BoolExpr;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderContext;
import com.ibm.spss.textanalytics.catbuilder.CategoryElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TextLink  extends LeadTerm implements CategoryElement {

    /**
     * Followers grouped under this link by addFollowTextLink; null until the first one is added,
     * and getFollowTextLinks returns an empty set in that case.
     */
    private Set<TextLink> equivalents = null;
    /**
     * Head of the group this link follows; null means this link is itself a lead (see isLead),
     * which is how every new link starts.
     */
    private TextLink lead = null;

    private boolean isNewlyAssigned = true;
    private boolean isSeenInInput = false;
    /**
     * Only setIsMultiConstituent sets this, so a link made from a form alone reports
     * mono-constituent.
     */
    private boolean bIsMultiConstituent = false;
    public static final int MAX_SLOTS = 6;
    /**
     * Slot order matters: position i matches type slot i in getSlotType, and equals and hashCode
     * compare the whole list.
     */
    private List<LeadTerm> slots = new ArrayList<LeadTerm>(MAX_SLOTS);
    /**
     * Stored by reference by setLinksSeen and null until then.
     */
    private EnumSet<LinkType> linksSeen = null;

    TextLink(String form) {
        super(form);
    }

    TextLink(String form, List<LeadTerm> slots) {
        this(form);
        this.slots.addAll(slots);
        setIsMultiConstituent();
    }

    /**
     * The form is computed after super("") because it comes from the slots, e.g. slots with forms
     * "a" and "b" give "a+b".
     */
    TextLink(List<LeadTerm> slots) {
        super("");
        this.slots.addAll(slots);
        this.setForm(makeForm(slots));
        setIsMultiConstituent();
    }


    /* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.catbuilder.graph.Node#getExpression()
	 */
	@Override
	public BoolCompExpr getExpression() {
		// Only non-empty slots go into the sequence, so slots [a, null, b] give TL(SEQUENCE(a,
		// b)).
		BoolCompExpr exp = new BoolCompExpr(BoolExpr.BoolOp.SEQUENCE);
        for (LeadTerm slotTerm : getNonNullSlots()) {
            exp.add(slotTerm);
        }
        BoolCompExpr tl = new BoolCompExpr(BoolExpr.BoolOp.TL);
        tl.add(exp);
		return tl;
	}


	@Override
	public boolean isMultiConstituent() {
        return bIsMultiConstituent;
    }

    @Override
    public boolean isMonoConstituent() {
        return !bIsMultiConstituent;
    }

    private void setIsMultiConstituent() {
        // Counts only non-empty slots, e.g. [a, null] counts 1 and leaves the flag false.
        if (getNbNonNullSlots() > 1) {
            bIsMultiConstituent = true;
        }
    }


    /**
     * Joins every slot form, including "null" ones, and calls getForm on each, so each entry must
     * be an object; an empty list gives "".
     */
    private String makeForm(List<LeadTerm> slots) {
        StringBuilder sb = new StringBuilder();
        for (LeadTerm lt : slots) {
            if (sb.length() > 0) sb.append("+");
            sb.append(lt.getForm());
        }
        return sb.toString();
    }

    private String makeFancyForm() {
        // Null slots among the first two show as "."; trailing slots are kept only if a non-null one follows.
        StringBuilder leading = new StringBuilder();
        StringBuilder trailing = new StringBuilder();
        // sb starts on leading and switches to trailing at the first empty slot after position
        // two, then never switches back.
        StringBuilder sb = leading;
        boolean showTrailing = false;
        int i = 1;
        for (LeadTerm lt : slots) {
            String ltForm = "";
            if (this.isNull(lt)) {
                ltForm = "null";
                if (i <= 2) ltForm = ".";
                else  sb = trailing;
            }
            else {
                ltForm = lt.getForm();
                if (sb == trailing) showTrailing = true;
            }
            if (sb.length() > 0) sb.append("+");
            sb.append(ltForm);
            i++;
        }
        // Examples: [a, null, c] gives "a+.+c" with nothing trailing; [a, b, null] gives "a+b"
        // because no non-null slot follows the switch.
        if (showTrailing && trailing.length() > 0) {
            return leading.toString() + trailing.toString();
        }
        else return leading.toString();
    }

    /**
     * @return the slots
     */
    public List<LeadTerm> getSlots() {
        // Returns the backing list itself, so changes made through it alter this link's slots,
        // equality and hash.
        return this.slots;
    }

    public int getNbSlots() {
        return slots.size();
    }

    /**
     * Builds a new list on each call, so callers may change it without touching the slots.
     */
    public List<LeadTerm> getNonNullSlots() {
        List<LeadTerm> result = new ArrayList<LeadTerm>();
        for (LeadTerm slot : slots) {
            if (slot != null && !slot.getForm().equals("null"))
                result.add(slot);
        }
        return result;
    }

    public LeadTerm getSlot(int i) {
        return slots.get(i);
    }

    public Type getSlotType(int i){
        // getType casts the inherited type field, so that field must hold a TextLinkType.
        return this.getType().getSlot(i);
    }

    @Override
    public TextLinkType getType() {
        return (TextLinkType) type;
    }

    public boolean hasSlot(LeadTerm term) {
        for (LeadTerm slot : slots) {
            if (slot == null || slot.getForm().equals("null")) continue;
            if (slot.equals(term)) return true;
        }
        return false;
    }

    /**
     * tops is positional, one entry per slot; a null top skips that slot, e.g. tops [t0, null]
     * sums only slot 0's distance to t0.
     */
    public int getDistanceFromTop(List<LeadTerm> tops) {
        assert tops.size() == this.getNbSlots();
        if (tops.size() != this.getNbSlots())
            System.out.println("Hmmm: "+tops);
        int sumDistance = 0;
        for (int i=0; i<this.getNbSlots(); i++) {
            LeadTerm myTop = tops.get(i);
            if (myTop == null) continue;
            LeadTerm mySlotTerm = this.getSlot(i);
            sumDistance += mySlotTerm.getDistanceToGen(myTop);
        }
        return sumDistance;
    }

    /**
     * Only flagged slots are checked. An equal term counts as equal, and a differing term whose
     * slot type is an equivalence class is skipped. Any other differing term must reach the
     * parent's term through hasRecursiveGen, or the result is false. Example: flags [true, false]
     * with slot 0 "car" against "vehicle" that generalizes gives 0 equal < 1 flagged, so true. The
     * same term there gives 1 < 1, so false.
     */
    public boolean hasGeneric(TextLink parentLink, Boolean[] flags,
            EnumSet<LinkType> authorisedTypes, EnumSet<LinkType> seenTypes) {

        // Can only compare text links with the same number of slots
        if (this.getNbSlots() != parentLink.getNbSlots())
            return false;

        // Need flags to tell which slot should be matched with generics.
        assert (flags.length == this.getNbSlots());

        int nbEquals = 0;
        int nbFlaggedSlots = 0;
        for (int i=0; i<flags.length; i++) {
            LeadTerm mySlotTerm = this.getSlot(i);
            LeadTerm genSlotTerm = parentLink.getSlot(i);
            Type mySlotType = getSlotType(i);
            boolean sameTerm = (mySlotTerm.equals(genSlotTerm));
            if (flags[i]) {
                ++nbFlaggedSlots;
                if (sameTerm) ++nbEquals;
                else if (mySlotType.isEquivalenceClass()) continue;
                if (!sameTerm) {
                    if (!mySlotTerm.hasRecursiveGen(genSlotTerm, authorisedTypes, seenTypes)){
                        return false;
                    }
                }
            }
        }
        // At least one flagged slot must differ from the parent's slot
        return (nbEquals < nbFlaggedSlots);
    }

    public EnumSet<LinkType> getLinksSeen() {
        return this.linksSeen;
    }

    public void setLinksSeen(EnumSet<LinkType> linksSeen) {
        this.linksSeen = linksSeen;
    }

    /* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.catbuilder.graph.Node#isCategoryStopTerm()
     */
    @Override
    public boolean isCategoryStopTerm() {
        // The link is a stop term as soon as any non-empty slot is one.
        for (LeadTerm slot : slots) {
            if (slot == null || slot.getForm().equals("null")) continue;
            if (slot.isCategoryStopTerm()) return true;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.ibm.spss.textanalytics.catbuilder.graph.NodeItem#isLeaf()
     */
    @Override
    public boolean isLeaf() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.ibm.spss.textanalytics.catbuilder.graph.Term#createHelperImage()
     */
    @Override
    public void createHelperImage() {
        // Shouldn't be called on TextLinks!
        assert false;

    }

    /* (non-Javadoc)
     * @see com.ibm.spss.textanalytics.catbuilder.graph.Term#getKindOfNode()
     */
    @Override
    Node.KindOfNode getKindOfNode() {
        return Node.KindOfNode._OBJ_TL;
    }

    /* (non-Javadoc)
     * @see com.ibm.spss.textanalytics.catbuilder.graph.Term#isTextLink()
     */
    @Override
    public boolean isTextLink() {
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Mixes the superclass hash with the slot list, so links equal under equals (same class,
        // super-equal, equal slots) hash alike.
        result = prime * result + ((slots == null) ? 0 : slots.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
			return true;
		}
        if (!super.equals(obj)) {
			return false;
		}
        // Requires the exact class, so an instance of a subclass never equals a plain TextLink.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TextLink other = (TextLink) obj;
        if (slots == null) {
            if (other.slots != null) {
				return false;
			}
        } else if (!slots.equals(other.slots)) {
			return false;
		}
        return true;
    }

    private boolean isNull(LeadTerm lt) {
        return lt == null || lt.getForm().equals("null");
    }

    private int getNbNonNullSlots() {
        int nb = 0;
        for (LeadTerm lt : slots) {
            if (!isNull(lt)) ++nb;
        }
        return nb;
    }

    @Override
    public String toString() {
        return form;
    }

    /* (non-Javadoc)
     * @see com.ibm.spss.textanalytics.catbuilder.graph.NodeItem#isSeenInInput()
     */
    @Override
    public boolean isSeenInInput() {
        return isSeenInInput;
    }

    /* (non-Javadoc)
     * @see com.ibm.spss.textanalytics.catbuilder.graph.NodeItem#isOldlyAssigned()
     */
    @Override
    public boolean isOldlyAssigned() {
        // for the moment pretend there are no old assignments...
        return false;
    }

    /* (non-Javadoc)
     * @see com.ibm.spss.textanalytics.catbuilder.graph.NodeItem#setNewlyAssigned()
     */
    @Override
    public void setNewlyAssigned() {
        isNewlyAssigned = true;
    }

    /* (non-Javadoc)
     * @see com.ibm.spss.textanalytics.catbuilder.graph.NodeItem#isNewlyAssigned()
     */
    @Override
    public boolean isNewlyAssigned() {
        return isNewlyAssigned;
    }

    /* (non-Javadoc)
     * @see com.ibm.spss.textanalytics.catbuilder.graph.NodeItem#isAssignableAsCategoryDescriptor(com.ibm.spss.textanalytics.catbuilder.CategoryBuilderContext, boolean)
     */
    @Override
    public boolean isAssignableAsCategoryDescriptor(
            CategoryBuilderContext rTaxBuilder, boolean bCheckUsability) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.ibm.spss.textanalytics.catbuilder.CategoryElement#isAssignableAsCategoryDescriptor(com.ibm.spss.textanalytics.catbuilder.CategoryBuilderContext)
     */
    @Override
    public boolean isAssignableAsCategoryDescriptor(
            CategoryBuilderContext rTaxBuilder) {
        // NOT YET IMPLEMENTED
        return false;
    }

    /**
     * Followers go into a HashSet, so adding an equal link twice keeps one entry. The follower's
     * lead is pointed here, so its isLead turns false, while clearing this link's own pointer
     * makes it a lead.
     */
    public void addFollowTextLink (TextLink equivalent) {
        if (equivalents == null) {
            equivalents = new HashSet<TextLink>();
        }
        equivalents.add(equivalent);

        // Change the pointer to head lead
        equivalent.lead = this;
        // let itself knows that it is head lead
        this.lead = null;
    }

    public Set<TextLink> getFollowTextLinks() {
        // Returns the live follower set, or an immutable empty set when no follower was ever
        // added.
        return equivalents == null ? Collections.<TextLink>emptySet():equivalents;
    }

    public boolean isLead() {
        return this.lead == null;
    }
}
