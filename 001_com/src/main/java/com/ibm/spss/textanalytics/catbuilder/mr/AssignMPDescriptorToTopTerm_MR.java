/*
 * Runs the step that assigns multi-parent descriptors to top terms as a map/reduce pass on the
 * simulator base class. Map parses each input line as a BuildCategoriesRecord and asks
 * CategoryBuildTools for zero or more AssignMPDescriptorToTopTermRecord results under the link
 * types derived from the params. It emits those results as strings. Reduce parses one group of
 * those strings back into records and emits the single record that CategoryBuildTools picks from
 * them.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.AbstractMRSimulator;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class AssignMPDescriptorToTopTerm_MR extends AbstractMRSimulator {

	CategoryBuildTools categoryBuilder = null;
	EnumSet<LinkType> linkTypes = null;
	
	public AssignMPDescriptorToTopTerm_MR(String repository, CategoryBuilderAPI.CategoryParams params) throws StorageException {
		this.categoryBuilder = new CategoryBuildTools(repository);
		this.linkTypes = CategoryBuildTools.createLinkTypes(params);
	}

	@Override
	public List<String> map(List<String> inputRecords) {
		List<String> output = new ArrayList<>();
		// The term link reader is opened once for the whole batch and stays open while every
		// record is processed, because the per-record map call reads through this shared context.
		categoryBuilder.getContext().openTermLinkReader();
		for (String inputRecord : inputRecords) {
			BuildCategoriesRecord r = new BuildCategoriesRecord(inputRecord);
			// One input record can yield several output records or none.
			for (AssignMPDescriptorToTopTermRecord mapOutputRecord : categoryBuilder.assignMPDescriptorsToTopTerm_MR_Map(r, linkTypes)) {
				output.add(mapOutputRecord.toRecordString());
			}
		}
		categoryBuilder.getContext().closeTermLinkReader();
		return output;
	}

	@Override
	public List<String> reduce(List<String> records) {
		List<String> outputRecords = new ArrayList<>();
		List<AssignMPDescriptorToTopTermRecord> reduceInputRecords = new ArrayList<>(records.size());
		for (String record : records) {
			AssignMPDescriptorToTopTermRecord reduceInputRecord = new AssignMPDescriptorToTopTermRecord(record);
			reduceInputRecords.add(reduceInputRecord);
		}
		// Reduce always emits exactly one record per group, whatever the group's size.
		AssignMPDescriptorToTopTermRecord outputReduceRecord = CategoryBuildTools.assignMPDescriptorsToTopTerm_MR_Reduce(reduceInputRecords);
		outputRecords.add(outputReduceRecord.toRecordString());
		return outputRecords;
	}

}
