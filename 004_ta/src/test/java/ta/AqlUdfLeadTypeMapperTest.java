/*
 * These tests check AqlUdfLeadTypeMapper.getType on a lead-to-type table built with
 * AqlUdfFollowLeadMapperTest's helper. A lead found in the table, ignoring case, takes the table's
 * type, and any other input keeps the type passed in, including for "Null" and null.
 */
package ta;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.avatar.algebra.datamodel.TupleList;

import java.util.List;

import org.junit.jupiter.api.Test;

class AqlUdfLeadTypeMapperTest {

	@Test
	void leadsTakeTheirTypeOthersKeepTheirs() {
		// "Car" finds the "car" row and gives "Vehicle" instead of "Unknown"; "bike" has no row,
		// so "Product" is returned unchanged.
		TupleList tups = AqlUdfFollowLeadMapperTest.table("lead", "type", "car", "Vehicle", "email", "Communication");
		// udf.getType(core_<lang>.leadtype_mapping_table_<lang>, Y.conceptN, Y.typeN) of TlaPatternManager
		assertEquals(List.of("Vehicle", "Product", "Null", "Uknwown"), List.of(AqlUdfLeadTypeMapper.getType(tups, "Car", "Unknown"),
				AqlUdfLeadTypeMapper.getType(tups, "bike", "Product"), AqlUdfLeadTypeMapper.getType(tups, "Null", "Null"),
				AqlUdfLeadTypeMapper.getType(tups, null, "Uknwown")));
	}
}
