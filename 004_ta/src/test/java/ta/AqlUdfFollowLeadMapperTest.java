/*
 * These tests check that AqlUdfFollowLeadMapper maps a follow term to its lead through a
 * two-column text table. The table is built by the helper table, which AqlUdfLeadTypeMapperTest
 * reuses for its own table.
 */
package ta;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.avatar.algebra.datamodel.FieldType;
import com.ibm.avatar.algebra.datamodel.Tuple;
import com.ibm.avatar.algebra.datamodel.TupleList;
import com.ibm.avatar.algebra.datamodel.TupleSchema;

import java.util.List;

import org.junit.jupiter.api.Test;

class AqlUdfFollowLeadMapperTest {

	/** the external table core_<lang>.followlead_mapping_table_<lang> as SystemT hands it over */
	static TupleList table(String col0, String col1, String... rows) {
		// Both columns are text columns, and the caller names them.
		TupleSchema schema = new TupleSchema(new String[] { col0, col1 }, new FieldType[] { FieldType.TEXT_TYPE, FieldType.TEXT_TYPE });
		TupleList tups = new TupleList(schema);
		// Rows are read in pairs of first-column and second-column values; an odd count throws
		// ArrayIndexOutOfBoundsException on the last pair.
		for (int i = 0; i < rows.length; i += 2) {
			Tuple tup = schema.createTup();
			// Each setVal stores a new Text with no language.
			schema.textSetter(col0).setVal(tup, rows[i]);
			schema.textSetter(col1).setVal(tup, rows[i + 1]);
			tups.add(tup);
		}
		return tups;
	}

	@Test
	void followsAreMappedToTheirLead() {
		TupleList tups = table("follow", "lead", "autos", "car", "cars", "car", "e-mail", "email");
		// By the expected results, getLeadBySyno ignores the "Null" words around a term ("Null
		// Autos Null" gives "car"), lowercases an unknown term ("Bike" gives "bike") and gives
		// "Null" for null.
		AqlUdfFollowLeadMapper mapper = new AqlUdfFollowLeadMapper();
		// getLeadBySyno first: it loads the table itself
		assertEquals(List.of("car", "bike", "Null"), List.of(mapper.getLeadBySyno(tups, "Null Autos Null"),
				mapper.getLeadBySyno(tups, "Bike"), mapper.getLeadBySyno(tups, null)));
		// getLead is static and matches case-insensitively ("Cars" gives "car"); "e – mail" with
		// an en dash and spaces still finds "e-mail" and gives "email"; null and "Null" both give
		// "Null".
		assertEquals(List.of("car", "email", "bike", "Null", "Null"), List.of(AqlUdfFollowLeadMapper.getLead(tups, "Cars"),
				AqlUdfFollowLeadMapper.getLead(tups, "e \u2013 mail"), AqlUdfFollowLeadMapper.getLead(tups, "Bike"),
				AqlUdfFollowLeadMapper.getLead(tups, null), AqlUdfFollowLeadMapper.getLead(tups, "Null")));
	}
}
