/*
 * Checks the headless three-way auto-merge through SeapineServerDalsalio: a clean merge, a
 * conflicting one, a missing input and the licence call. main runs before each test, and results
 * are read back through the exit, status and conflict-count queries.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SeapineServerDalsalioTest
{
	@TempDir
	Path dir;

	@BeforeEach
	void start()
	{
		SeapineServerDalsalio.main(new String[0]);
	}

	String file(String name, String text) throws Exception
	{
		return Files.writeString(dir.resolve(name), text).toString();
	}

	@Test
	void cleanMergeTakesBothSides() throws Exception
	{
		String parent = file("parent", "a\nb\nc\nd\n");
		String result = dir.resolve("result").toString();
		assertTrue(SeapineServerDalsalio.Launch3WayAutoMerge(file("one", "A\nb\nc\nd\n"), file("two", "a\nb\nc\nD\n"), result, parent));
		assertTrue(SeapineServerDalsalio.HasDalsalioExited());
		assertEquals(0, SeapineServerDalsalio.GetMergeStatus());
		assertEquals(0, SeapineServerDalsalio.GetNumAutoMergeConflicts());
		assertEquals("A\nb\nc\nD\n", Files.readString(Path.of(result)));
	}

	@Test
	void conflictsAreMarkedAndCounted() throws Exception
	{
		String parent = file("parent", "a\nb\nc\nd\ne\n");
		String one = file("one", "1\nb\nc\nd\n1\n");
		String two = file("two", "2\nb\nc\nd\n2\n");
		String result = dir.resolve("result").toString();
		assertTrue(SeapineServerDalsalio.Launch3WayAutoMerge(one, two, result, parent));
		assertEquals(2, SeapineServerDalsalio.GetNumAutoMergeConflicts());
		assertEquals("<<<<<<< " + one + "\n1\n=======\n2\n>>>>>>> " + two + "\nb\nc\nd\n"
				+ "<<<<<<< " + one + "\n1\n=======\n2\n>>>>>>> " + two + "\n", Files.readString(Path.of(result)));
	}

	@Test
	void missingInputFailsTheStatus() throws Exception
	{
		String result = dir.resolve("result").toString();
		// The second input has no file: the status is nonzero, the count is -1 and no result file
		// is written.
		SeapineServerDalsalio.Launch3WayAutoMerge(file("one", "a\n"), dir.resolve("missing").toString(), result, file("parent", "a\n"));
		assertTrue(SeapineServerDalsalio.HasDalsalioExited());
		assertNotEquals(0, SeapineServerDalsalio.GetMergeStatus());
		assertEquals(-1, SeapineServerDalsalio.GetNumAutoMergeConflicts());
		assertFalse(Files.exists(Path.of(result)));
	}

	@Test
	void licenceIsRefused()
	{
		assertFalse(SeapineServerDalsalio.SetOEMLicensing(1, 30, 1, "owner", "organization", 5));
	}
}
