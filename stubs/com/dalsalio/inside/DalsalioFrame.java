/*
 * Stand-in for the Dalsalio diff/merge library (com.dalsalio.inside), which can't be had here:
 * the diff/merge window, with only the members that this project calls. JGit does the diffs and
 * merges; the window is a plain text area and draws no bars.
 */
package com.dalsalio.inside;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.HistogramDiff;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.merge.MergeChunk.ConflictState;
import org.eclipse.jgit.merge.MergeResult;

/**
 * Compares or merges two files, or two files against their parent, in this window or, with auto-diff
 * or auto-merge, without it.
 */
public class DalsalioFrame extends JFrame
{
	private boolean toolBar, editBar, optsBar, styleBar, viewsBar, comparEditBar, navigationBar;
	private int saveSettings;
	private String fileEncoding, saveEncoding;
	private String firstFile, secondFile, parentFile, resultFile, h1, h2;
	private boolean allowMerges, autoDiff, autoMerge;
	private String viewerCommand;
	private DalsalioExit exit;
	private int attentions;

	public DalsalioFrame(boolean standalone)
	{
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				exit(false);
			}
		});
		resetSavedSettings();
	}

	public void resetSavedSettings()
	{
		toolBar = editBar = optsBar = styleBar = viewsBar = comparEditBar = navigationBar = true;
		fileEncoding = saveEncoding = null;
		firstFile = secondFile = parentFile = resultFile = h1 = h2 = null;
		autoDiff = autoMerge = false;
		viewerCommand = null;
	}

	public void setSaveSettings(int settings) { saveSettings = settings; }
	public void setToolBarVisible(boolean visible) { toolBar = visible; }
	public void setEditBarVisible(boolean visible) { editBar = visible; }
	public void setOptsBarVisible(boolean visible) { optsBar = visible; }
	public void setStyleBarVisible(boolean visible) { styleBar = visible; }
	public void setViewsBarVisible(boolean visible) { viewsBar = visible; }
	public void setComparEditBarVisible(boolean visible) { comparEditBar = visible; }
	public void setNavigationBarVisible(boolean visible) { navigationBar = visible; }
	public void setFileEncoding(String encoding) { fileEncoding = encoding; }
	public void setSaveEncoding(String encoding) { saveEncoding = encoding; }
	public void set1stFile(String path) { firstFile = path; }
	public void set2ndFile(String path) { secondFile = path; }
	public void setParentFile(String path) { parentFile = path; }
	public void setResultFile(String path) { resultFile = path; }
	public void setH1(String header) { h1 = header; }
	public void setH2(String header) { h2 = header; }
	public void setAllowMerges(boolean allow) { allowMerges = allow; }
	public void setAutoMerg(boolean auto) { autoMerge = auto; }
	public void setDalsalioExit(DalsalioExit hook) { exit = hook; }

	public void setAutoDiff(boolean auto, String command)
	{
		autoDiff = auto;
		viewerCommand = command;
	}

	/** The number of conflict blocks of the last merge. */
	public int getNumberofAttentions() { return attentions; }

	/** The licence check: every key is refused. */
	public void setOEMLicenseKey(InputStream key) throws IOException
	{
		throw new IOException("OEM licence key refused");
	}

	/**
	 * The unified diff of the first file against the second, or of the parent against each; shown in
	 * this window, or handed to the viewer command in a temporary file.
	 */
	public void compareFiles(boolean gui) throws IOException, InterruptedException
	{
		Charset in = DalsalioSureMerge.charset(fileEncoding), out = DalsalioSureMerge.charset(saveEncoding);
		RawText first = DalsalioSureMerge.read(firstFile, in, out), second = DalsalioSureMerge.read(secondFile, in, out);
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		if(parentFile == null)
			diff(first(), first, second(), second, out, report);
		else
		{
			RawText parent = DalsalioSureMerge.read(parentFile, in, out);
			diff(parentFile, parent, first(), first, out, report);
			diff(parentFile, parent, second(), second, out, report);
		}
		if(gui)
			show(report.toString(out), false);
		else
		{
			if(autoDiff)
			{
				Path file = Files.createTempFile("dalsalio", ".diff");
				file.toFile().deleteOnExit();
				Files.write(file, report.toByteArray());
				List<String> command = new ArrayList<>(Arrays.asList(viewerCommand.trim().split("\\s+")));
				command.add(file.toString());
				new ProcessBuilder(command).inheritIO().start().waitFor();
			}
			exit(false);
		}
	}

	/**
	 * Merges three-way when a parent is set, else two-way with every differing block a conflict;
	 * the result is edited in this window and saved, or written at once with auto-merge.
	 */
	public void mergeFiles(boolean gui) throws IOException
	{
		Charset in = DalsalioSureMerge.charset(fileEncoding), out = DalsalioSureMerge.charset(saveEncoding);
		RawText first = DalsalioSureMerge.read(firstFile, in, out), second = DalsalioSureMerge.read(secondFile, in, out);
		ByteArrayOutputStream merged = new ByteArrayOutputStream();
		if(parentFile != null)
			attentions = DalsalioSureMerge.merge(DalsalioSureMerge.read(parentFile, in, out), first, second,
					List.of(parentFile, first(), second()), out, merged);
		else
		{
			MergeResult<RawText> result = new MergeResult<>(List.of(first, first, second));
			int line = 0;
			for(Edit edit : diff(first, second))
			{
				result.add(1, line, edit.getBeginA(), ConflictState.NO_CONFLICT);
				result.add(1, edit.getBeginA(), edit.getEndA(), ConflictState.FIRST_CONFLICTING_RANGE);
				result.add(2, edit.getBeginB(), edit.getEndB(), ConflictState.NEXT_CONFLICTING_RANGE);
				line = edit.getEndA();
			}
			result.add(1, line, first.size(), ConflictState.NO_CONFLICT);
			attentions = DalsalioSureMerge.write(result, List.of(first(), first(), second()), out, merged);
		}
		if(gui)
			show(merged.toString(out), true);
		else
		{
			boolean saved = autoMerge && resultFile != null;
			if(saved)
				Files.write(Path.of(resultFile), merged.toByteArray());
			exit(saved);
		}
	}

	private String first() { return h1 != null ? h1 : firstFile; }
	private String second() { return h2 != null ? h2 : secondFile; }

	private void exit(boolean saved)
	{
		if(exit != null)
			exit.exithook(saved);
	}

	private static EditList diff(RawText a, RawText b)
	{
		return new HistogramDiff().diff(RawTextComparator.DEFAULT, a, b);
	}

	private static void diff(String labelA, RawText a, String labelB, RawText b, Charset cs, ByteArrayOutputStream report)
			throws IOException
	{
		report.write(("--- " + labelA + "\n+++ " + labelB + "\n").getBytes(cs));
		DiffFormatter formatter = new DiffFormatter(report);
		formatter.format(diff(a, b), a, b);
		formatter.flush();
	}

	/** Replaces the window's content with the text, editable with a Save button for a merge. */
	private void show(String text, boolean merge)
	{
		getContentPane().removeAll();
		JTextArea area = new JTextArea(text);
		area.setEditable(merge && allowMerges);
		add(new JScrollPane(area));
		if(merge)
		{
			JButton save = new JButton("Save");
			save.addActionListener(e -> {
				try
				{
					Files.write(Path.of(resultFile), area.getText().getBytes(DalsalioSureMerge.charset(saveEncoding)));
				}
				catch(IOException ex)
				{
					throw new UncheckedIOException(ex);
				}
				setVisible(false);
				exit(true);
			});
			add(save, BorderLayout.SOUTH);
		}
		setTitle(parentFile == null ? first() + " - " + second() : first() + " - " + parentFile + " - " + second());
		setSize(800, 600);
		revalidate();
		setVisible(true);
		toFront();
	}
}
