/*
 * Drives one shared Dalsalio frame from static methods, so a caller can start a 2- or 3-way
 * comparison or merge, either in a window or in command-line mode, and then poll until it ends.
 * main builds the frame and the exit-hook object. Every full Launch overload then resets the
 * frame, sets encodings, file paths, merge flags and, for window modes, headers, clears the exit
 * flag and starts the run. The exit flag in sgec is the state shared with the frame: launches
 * clear it, and the frame's exit hook, a failed launch or HideDalsalio set it again, while callers
 * wait on HasDalsalioExited.
 */
import com.dalsalio.inside.DalsalioFrame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Properties;

import javax.swing.UIManager;

/**
 * Static facade over a single DalsalioFrame; main must run before any other method, since gf and
 * sgec stay null until then.
 */
public class SeapineDalsalio {
	/**
	 * The single frame reused by every launch, so each launch sets every input it relies on
	 * explicitly, including null for the paths it does not use.
	 */
	static DalsalioFrame gf;
	/**
	 * Holds the volatile flags written by the frame's exit hook and read by polling callers, which
	 * may be on another thread.
	 */
	static SeapineDalsalioExitCatch sgec;

	public static void ShowDalsalio()
	{
		gf.setVisible(true);
		// Showing the window again counts as a new session, so the flag is cleared and pollers
		// wait for the next exit or HideDalsalio.
		sgec.bHasDalsalioExited = false;
	}
	
	/**
	 * Hiding the window is treated as an exit, so callers polling HasDalsalioExited stop waiting.
	 */
	public static void HideDalsalio()
	{
		gf.setVisible(false);
		sgec.bHasDalsalioExited = true;
	}
	
	public static boolean IsDalsalioVisible()
	{
		return gf.isVisible();
	}
	
	public static void BringDalsalioToTop()
	{
		// toFront is only requested while the window is shown; a hidden frame stays hidden and is
		// not raised.
		if(IsDalsalioVisible() == true)
			gf.toFront();
	}
	
	/**
	 * True before any launch, after a failed launch, after HideDalsalio and after the exit hook
	 * fires; false while a launch is in progress.
	 */
	public static boolean HasDalsalioExited()
	{
		return sgec.bHasDalsalioExited;
	}

	/**
	 * The shorter overloads pass "" as the encoding, which the full overload turns into null
	 * encodings.
	 */
	public static boolean Launch2WayGUIDiff(
			String szFile1Path,
			String szFile2Path,
			String szFile1Header,
			String szFile2Header)
		{
			return Launch2WayGUIDiff(szFile1Path, szFile2Path, szFile1Header,szFile2Header,"");
		}
	
	public static boolean Launch2WayGUIDiff(
		String szFile1Path,
		String szFile2Path,
		String szFile1Header, 
		String szFile2Header, 
		String szEncoding)
	{
		DoJavaGarbageCollection();
			
		// The frame is reset first, then every toolbar except navigation is hidden, so of these
		// seven bars only the navigation bar is left visible.
		gf.resetSavedSettings();
		gf.setToolBarVisible(false);
		gf.setEditBarVisible(false);
		gf.setOptsBarVisible(false);
		gf.setStyleBarVisible(false);
		gf.setViewsBarVisible(false);
		gf.setComparEditBarVisible(false);
		gf.setNavigationBarVisible(true);

		// A value counts only if it has at least two characters: "" or a one-character string
		// gives null, while "UTF-8" sets both the read and the save encoding. A null encoding
		// throws NullPointerException here, before the try, so the caller gets the exception
		// instead of false.
		if(szEncoding.length() > 1)
		{
			gf.setFileEncoding(szEncoding);
			gf.setSaveEncoding(szEncoding);
		}
		else
		{
			gf.setFileEncoding(null);
			gf.setSaveEncoding(null);
		}
		
		gf.set1stFile(szFile1Path);
		gf.set2ndFile(szFile2Path);
		// A 2-way diff has no parent or result file; both are set to null explicitly so paths from
		// an earlier 3-way or merge launch on the shared frame are replaced.
		gf.setParentFile(null);
		gf.setResultFile(null);
		
		// Headers follow the same length rule as the encoding: "A" gives null, "Base" is passed to
		// the frame.
		if(szFile1Header.length() > 1)
			gf.setH1(szFile1Header);
		else
			gf.setH1(null);
		
		if(szFile2Header.length() > 1)
			gf.setH2(szFile2Header);
		else
			gf.setH2(null);

		// Diff launches turn merges off and merge launches turn them on, so each launch sets this
		// flag itself rather than relying on the previous one.
		gf.setAllowMerges(false);
		
		try
		{
			// The flag is cleared before the call, not after it, so an exit hook that fires during
			// or right after compareFiles is not overwritten back to false, which would leave
			// pollers waiting forever. Any Exception is caught, but an Error is not.
			sgec.bHasDalsalioExited = false;
			gf.compareFiles(true);
		}
		catch(Exception e)
		{
			// A failed launch puts the flag back to true, so a caller polling HasDalsalioExited
			// does not wait for a session that never started.
			sgec.bHasDalsalioExited = true;
			return false;
		}
		
		return true;
	}
	
	public static boolean Launch3WayGUIDiff(
			String szFile1Path,
			String szFile2Path,
			String szFile1Header, 
			String szFile2Header, 
			String szParentFilePath
			)
		{
			return Launch3WayGUIDiff(szFile1Path, szFile2Path, szFile1Header, szFile2Header, szParentFilePath,"");
		}
	
	public static boolean Launch3WayGUIDiff(
			String szFile1Path,
			String szFile2Path,
			String szFile1Header,
			String szFile2Header,
			String szParentFilePath,
			String szEncoding)
		{
			DoJavaGarbageCollection();
			
			gf.resetSavedSettings();
			gf.setToolBarVisible(false);
			gf.setEditBarVisible(false);
			gf.setOptsBarVisible(false);
			gf.setStyleBarVisible(false);
			gf.setViewsBarVisible(false);
			gf.setComparEditBarVisible(false);
			gf.setNavigationBarVisible(true);
	
			if(szEncoding.length() > 1)
			{
				gf.setFileEncoding(szEncoding);
				gf.setSaveEncoding(szEncoding);
			}
			else
			{
				gf.setFileEncoding(null);
				gf.setSaveEncoding(null);
			}
			
			gf.set1stFile(szFile1Path);
			gf.set2ndFile(szFile2Path);
			// The only difference from the 2-way diff: the parent path is passed through, while
			// the result file stays null.
			gf.setParentFile(szParentFilePath);
			gf.setResultFile(null);
			
			if(szFile1Header.length() > 1)
				gf.setH1(szFile1Header);
			else
				gf.setH1(null);
			
			if(szFile2Header.length() > 1)
				gf.setH2(szFile2Header);
			else
				gf.setH2(null);
	
			gf.setAllowMerges(false);
			
			try
			{
				sgec.bHasDalsalioExited = false;
	
				gf.compareFiles(true);
			}
			catch(Exception e)
			{
				sgec.bHasDalsalioExited = true;
				return false;
			}
			
			return true;
		}

	/*
	 * Launch2WayGUIMerge ... launches a GUI merge window for 2 files
	 * and sends the result to the given merged file path
	 */
	public static boolean Launch2WayGUIMerge(
			String szFile1Path,
			String szFile2Path,
			String szFile1Header,
			String szFile2Header,
			String szMergedPath
			)
		{
			return Launch2WayGUIMerge(szFile1Path, szFile2Path, szFile1Header, szFile2Header, szMergedPath,"");
		}
	
	public static boolean Launch2WayGUIMerge(
		String szFile1Path,
		String szFile2Path,
		String szFile1Header,
		String szFile2Header,
		String szMergedPath,
		String szEncoding)
	{
		DoJavaGarbageCollection();
		gf.resetSavedSettings();
		gf.setToolBarVisible(false);
		gf.setEditBarVisible(false);
		gf.setOptsBarVisible(false);
		gf.setStyleBarVisible(false);
		gf.setViewsBarVisible(false);
		gf.setComparEditBarVisible(false);
		gf.setNavigationBarVisible(true);

		if(szEncoding.length() > 1)
		{
			gf.setFileEncoding(szEncoding);
			gf.setSaveEncoding(szEncoding);
		}
		else
		{
			gf.setFileEncoding(null);
			gf.setSaveEncoding(null);
		}

		gf.set1stFile(szFile1Path);
		gf.set2ndFile(szFile2Path);
		// Merge launches set a result path and allow merges, where the diff launches leave the
		// result null and merges off.
		gf.setResultFile(szMergedPath);
		gf.setParentFile(null);
		
		if(szFile1Header.length() > 1)
			gf.setH1(szFile1Header);
		else
			gf.setH1(null);
		
		if(szFile2Header.length() > 1)
			gf.setH2(szFile2Header);
		else
			gf.setH2(null);

		gf.setAllowMerges(true);
		
		try
		{
			sgec.bHasDalsalioExited = false;

			// mergeFiles is called here instead of compareFiles. It gets true, the same argument
			// the window diffs pass, while the command-line launches pass false.
			gf.mergeFiles(true);
		}
		catch(Exception e)
		{
			sgec.bHasDalsalioExited = true;
			return false;
		}
		
		return true;
	}

	public static boolean Launch3WayGUIMerge(
			String szFile1Path,
			String szFile2Path,
			String szFile1Header,
			String szFile2Header,
			String szMergedPath,
			String szParentFilePath
			)
		{
			return Launch3WayGUIMerge(szFile1Path, szFile2Path, szFile1Header, szFile2Header, szMergedPath,
				    szParentFilePath,"");
		}
		
		public static boolean Launch3WayGUIMerge(
			String szFile1Path,
			String szFile2Path,
			String szFile1Header, 
			String szFile2Header, 
		    String szMergedPath, 
		    String szParentFilePath,
		    String szEncoding)
		{
			DoJavaGarbageCollection();
			gf.resetSavedSettings();
			gf.setToolBarVisible(false);
			gf.setEditBarVisible(false);
			gf.setOptsBarVisible(false);
			gf.setStyleBarVisible(false);
			gf.setViewsBarVisible(false);
			gf.setComparEditBarVisible(false);
			gf.setNavigationBarVisible(true);

			if(szEncoding.length() > 1)
			{
				gf.setFileEncoding(szEncoding);
				gf.setSaveEncoding(szEncoding);
			}
			else
			{
				gf.setFileEncoding(null);
				gf.setSaveEncoding(null);
			}

			gf.set1stFile(szFile1Path);
			gf.set2ndFile(szFile2Path);
			// All four paths are set: the two inputs, the common parent and the merged result.
			gf.setParentFile(szParentFilePath);			
			gf.setResultFile(szMergedPath);
			
			if(szFile1Header.length() > 1)
				gf.setH1(szFile1Header);
			else
				gf.setH1(null);
			
			if(szFile2Header.length() > 1)
				gf.setH2(szFile2Header);
			else
				gf.setH2(null);

			gf.setAllowMerges(true);
			
			try
			{
				sgec.bHasDalsalioExited = false;
				
				gf.mergeFiles(true);
			}
			catch(Exception e)
			{
				sgec.bHasDalsalioExited = true;
				return false;
			}
			
			return true;
		}

	public static boolean Launch2WayCLIDiff(
			String szFile1Path,
			String szFile2Path,
	        String szDiffViewerLaunchCommand
		)
	{
		return Launch2WayCLIDiff(szFile1Path,szFile2Path,szDiffViewerLaunchCommand,"");
	}
	
	/**
	 * Command-line style diff: no toolbars are configured; setAutoDiff hands the viewer command to
	 * Dalsalio and compareFiles(false) runs it without the GUI window.
	 */
	public static boolean Launch2WayCLIDiff(
		String szFile1Path,
		String szFile2Path,
        String szDiffViewerLaunchCommand,
        String szEncoding)
	{
		DoJavaGarbageCollection();
		gf.resetSavedSettings();
		// The command-line launches call setSaveSettings(0) right after the reset. They set no
		// toolbar or header state.
		gf.setSaveSettings(0);
		
		if(szEncoding.length() > 1)
		{
			gf.setFileEncoding(szEncoding);
			gf.setSaveEncoding(szEncoding);
		}
		else
		{
			gf.setFileEncoding(null);
			gf.setSaveEncoding(null);
		}

		gf.set1stFile(szFile1Path);
		gf.set2ndFile(szFile2Path);
		gf.setParentFile(null);
		gf.setResultFile(null);
		
		// The viewer command goes to the frame with auto-diff on. Auto-merge is turned off so that
		// a flag left by an earlier command-line merge on the shared frame does not apply.
		gf.setAutoDiff(true, szDiffViewerLaunchCommand);
		gf.setAutoMerg(false);
		
		try {
			sgec.bHasDalsalioExited = false;

			gf.compareFiles(false);
		}
		catch(Exception e) {
			sgec.bHasDalsalioExited = true;
			return false;
		}
		return true;
	}
	
	public static boolean Launch3WayCLIDiff(
			String szFile1Path,
			String szFile2Path,
	        String szDiffViewerLaunchCommand,
	        String szParentFilePath
		)
	{
		return Launch3WayCLIDiff(szFile1Path, szFile2Path, szDiffViewerLaunchCommand, szParentFilePath,"");
	}
	
	public static boolean Launch3WayCLIDiff(
			String szFile1Path,
			String szFile2Path,
		    String szDiffViewerLaunchCommand,
		    String szParentFilePath,
		    String szEncoding)
	{
		gf.resetSavedSettings();
		gf.setSaveSettings(0);
		
		if(szEncoding.length() > 1)
		{
			gf.setFileEncoding(szEncoding);
			gf.setSaveEncoding(szEncoding);
		}
		else
		{
			gf.setFileEncoding(null);
			gf.setSaveEncoding(null);
		}

		gf.set1stFile(szFile1Path);
		gf.set2ndFile(szFile2Path);
		// Same setup as the 2-way command-line diff, but with the parent path set.
		gf.setParentFile(szParentFilePath);
		gf.setResultFile(null);
		
		gf.setAutoDiff(true, szDiffViewerLaunchCommand);
		gf.setAutoMerg(false);
		
		try {
			sgec.bHasDalsalioExited = false;

			gf.compareFiles(false);
		}
		catch(Exception e) {
			sgec.bHasDalsalioExited = true;
			return false;
		}
		return true;
	}

	public static boolean Launch2WayCLIMerge(
			String szFile1Path,
			String szFile2Path,
			String szMergedPath
		)
	{
		return Launch2WayCLIMerge(szFile1Path, szFile2Path, szMergedPath,"");
	}
	
	public static boolean Launch2WayCLIMerge(
		String szFile1Path,
		String szFile2Path,
	    String szMergedPath,
	    String szEncoding)
	{
		DoJavaGarbageCollection();
		gf.resetSavedSettings();
		gf.setSaveSettings(0);
		
		if(szEncoding.length() > 1)
		{
			gf.setFileEncoding(szEncoding);
			gf.setSaveEncoding(szEncoding);
		}
		else
		{
			gf.setFileEncoding(null);
			gf.setSaveEncoding(null);
		}

		gf.set1stFile(szFile1Path);
		gf.set2ndFile(szFile2Path);
		gf.setResultFile(szMergedPath);
		gf.setParentFile(null);

		// Merge mode turns auto-diff off with no command and turns auto-merge on. The merged path
		// is passed as given, so "" reaches the frame unchanged, unlike in Launch3WayAutoMerge.
		gf.setAutoDiff(false, null);
		gf.setAutoMerg(true);
		
		try {
			sgec.bHasDalsalioExited = false;

			gf.mergeFiles(false);
		}
		catch(Exception e) {
			sgec.bHasDalsalioExited = true;
			return false;
		}
		return true;
	}

	public static boolean Launch3WayCLIMerge(
			String szFile1Path,
			String szFile2Path,
			String szMergedPath,
			String szParentFilePath
		)
	{
		return Launch3WayCLIMerge(szFile1Path, szFile2Path, szMergedPath, szParentFilePath,"");
	}
	
	public static boolean Launch3WayCLIMerge(
		String szFile1Path,
		String szFile2Path,
		String szMergedPath,
		String szParentFilePath,
	    String szEncoding)
	{
		DoJavaGarbageCollection();
		gf.resetSavedSettings();
		gf.setSaveSettings(0);
		
		if(szEncoding.length() > 1)
		{
			gf.setFileEncoding(szEncoding);
			gf.setSaveEncoding(szEncoding);
		}
		else
		{
			gf.setFileEncoding(null);
			gf.setSaveEncoding(null);
		}

		gf.set1stFile(szFile1Path);
		gf.set2ndFile(szFile2Path);
		gf.setParentFile(szParentFilePath);
		// The result path is used exactly as given. Launch3WayAutoMerge is the variant that maps a
		// short path to null.
		gf.setResultFile(szMergedPath);

		gf.setAutoDiff(false, null);
		gf.setAutoMerg(true);
		
		try {
			sgec.bHasDalsalioExited = false;

			gf.mergeFiles(false);
		}
		catch(Exception e) {
			sgec.bHasDalsalioExited = true;
			return false;
		}
		return true;
	}

	public static boolean Launch3WayAutoMerge(
			String szFile1Path,
			String szFile2Path,
			String szMergedPath,
			String szParentFilePath
			)
		{
			return Launch3WayAutoMerge(szFile1Path, szFile2Path, szMergedPath, szParentFilePath, "");
		}
		
	public static boolean Launch3WayAutoMerge(
			String szFile1Path,
			String szFile2Path,
			String szMergedPath,
			String szParentFilePath,
		    String szEncoding
			)
	{
		DoJavaGarbageCollection();
		gf.resetSavedSettings();

		gf.setSaveSettings(0);

		if(szEncoding.length() > 1)
		{
			gf.setFileEncoding(szEncoding);
			gf.setSaveEncoding(szEncoding);
		}
		else
		{
			gf.setFileEncoding(null);
			gf.setSaveEncoding(null);
		}

		gf.set1stFile(szFile1Path);
		gf.set2ndFile(szFile2Path);
		gf.setParentFile(szParentFilePath);
		// A result path shorter than two characters becomes null: "" gives null, "out.txt" is
		// used. A null path throws NullPointerException here, before the try.
		if(szMergedPath.length() > 1)
			gf.setResultFile(szMergedPath);
		else
			gf.setResultFile(null);
		gf.setAutoDiff(false, null);
		gf.setAutoMerg(true);
		
		try {
			sgec.bHasDalsalioExited = false;
			gf.mergeFiles(false);
		}
		catch(Exception e) {
			sgec.bHasDalsalioExited = true;
			return false;
		}
		return true;
	}
	
	// return number of conflicts needing attention after an automatic merge
	public static int GetNumAutoMergeConflicts()
	{
		// Reads the count directly from the shared frame with no status check, unlike the server
		// variant, which returns -1 when its merge status is non-zero.
		return gf.getNumberofAttentions();
	}


	/**
	 * Must run once before any other method, because it fills gf and sgec; args is not read.
	 */
	public static void main(String[] args) 
	{
		// override stderr to file, if desired
		String szDebugSetting = "seapineguiffy.debugoutput";
		String szDebugPathToUse;
		
		// System properties serve as the defaults, so getProperty finds a value given on the
		// command line as -Dseapineguiffy.debugoutput=path.
		Properties p = new Properties(System.getProperties());
		szDebugPathToUse = p.getProperty(szDebugSetting);
		// A path of at least two characters redirects stderr to that file in append mode, so
		// output from earlier runs is kept. If opening the file fails, setErr is never reached and
		// the message goes to the original stderr.
		if(szDebugPathToUse != null && szDebugPathToUse.length() > 1) {
			try {
				File f = new File(szDebugPathToUse);
				if(!f.exists())
					f.createNewFile();
				PrintStream out = new PrintStream(new FileOutputStream(f, true));
				System.setErr(out);
			}
			catch(Throwable t) {
				System.err.println("Error overriding stderr to file.");
				t.printStackTrace(System.err);
			}
		}
		
		try {
			// The look and feel is set before the frame is built, so its Swing components pick it
			// up. Any failure is ignored and the default look and feel stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
			catch(Exception e) { }
		
		
		gf = new DalsalioFrame(true);
		sgec = new SeapineDalsalioExitCatch();
		
		// Starts in the exited state so HasDalsalioExited is true until a launch clears it.
		sgec.bHasDalsalioExited = true;
		sgec.bDidDalsalioSaveMerge = false;
		
		// The exit hook is registered so closing Dalsalio updates the flags that callers poll.
		gf.setDalsalioExit(sgec);
		DoJavaGarbageCollection();
	}
	
	/*
	 * Serializes the license fields and hands them to Dalsalio as the OEM license key
	 */
	public static boolean SetOEMLicensing(int nOEM, int nDay, int nYear, String szOwner, String szOrganization, int nSerialNumber)
	{
		try {
			// The install date written into the key is the moment this method runs; it is not a
			// parameter.
			Date oDate = new Date();
	       
			Integer oLicenseType = nOEM;
			Integer oValidLifeDays = nDay;
			Integer oValidLifeYears = nYear;
			Date oInstallDate = oDate;
			String  oLicenseOwner = szOwner;
			String  oLicenseOrganization = szOrganization;
			Integer oSerialNumber = nSerialNumber;
	        
			ByteArrayOutputStream oByteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream   oObjectOutputStream = new ObjectOutputStream (oByteArrayOutputStream);
			
			// The seven values are written in this fixed order, with the ints boxed as Integer
			// objects. Changing the order or a type changes the bytes the frame receives as the
			// key. A null owner or organization is written as a null reference.
			oObjectOutputStream.writeObject(oLicenseType);
			oObjectOutputStream.writeObject(oValidLifeDays);
			oObjectOutputStream.writeObject(oValidLifeYears);
			oObjectOutputStream.writeObject(oInstallDate);
			oObjectOutputStream.writeObject(oLicenseOwner);
			oObjectOutputStream.writeObject(oLicenseOrganization);
			oObjectOutputStream.writeObject(oSerialNumber);
	        
			// flush moves any bytes still buffered in the ObjectOutputStream into the byte array;
			// without it toByteArray could return an incomplete stream.
			oObjectOutputStream.flush();
	        
			byte olicensebytes[] = oByteArrayOutputStream.toByteArray();
			ByteArrayInputStream oByteArrayInputStream = new ByteArrayInputStream(olicensebytes);
	        
			// The frame gets an input stream over the array returned by toByteArray, which is a
			// copy, so closing the object stream afterwards does not affect it.
			gf.setOEMLicenseKey(oByteArrayInputStream);
			oObjectOutputStream.close();
		}
		catch(Exception e) {
			// Any Exception, including one from setOEMLicenseKey, gives false. True means only
			// that the key was handed over without an exception.
			return false;
		}
		return true;
	}
	
	/**
	 * Called before launches and after setup; System.gc only asks the JVM to collect and may do
	 * nothing.
	 */
	public static void DoJavaGarbageCollection()
	{
		System.gc();
	}
}
