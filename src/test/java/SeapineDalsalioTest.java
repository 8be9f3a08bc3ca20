/*
 * Drives the SeapineDalsalio entry points on small text files in a JUnit temporary directory:
 * command-line merges and diffs, window diffs and merges, a failed launch and a non-default
 * encoding. main runs once for the whole class, so every test shares that start and checks each
 * launch through the exit, visibility and conflict-count queries. find walks the Swing component
 * tree to reach the text area and the Save button.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SeapineDalsalioTest
{
	@TempDir
	Path dir;

	@BeforeAll
	static void start()
	{
		SeapineDalsalio.main(new String[0]);
	}

	String file(String name, String text) throws Exception
	{
		return Files.writeString(dir.resolve(name), text).toString();
	}

	String path(String name)
	{
		return dir.resolve(name).toString();
	}

	// Children first, so the Save button is found before a scroll bar's arrow buttons
	static <T extends Component> T find(Container container, Class<T> type)
	{
		for(Component c : container.getComponents())
			if(type.isInstance(c))
				return type.cast(c);
		// Then searches child containers depth-first in order, searching a matching subtree twice
		// to return its hit; null when the whole tree has none.
		for(Component c : container.getComponents())
			if(c instanceof Container && find((Container) c, type) != null)
				return find((Container) c, type);
		return null;
	}

	@Test
	void commandLineMerges() throws Exception
	{
		String one = file("one", "a\nb\nc\nd\ne\n"), two = file("two", "a\nb\nc\nd\nE\n");
		assertTrue(SeapineDalsalio.Launch2WayCLIMerge(one, two, path("merged2")));
		// Only the fifth line differs (e against E), so the two-way merge gives one conflict
		// block, wrapped in markers labelled with the two input paths.
		assertEquals(1, SeapineDalsalio.GetNumAutoMergeConflicts());
		assertEquals("a\nb\nc\nd\n<<<<<<< " + one + "\ne\n=======\nE\n>>>>>>> " + two + "\n", Files.readString(Path.of(path("merged2"))));
		assertTrue(SeapineDalsalio.sgec.bDidDalsalioSaveMerge);

		String three = file("three", "A\nb\nc\nd\ne\n");
		assertTrue(SeapineDalsalio.Launch3WayCLIMerge(three, two, path("merged3"), one));
		assertEquals(0, SeapineDalsalio.GetNumAutoMergeConflicts());
		assertEquals("A\nb\nc\nd\nE\n", Files.readString(Path.of(path("merged3"))));

		// Here one and four both change three's first line, to a and to X, giving one conflict;
		// with an empty result path bDidDalsalioSaveMerge stays false.
		assertTrue(SeapineDalsalio.Launch3WayAutoMerge(one, file("four", "X\nb\nc\nd\ne\n"), "", three));
		assertEquals(1, SeapineDalsalio.GetNumAutoMergeConflicts());
		assertFalse(SeapineDalsalio.sgec.bDidDalsalioSaveMerge);
		assertTrue(SeapineDalsalio.HasDalsalioExited());
	}

	@Test
	void commandLineDiffRunsTheViewer() throws Exception
	{
		// The viewer is a shell script that copies its first argument, the diff file, to report,
		// so the test can read what the viewer was given.
		String viewer = "sh " + file("viewer.sh", "cp \"$1\" " + path("report") + "\n");
		String one = file("one", "a\nb\nc\n"), two = file("two", "a\nB\nc\n");
		assertTrue(SeapineDalsalio.Launch2WayCLIDiff(one, two, viewer));
		assertTrue(SeapineDalsalio.HasDalsalioExited());
		String report = Files.readString(Path.of(path("report")));
		assertTrue(report.startsWith("--- " + one + "\n+++ " + two + "\n"), report);
		assertTrue(report.contains("\n-b\n+B\n"), report);

		// The next viewer run overwrites report; with two as parent, the diff against one turns B
		// back to b and the diff against three adds A.
		assertTrue(SeapineDalsalio.Launch3WayCLIDiff(one, file("three", "A\nb\nc\n"), viewer, two));
		report = Files.readString(Path.of(path("report")));
		assertTrue(report.contains("-B\n+b\n") && report.contains("+A\n"), report);
	}

	@Test
	void windowDiffShowsUntilClosed() throws Exception
	{
		assertTrue(SeapineDalsalio.Launch2WayGUIDiff(file("one", "a\nb\n"), file("two", "a\nB\n"), "left", "right"));
		assertTrue(SeapineDalsalio.IsDalsalioVisible());
		assertFalse(SeapineDalsalio.HasDalsalioExited());
		assertEquals("left - right", SeapineDalsalio.gf.getTitle());
		assertTrue(find(SeapineDalsalio.gf.getContentPane(), JTextArea.class).getText().contains("-b\n+B\n"));
		// Sends the close event on the event dispatch thread and waits, so closing has finished
		// before the exit and visibility checks.
		SwingUtilities.invokeAndWait(() -> SeapineDalsalio.gf.dispatchEvent(new WindowEvent(SeapineDalsalio.gf, WindowEvent.WINDOW_CLOSING)));
		assertTrue(SeapineDalsalio.HasDalsalioExited());
		assertFalse(SeapineDalsalio.IsDalsalioVisible());
	}

	@Test
	void windowMergeSavesTheEditedText() throws Exception
	{
		assertTrue(SeapineDalsalio.Launch3WayGUIMerge(file("one", "A\nb\nc\n"), file("two", "a\nb\nC\n"), "left", "right", path("merged"), file("parent", "a\nb\nc\n")));
		assertFalse(SeapineDalsalio.HasDalsalioExited());
		JTextArea area = find(SeapineDalsalio.gf.getContentPane(), JTextArea.class);
		assertEquals("A\nb\nC\n", area.getText());
		assertTrue(area.isEditable());
		// Edit and click run on the event dispatch thread; the merged file must then hold the
		// edited text, not the merge result.
		SwingUtilities.invokeAndWait(() -> {
			area.setText("edited\n");
			find(SeapineDalsalio.gf.getContentPane(), JButton.class).doClick();
		});
		assertEquals("edited\n", Files.readString(Path.of(path("merged"))));
		assertTrue(SeapineDalsalio.HasDalsalioExited());
		assertTrue(SeapineDalsalio.sgec.bDidDalsalioSaveMerge);
		assertFalse(SeapineDalsalio.IsDalsalioVisible());
	}

	@Test
	void missingInputFailsTheLaunch() throws Exception
	{
		assertFalse(SeapineDalsalio.Launch2WayGUIMerge(file("one", "a\n"), path("missing"), "left", "right", path("merged")));
		assertTrue(SeapineDalsalio.HasDalsalioExited());
		assertFalse(Files.exists(Path.of(path("merged"))));
	}

	@Test
	void encodingReadsAndWritesTheText() throws Exception
	{
		// é and ï are single ISO-8859-1 bytes; the merge must read and write in that encoding to
		// keep each byte and match the expected array.
		Path one = Files.write(dir.resolve("one"), "caf\u00e9\nx\nnaive\n".getBytes(StandardCharsets.ISO_8859_1));
		Path parent = Files.write(dir.resolve("parent"), "cafe\nx\nnaive\n".getBytes(StandardCharsets.ISO_8859_1));
		Path two = Files.write(dir.resolve("two"), "cafe\nx\nna\u00efve\n".getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(SeapineDalsalio.Launch3WayCLIMerge(one.toString(), two.toString(), path("merged"), parent.toString(), "ISO-8859-1"));
		assertArrayEquals("caf\u00e9\nx\nna\u00efve\n".getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(Path.of(path("merged"))));
	}
}
