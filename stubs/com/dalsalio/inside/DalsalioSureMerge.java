/*
 * Stand-in for the Dalsalio diff/merge library (com.dalsalio.inside), which can't be had here:
 * only the members that this project calls. JGit does the merge.
 */
package com.dalsalio.inside;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.merge.MergeAlgorithm;
import org.eclipse.jgit.merge.MergeChunk;
import org.eclipse.jgit.merge.MergeFormatter;
import org.eclipse.jgit.merge.MergeResult;

/**
 * Headless three-way merge: start() merges the parent, first and second files into the result file.
 */
public class DalsalioSureMerge
{
	private String fileEncoding, saveEncoding;
	private String firstFile, secondFile, parentFile, resultFile;
	private DalsalioExit exit;
	private int status, attentions;

	public void setFileEncoding(String encoding) { fileEncoding = encoding; }
	public void setSaveEncoding(String encoding) { saveEncoding = encoding; }
	public void set1stFile(String path) { firstFile = path; }
	public void set2ndFile(String path) { secondFile = path; }
	public void setParentFile(String path) { parentFile = path; }
	public void setResultFile(String path) { resultFile = path; }
	public void setDalsalioExit(DalsalioExit hook) { exit = hook; }

	/** 0 after a merge that read and wrote all it had to, 1 when a file or an encoding failed. */
	public int getStatus() { return status; }

	/** The number of conflict blocks of the last merge. */
	public int getNumberofAttentions() { return attentions; }

	/** The licence check: every key is refused. */
	public void setOEMLicenseKey(InputStream key) throws IOException
	{
		throw new IOException("OEM licence key refused");
	}

	/**
	 * Merges and, when a result file is set, writes it; failures go to the status, and the exit
	 * hook is called in every case.
	 */
	public void start()
	{
		boolean saved = false;
		attentions = 0;
		try
		{
			Charset in = charset(fileEncoding), out = charset(saveEncoding);
			ByteArrayOutputStream merged = new ByteArrayOutputStream();
			attentions = merge(read(parentFile, in, out), read(firstFile, in, out), read(secondFile, in, out),
					List.of(parentFile, firstFile, secondFile), out, merged);
			if(resultFile != null)
			{
				Files.write(Path.of(resultFile), merged.toByteArray());
				saved = true;
			}
			status = 0;
		}
		catch(IOException | RuntimeException e)
		{
			status = 1;
		}
		finally
		{
			if(exit != null)
				exit.exithook(saved);
		}
	}

	/** A charset by name; null is the platform default. */
	static Charset charset(String name)
	{
		return name == null ? Charset.defaultCharset() : Charset.forName(name);
	}

	/** Reads a file's text in one encoding and holds it in another. */
	static RawText read(String path, Charset in, Charset out) throws IOException
	{
		return new RawText(new String(Files.readAllBytes(Path.of(path)), in).getBytes(out));
	}

	/**
	 * Merges three-way and writes the text with conflict markers labelled parent, first, second;
	 * returns the number of conflict blocks.
	 */
	static int merge(RawText parent, RawText first, RawText second, List<String> labels, Charset cs,
			OutputStream out) throws IOException
	{
		return write(new MergeAlgorithm().merge(RawTextComparator.DEFAULT, parent, first, second), labels, cs, out);
	}

	/** Writes a merge result with conflict markers and returns the number of conflict blocks. */
	static int write(MergeResult<RawText> result, List<String> labels, Charset cs, OutputStream out)
			throws IOException
	{
		new MergeFormatter().formatMerge(out, result, labels, cs);
		int blocks = 0;
		for(MergeChunk chunk : result)
			if(chunk.getConflictState() == MergeChunk.ConflictState.FIRST_CONFLICTING_RANGE)
				blocks++;
		return blocks;
	}
}
