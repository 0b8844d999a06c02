package com.ibm.spss.textanalytics.catbuilder.similarity;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategory;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategoryWriter;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContext;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContextUser;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildTools;
import com.ibm.spss.textanalytics.catbuilder.mr.Category_MR;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Category builder that uses groups of similar concepts around a lead-term as the building blocks of categories. 
 * The similar concepts are taken from the previously computed similars (above a certain threshold).
 */
public class CategoryBuilder_bySimilarity extends CategoryBuildContextUser {

	public CategoryBuilder_bySimilarity(CategoryBuildContext context) {
		this.context = context;
	}

	/**
	 * Builds one category per similarity centroid and returns how many were written. The asserts
	 * require patterns, semantics and inclusion to be switched off.
	 */
	public int build_BySimilarity(CategoryBuilderAPI.CategoryParams params) throws CategoryBuilderException {
		assert (!params.usePatterns());
		assert (!params.semanticsAlgorithm());
		assert (!params.inclusionAlgorithm());

		int nbCategoriesSerialized = 0;
		context.setParams(params);
		context.buildLinks();
		context.getDictionary();
		boolean terms = params.wantTermDescriptors();
		try {
			// --------------- Init --------------- //
			ExtractionReaderLucene extractionReader = (ExtractionReaderLucene) context.getExtractionReader();
			extractionReader.open();

			CategoryBuildTools categoryBuildTools = new CategoryBuildTools(context.getRepository());

			// --------------- Collect similarity centroids --------------- //
			List<String> similarityCentroids = context.getTopConceptsForSimilars(params.getMinSimilarity());
			SerializedCategoryWriter serializedCategoryWriter = new SerializedCategoryWriter(context.getRepository());
			serializedCategoryWriter.open();
			// This set is shared by every centroid, not reset per category. It is also passed to
			// the extension step, so anything recorded here is treated as already used by later
			// categories.
			Set<String> descriptorsAlreadySeenInThisTree = new HashSet<String>(); // path descriptors

			// --------------- Traverse similarity centroids --------------- //
			for (String term : similarityCentroids) {
				String type = extractionReader.getLeadTermType(term);

				if (!params.isAllowedTypeName(type)) {
					continue; // out of scope
				}

				// this is when we don't want leads to be reused in other categories
				if (!params.isAllowSharedDescriptors()) {
					if (context.getUserDescriptorManager().isUserDescriptor(term)) {
						continue;
					}
					// Set.add returns false for a term already recorded, so a lead is used at most
					// once when sharing is disallowed.
					if (!descriptorsAlreadySeenInThisTree.add(term)) {
						continue; // already seen
					}
				}

				// Prepare destination data structure
				String typeName = DescriptorExpr.wrapWithAngleBrackets(type);
				// With term descriptors the category is named after the lead term; otherwise it is
				// named after its angle-bracketed type, and several leads of one type then give
				// categories with the same name.
				String catName = terms ? term : typeName;
				Category_MR category = new Category_MR(catName);
				category.setNewlyCreated();

				// Setup base descriptor
				if (terms) {
					// Operator characters are escaped so that DescriptorParser reads them as
					// literal term text. For example, "a&b" becomes "a\&b" instead of an AND of
					// "a" and "b".
					String leadTermFormWithProtectedOperators = DescriptorExpr.backslashOperatorChars(term);
					category.addDescriptor(leadTermFormWithProtectedOperators);
					// The escaped form is recorded because that is the form stored as the
					// descriptor.
					descriptorsAlreadySeenInThisTree.add(leadTermFormWithProtectedOperators);
				} else {
					category.addDescriptor(typeName);
				}

				// Extend the category by adding similar terms
				categoryBuildTools.extendCatByAddingSimilars(context, params, category, term, descriptorsAlreadySeenInThisTree);

				// Check that we can keep the built category
				if (category.getNbDescriptors() >= params.getMinElementsPerCat()) {
					writeSerializedCategory(category, serializedCategoryWriter);
					nbCategoriesSerialized++;
				}
			} // For each centroid

			// --------------- End --------------- //
			extractionReader.close();
			serializedCategoryWriter.close();
		} catch (StorageException e) {
			throw new CategoryBuilderException(e);
		} catch (DescriptorParseException e) {
			throw new CategoryBuilderException(e);
		}
		return nbCategoriesSerialized;
	}

	private void writeSerializedCategory(Category_MR cat, SerializedCategoryWriter serializedCategoryWriter)
			throws StorageException {
		String serialized = cat.toJSON();
		// The category name is passed as both of the first two arguments.
		SerializedCategory serializedCat = new SerializedCategory(cat.getName(), cat.getName(),
				cat.getNbDescriptorsR(), serialized);
		serializedCategoryWriter.write(serializedCat);
	}
}
