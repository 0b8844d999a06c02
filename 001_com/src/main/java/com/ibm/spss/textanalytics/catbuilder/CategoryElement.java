/*
 * Declares what a category element offers: flags recording whether it was seen in input and
 * whether it is oldly or newly assigned, checks on its kind, whether a CategoryBuilderContext
 * allows it as a category descriptor, its computed category name and its BoolExpr form.
 */
package com.ibm.spss.textanalytics.catbuilder;

public interface CategoryElement {

    public boolean isSeenInInput();

    public void setSeenInInput();

    public boolean isTextLink();

    public boolean isMultiConstituent();

    public boolean isMonoConstituent();

    public void setOldlyAssigned();

    public boolean isOldlyAssigned();

    public void setNewlyAssigned();

    public boolean isNewlyAssigned();

    public boolean isAssignableAsCategoryDescriptor(CategoryBuilderContext context, boolean bViaType);

    public boolean isAssignableAsCategoryDescriptor(CategoryBuilderContext context);

    public String computeCategoryName(CategoryBuilderContext context);

    public BoolExpr getExpression();

}
