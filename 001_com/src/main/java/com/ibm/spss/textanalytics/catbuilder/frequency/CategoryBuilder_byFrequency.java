package com.ibm.spss.textanalytics.catbuilder.frequency;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategory;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategoryWriter;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContext;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContextUser;
import com.ibm.spss.textanalytics.catbuilder.mr.Category_MR;
import com.ibm.spss.textanalytics.catbuilder.mr.UserDescriptorManager;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Category builder that makes one category per lead term, holding that term only, the most frequent terms first:
 * by number of documents (FROM_DOC_FREQUENCY, categories of the documents' top terms) or by number of occurrences
 * (FROM_OCC_FREQUENCY, categories of the concept model).
 */
public class CategoryBuilder_byFrequency extends CategoryBuildContextUser {

	public CategoryBuilder_byFrequency(CategoryBuildContext context) {
		this.context = context;
	}

	/**
	 * Writes the categories to the serialized categories store.
	 * 
	 * @return the number of categories written
	 */
	public int buildCategories(CategoryBuilderAPI.CategoryParams params) throws CategoryBuilderException {
		boolean conceptModel = params.createCategoriesForConceptModel();
		int nbCategoriesSerialized = 0;
		try {
			// --------------- Collect the lead terms --------------- //
			// The concept model takes every concept; the documents' top terms are those of an allowed type,
			// found in enough documents and (when starting from unused) not yet used in a category
			UserDescriptorManager userDescriptorManager = new UserDescriptorManager(context.getRepository(), params);
			userDescriptorManager.init();
			ExtractionReader extractionReader = context.getExtractionReader();
			extractionReader.open();
			List<TermInfo> leadTerms = new ArrayList<TermInfo>();
			for (Iterator<TermInfo> it = extractionReader.getLeadTermInfos(); it.hasNext();) {
				TermInfo leadTerm = it.next();
				if (conceptModel || (params.isAllowedTypeName(leadTerm.getType())
						&& leadTerm.getDocFreq() >= params.getMinNbD()
						&& !userDescriptorManager.isUserDescriptor(leadTerm.getForm()))) {
					leadTerms.add(leadTerm);
				}
			}
			extractionReader.close();

			// --------------- Most frequent first, ties by form --------------- //
			Collections.sort(leadTerms, Collections.reverseOrder(conceptModel ? TermInfo.TermFreqComparator : TermInfo.DocFreqComparator));

			// --------------- Serialize, as many as may become top-level categories --------------- //
			// existing top-level categories of the same name are merged, so twice as many are kept then
			int maxCategories = params.getNbTopLevelCats() <= 0 ? params.getMaxTopLevelCats() : params.getMaxTopLevelCats() * 2;
			SerializedCategoryWriter serializedCategoryWriter = new SerializedCategoryWriter(context.getRepository());
			serializedCategoryWriter.open();
			for (TermInfo leadTerm : leadTerms) {
				if (nbCategoriesSerialized >= maxCategories) {
					break;
				}
				Category_MR category = new Category_MR(leadTerm.getForm());
				category.setNewlyCreated();
				category.addDescriptorAsTerm(leadTerm.getForm(), false);
				serializedCategoryWriter.write(new SerializedCategory(leadTerm.getForm(), leadTerm.getType(),
						category.getNbDescriptorsR(), category.toJSON()));
				nbCategoriesSerialized++;
			}
			serializedCategoryWriter.close();
		} catch (StorageException e) {
			throw new CategoryBuilderException(e);
		} catch (DescriptorParseException e) {
			throw new CategoryBuilderException(e);
		}
		return nbCategoriesSerialized;
	}
}
