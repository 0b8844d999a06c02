package com.ibm.spss.textanalytics.testutil;

import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI_Lucene;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** A scoring model: categories made on an extracted storage, exported to SPSSML as interactive scoring does it. */
public class CategoryModel {

	/** Creates the category store and one top category per name/descriptor pair, then writes the model to file. */
	public static Path export(ExtractedStorage extracted, Path file, String... nameAndDescriptor) throws Exception {
		String repo = extracted.storage.toString();
		CategoryBuilderAPI_Lucene categories = new CategoryBuilderAPI_Lucene();
		categories.createCategoryStore(repo);
		// An odd count leaves the last name without descriptor and fails with
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < nameAndDescriptor.length; i += 2)
			categories.createCategory(repo, nameAndDescriptor[i], "", null, "", "", List.of(nameAndDescriptor[i + 1]));
		ExportCategoriesConfig config = new ExportCategoriesConfig();
		config.setSPSSMLVersion(ExportCategoriesConfig.SPSSMLVersion.v17_18);
		config.setTermModel(ExportCategoriesConfig.TermModel.MAXIMAL);
		String resource = Files.readString(extracted.spssml);
		// The exported model is built from the store and the resource text; writeString returns
		// the given path.
		return Files.writeString(file, categories.exportCategories(repo, config, resource, 1, Integer.MAX_VALUE));
	}
}
