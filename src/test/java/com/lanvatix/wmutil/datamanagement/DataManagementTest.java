/*
 * Tests the data-management steps built from XML configuration: the factory, FilterBy, GroupBy,
 * CloneBy, both aggregators and Diff. Each XML snippet is written to its own temporary file and
 * parsed. Its root element goes to DataManagementFactory, which picks the step by element name,
 * and process then runs that step over arrays of the Hospital, Doctor and Phone beans from
 * Entities. The level attribute names a path through the beans, such as doctors.numbers, and @
 * expressions read field values of the object being handled. Assertions check the returned arrays,
 * or beans changed in place.
 */
package com.lanvatix.wmutil.datamanagement;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvatix.wmutil.datamanagement.Entities.Doctor;
import com.lanvatix.wmutil.datamanagement.Entities.Hospital;
import com.lanvatix.wmutil.datamanagement.Entities.Phone;
import com.lanvatix.wmutil.datamanagement.entities.DiffAction;
import com.lanvatix.wmutil.xml.XmlHandler;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;

public class DataManagementTest {

	@TempDir
	Path folder;

	/**
	 * Files.createTempFile gives every call a distinct file, so several configurations in one test
	 * never overwrite each other; the document's root element serves as the step's configuration
	 * node.
	 */
	private Node node(String xml) throws Exception {
		File file = Files.writeString(Files.createTempFile(folder, "config", ".xml"), xml).toFile();
		return new XmlHandler(file.getAbsolutePath()).getDocument().getDocumentElement();
	}

	/**
	 * Passes pattern, lookups and UTC as the three further factory arguments; the factory test
	 * shows a step can also be built with nulls there.
	 */
	private Object[] process(String xml, Object[] objects) throws Exception {
		return DataManagementFactory.getDataManagement(node(xml), "pattern", "lookups", "UTC").process(objects);
	}

	private static String[] types(Phone[] numbers) {
		return Arrays.stream(numbers).map(Phone::getType).toArray(String[]::new);
	}

	/**
	 * Builds a doctor named d with one phone per given type, each valued as the type plus -1; with
	 * no types its numbers array is empty, not null.
	 */
	private static Doctor doctor(String... types) {
		return new Doctor("d", Arrays.stream(types).map(t -> new Phone(t, t + "-1")).toArray(Phone[]::new));
	}

	@Test
	public void factoryBuildsEachStepAndRefusesUnknownNames() throws Exception {
		assertInstanceOf(CloneBy.class, DataManagementFactory.getDataManagement(node("<CloneBy level='a' condition='x'/>"), null, null, null));
		// The AggregateBy element yields a DeepAggregateBy, not the generic AggregateBy class.
		assertInstanceOf(DeepAggregateBy.class, DataManagementFactory.getDataManagement(node("<AggregateBy level='a'/>"), null, null, null));
		assertInstanceOf(FilterBy.class, DataManagementFactory.getDataManagement(node("<FilterBy level='a'/>"), null, null, null));
		assertInstanceOf(GroupBy.class, DataManagementFactory.getDataManagement(node("<GroupBy level='a.b'/>"), null, null, null));
		// An element name with no matching step is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> DataManagementFactory.getDataManagement(node("<SortBy/>"), null, null, null));
	}

	@Test
	public void filterByDropsExcludedObjects() throws Exception {
		// Two of the three phones match the exclude expression; the cast to Phone[] shows that the
		// result keeps the input's component type.
		Object[] result = process("<FilterBy level='numbers' exclude='@numbers.type == fax'/>",
				new Phone[] { new Phone("fax", "1"), new Phone("home", "2"), new Phone("fax", "3") });
		assertArrayEquals(new String[] { "home" }, types((Phone[]) result));
	}

	@Test
	public void filterByNestedCascadesOnlyWhenAsked() throws Exception {
		// %s is filled with either nothing or the cascade attribute, so both runs share the same
		// level and exclude rule.
		String config = "<FilterBy level='doctors.numbers' exclude='@numbers.type == fax' %s/>";
		// Uses the two-argument process with null and no pattern, lookups or time zone; both
		// doctors survive, and the second keeps an empty numbers array.
		Object[] kept = DataManagementFactory.getDataManagement(node(String.format(config, "")), null, null, null)
				.process(new Doctor[] { doctor("fax", "home"), doctor("fax") }, null);
		assertEquals(2, kept.length);
		assertArrayEquals(new String[] { "home" }, types(((Doctor) kept[0]).getNumbers()));
		assertEquals(0, ((Doctor) kept[1]).getNumbers().length);

		// With cascade on, the second doctor, whose only phone was excluded, is dropped as well,
		// leaving one.
		Object[] cascaded = process(String.format(config, "cascade='true'"), new Doctor[] { doctor("fax", "home"), doctor("fax") });
		assertEquals(1, cascaded.length);
	}

	@Test
	public void groupByMakesOneParentPerGroup() throws Exception {
		// Worked count: the first doctor splits into a home group with two phones and a work group
		// with one, and the phoneless doctor stays as one parent with no numbers, so 2 + 1 = 3.
		Object[] result = process("<GroupBy level='doctors.numbers' key='@numbers.type'/>", new Doctor[] { doctor("home", "work", "home"), doctor() });
		assertEquals(3, result.length);
		// Groups are sorted by size because the test does not rely on the order of the returned
		// parents.
		String[][] groups = Arrays.stream(result).map(d -> types(((Doctor) d).getNumbers())).sorted((a, b) -> a.length - b.length).toArray(String[][]::new);
		assertArrayEquals(new String[0], groups[0]);
		assertArrayEquals(new String[] { "work" }, groups[1]);
		assertArrayEquals(new String[] { "home", "home" }, groups[2]);
	}

	@Test
	public void groupByAtThreeLevelsKeepsEveryParent() throws Exception {
		// At three levels the split happens inside each hospital: hospital a's doctor becomes two
		// doctors, hospital b's stays one, and both hospitals remain.
		Hospital[] hospitals = { new Hospital("a", doctor("home", "work")), new Hospital("b", doctor("home")) };
		Object[] result = process("<GroupBy level='hospitals.doctors.numbers' key='@numbers.type'/>", hospitals);
		assertEquals(2, result.length);
		assertEquals(2, ((Hospital) result[0]).getDoctors().length);
		assertEquals(1, ((Hospital) result[1]).getDoctors().length);
	}

	@Test
	public void groupByRefusesALevelWithoutDot() throws Exception {
		// A level with no dot has no parent to split, and the step is expected to throw.
		assertThrows(Exception.class, () -> process("<GroupBy level='numbers' key='@numbers.type'/>", new Phone[] { new Phone("a", "1") }));
	}

	@Test
	public void cloneByReplacesMatchingObjectsByTwoClones() throws Exception {
		// Only the phone typed both matches, and it is replaced in place by ClonedObject1 and
		// ClonedObject2, so the fax phone moves to the third slot. The second clone's status takes
		// @numbers.value from the original, which is 1.
		Object[] result = process("<CloneBy level='numbers' condition='@numbers.type == both'>"
				+ "<ClonedObject1><Field name='type' value='home'/></ClonedObject1>"
				+ "<ClonedObject2><Field name='type' value='work'/><Field name='status' value='@numbers.value'/></ClonedObject2></CloneBy>",
				new Phone[] { new Phone("both", "1"), new Phone("fax", "2") });
		assertArrayEquals(new String[] { "home", "work", "fax" }, types((Phone[]) result));
		assertEquals("1", ((Phone) result[1]).getStatus());
	}

	@Test
	public void cloneByWorksOnANestedLevel() throws Exception {
		// Here the condition reads the parent doctor, and NumberOfClones=3 with no clone fields
		// turns the one home phone into three unchanged copies.
		Object[] result = process("<CloneBy level='doctors.numbers' condition='@doctors.name == d' NumberOfClones='3'/>",
				new Doctor[] { doctor("home") });
		assertArrayEquals(new String[] { "home", "home", "home" }, types(((Doctor) result[0]).getNumbers()));
	}

	@Test
	public void aggregateByMergesObjectsWithEqualKeys() throws Exception {
		Doctor first = doctor("home");
		first.setVisits(2);
		first.setRating(5);
		first.setLastVisit(new Date(1000));
		first.setFee(new BigDecimal("1.50"));
		Doctor second = doctor("work");
		second.setVisits(3);
		second.setRating(4);
		second.setLastVisit(new Date(2000));
		second.setFee(new BigDecimal("2.25"));
		Doctor other = doctor("fax");
		other.setName("other");
		// Worked merge of the two doctors named d: name has no function and is joined as d,d;
		// visits SUM gives 2 + 3 = 5; rating MAX of 5 and 4 is 5; numbers are concatenated;
		// lastVisit MAX picks the later Date; fee with no function adds 1.50 + 2.25 = 3.75. The
		// doctor named other forms its own group.
		Object[] result = process("<AggregateBy level='doctors' AggregateByKey='@name'"
				+ " aggregateOnFields='name,visits(SUM),rating(MAX),numbers,lastVisit(MAX),fee'/>", new Doctor[] { first, second, other });

		assertEquals(2, result.length);
		Doctor merged = (Doctor) result[0];
		assertEquals("d,d", merged.getName());
		assertEquals(5, merged.getVisits());
		assertEquals(5, merged.getRating());
		assertArrayEquals(new String[] { "home", "work" }, types(merged.getNumbers()));
		assertEquals(new Date(2000), merged.getLastVisit());
		assertEquals(new BigDecimal("3.75"), merged.getFee());
	}

	@Test
	public void aggregateByRefusesWrongParameters() throws Exception {
		// Construction succeeds; MAX on a String field and SUM on a Date field fail only when
		// process runs.
		DeepAggregateBy maxOfString = new DeepAggregateBy("@name", "name(MAX)", "doctors");
		assertThrows(Exception.class, () -> maxOfString.process(new Doctor[] { doctor(), doctor() }));
		DeepAggregateBy sumOfDate = new DeepAggregateBy("@name", "lastVisit(SUM)", "doctors");
		assertThrows(Exception.class, () -> sumOfDate.process(new Doctor[] { doctor(), doctor() }));
	}

	@Test
	public void genericAggregateByMergesObjectsEqualOnFields() throws Exception {
		Doctor first = doctor("home");
		first.setVisits(1);
		first.setLastVisit(new Date(0));
		first.setFee(new BigDecimal("0.5"));
		Doctor second = doctor("work");
		second.setVisits(2);
		second.setLastVisit(new Date(3600000));
		second.setFee(new BigDecimal("1.25"));
		Hospital hospital = new Hospital("h", first, second);

		// Doctors count as equal when name matches and lastVisit formats to the same yyyy-MM-dd
		// text; the two are 3600000 ms apart and are expected on one day. The merge gives visits 1
		// + 2 = 3, names joined with the given separator ;, fee 0.5 + 1.25 = 1.75 and both phones.
		// The return value is ignored because the hospital's doctors array is replaced in place.
		new AggregateBy<Doctor>(Doctor.class, "name,lastVisit(DATEFORMAT(yyyy-MM-dd))", "visits,name(;),numbers,fee", "hospitals.doctors")
				.aggregateBy(new Hospital[] { hospital });

		assertEquals(1, hospital.getDoctors().length);
		assertEquals(3, hospital.getDoctors()[0].getVisits());
		assertEquals("d;d", hospital.getDoctors()[0].getName());
		assertEquals(new BigDecimal("1.75"), hospital.getDoctors()[0].getFee());
		assertArrayEquals(new String[] { "home", "work" }, types(hospital.getDoctors()[0].getNumbers()));
	}

	@Test
	public void genericAggregateByKeepsNullsApartWhenAsked() throws Exception {
		Doctor[] doctors = { new Doctor(null), new Doctor(null) };
		// Two null names count as equal by default, giving one group; NULLS_NOT_EQUAL keeps them
		// apart, giving two.
		assertEquals(1, new AggregateBy<Doctor>(Doctor.class, "name", "numbers", null).aggregateBy(doctors).length);
		assertEquals(2, new AggregateBy<Doctor>(Doctor.class, "name(NULLS_NOT_EQUAL)", "numbers", null).aggregateBy(doctors).length);
	}

	@Test
	public void genericAggregateByFollowsDottedFieldPaths() throws Exception {
		Doctor[] doctors = { new Doctor("a"), new Doctor("b"), new Doctor("c") };
		doctors[0].setMainNumber(new Phone("home", "1"));
		doctors[1].setMainNumber(new Phone("home", "2"));
		doctors[2].setMainNumber(new Phone("work", "3"));

		// Key and aggregate fields may be dotted paths into mainNumber: the types home, home and
		// work make two groups, and the values of the home group are joined as 1,2.
		Object[] result = new AggregateBy<Doctor>(Doctor.class, "mainNumber.type", "mainNumber.value", null).aggregateBy(doctors);

		assertEquals(2, result.length);
		assertEquals("1,2", ((Doctor) result[0]).getMainNumber().getValue());
		assertEquals("3", ((Doctor) result[1]).getMainNumber().getValue());
	}

	@Test
	public void genericAggregateByComparesDatesByTheirConditions() throws Exception {
		Doctor[] doctors = { new Doctor("d"), new Doctor("d"), new Doctor("d"), new Doctor("d"), new Doctor("d") };
		doctors[0].setLastVisit(new Date(43200000));
		doctors[1].setLastVisit(new Date(43200000));
		doctors[2].setLastVisit(new Date(46800000));
		// Without a condition the two equal Dates group together, the later one stands alone, and
		// the two null dates group together, giving 3.
		assertEquals(3, new AggregateBy<Doctor>(Doctor.class, "lastVisit", "numbers", null).aggregateBy(doctors).length);
		// With DATEFORMAT the first three fall on one formatted day, since 46800000 is one hour
		// after 43200000, while NULLS_NOT_EQUAL splits the two nulls, so 1 + 2 = 3.
		assertEquals(3, new AggregateBy<Doctor>(Doctor.class, "lastVisit(DATEFORMAT(yyyy-MM-dd),NULLS_NOT_EQUAL),name", "numbers", null)
				.aggregateBy(doctors).length);
	}

	@Test
	public void diffAppliesExistingAddedAndDeletedActions() throws Exception {
		Phone oldKept = new Phone("home", "1");
		oldKept.setStatus("kept");
		// Objects are matched by @value; Existing actions may read @old and @new, while Added and
		// Deleted actions set a fixed status.
		Diff diff = new Diff(node("<Diff><DiffKey value='@value'/><Action>"
				+ "<Existing><action field='status' value='@old.status'/><action field='type' value='@new.type'/></Existing>"
				+ "<Added><action field='status' value='added'/></Added>"
				+ "<Deleted><action field='status' value='deleted'/></Deleted></Action></Diff>"), "device", "data");

		// The first array holds the new objects and the second the old ones: value 1 is in both, 2
		// only in new, and 3 only in old. The result lists the existing match, then the added
		// object, then the deleted one.
		Phone[] result = (Phone[]) diff.diff(new Phone[] { new Phone("work", "1"), new Phone("fax", "2") },
				new Phone[] { oldKept, new Phone("home", "3") });

		assertEquals(3, result.length);
		assertEquals("kept", result[0].getStatus());
		assertEquals("work", result[0].getType());
		assertEquals("added", result[1].getStatus());
		assertEquals("deleted", result[2].getStatus());
		assertEquals("3", result[2].getValue());
	}

	@Test
	public void diffRunsFromDiffActionArrays() throws Exception {
		DiffAction added = new DiffAction();
		added.setField("status");
		added.setValue("new-@new.type");
		// With no old objects the single new phone counts as added, so only the fourth array's
		// action runs, and @new.type inside new-@new.type is replaced to give new-home.
		Phone[] result = (Phone[]) new Diff("@value", new DiffAction[0], new DiffAction[0], new DiffAction[] { added })
				.diff(new Phone[] { new Phone("home", "1") }, new Phone[0]);
		assertEquals("new-home", result[0].getStatus());
	}
}
