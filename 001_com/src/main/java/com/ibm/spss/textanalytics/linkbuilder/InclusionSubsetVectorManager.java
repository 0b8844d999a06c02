package com.ibm.spss.textanalytics.linkbuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the subset vectors used for inclusion-exclusion counting.
 *
 */
public class InclusionSubsetVectorManager {
	
	public static final int MAX_COMPS = 7;
	
	private List<List<List<Boolean>>> subsetVectorSet = new ArrayList<List<List<Boolean>>>();
	
	public InclusionSubsetVectorManager() {
		initializeSubsetVectors();
	}
	
	public void initializeSubsetVectors() {
		
		for (int m = 0; m < MAX_COMPS; m++) {
			subsetVectorSet.add(new ArrayList<List<Boolean>>());
			generateSubsetIndexes(m + 1);
		}
	}

	public List<List<Boolean>> getSubsetVector(int index) {
		return subsetVectorSet.get(index);
	}

	public void extendSubsetVectors(int nbComps) {
		for (int m = subsetVectorSet.size(); m < nbComps; m++) {
			subsetVectorSet.add(new ArrayList<List<Boolean>>());
			generateSubsetIndexes(m + 1);
		}
	}
	
	private void generateSubsetIndexes(int iLength) {
		// create all subsets for every subset length from iLength down to 0
		for (int i = iLength; i >= 0; i--) {
			int[] indexString = new int[iLength];
			generate(indexString, 0, i, iLength);
		}
	}
	
	private void generate(int[] indexString, int iPosition, int iPositions, int length) {

		if (iPosition < iPositions) {
			if (iPosition == 0) {
				// generate for every character
				for (int i = 0; i < length; i++) {
					indexString[iPosition] = i;
					generate(indexString, iPosition + 1, iPositions, length);
				}
			}
			else {
				// generate for every subsequent position, skipping those filled or skipped earlier
				for (int i = indexString[iPosition - 1] + 1; i < length; i++) {
					indexString[iPosition] = i;
					generate(indexString, iPosition + 1, iPositions, length);
				}
			}

		} else {
			index2vector(indexString, iPosition, length);
		}

	}

	private void index2vector(int[] indexString, int iPosition, int length) {
		int index = 0;
		List<Boolean> bvect = new ArrayList<Boolean>(length);
		List<List<Boolean>> currList = subsetVectorSet.get(length - 1);
		currList.add(bvect);
		for (int j = 0; j < length; j++) {
			if (index < iPosition && indexString[index] == j) {
				bvect.add(true);
				index++;
			}
			else {
				bvect.add(false);
			}
		}
	}

	// return true if every true value in bitVector1 is true in bitVector2
	// bitVector1 = [true, false]
	// bitVector2 = [true, true] => true
	// bitVector3 = [false, true] => false
	private boolean isSubsetOf(List<Boolean> bitVector1, List<Boolean> bitVector2) {

		for (int i = 0; i < bitVector1.size(); i++) {
			if (bitVector1.get(i) && !bitVector2.get(i)) {
				return false;
			}
		}
		
		return true;
	}

	boolean checkIfVectorHasSuperset(List<List<Boolean>> addedVectors, List<Boolean> bitVector) {

		// if the candidate vector is reached in the list before any superset,
		// return false
		// if a member of addedVectors is a superset of the candidate vector
		// then return true
		// otherwise at this point - return false
		
		for (List<Boolean> addedVector : addedVectors) {
			if (addedVector.equals(bitVector)) {
				return false;
			} else if (isSubsetOf(bitVector, addedVector)) {
				return true;
			}
		}

		return false;
	}
}
