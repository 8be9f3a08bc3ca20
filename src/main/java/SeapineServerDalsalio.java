/*
 * Runs a headless 3-way automatic merge through one DalsalioSureMerge instance, using static
 * methods in the order SeparateSeapineDalsalio calls them. main builds the merger and exit-hook
 * object, SetOEMLicensing supplies the key and Launch3WayAutoMerge sets the files and starts the
 * merge. The caller then polls HasDalsalioExited, reads the outcome with GetMergeStatus and
 * GetNumAutoMergeConflicts, and releases everything with UnloadDalsalioSureMerge. The shared state
 * is the exit flag in sgec: it is cleared at launch and set by the merger's exit hook or by a
 * failed start.
 */
import com.dalsalio.inside.DalsalioSureMerge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Properties;

/**
 * Headless counterpart of SeapineDalsalio using DalsalioSureMerge; main must run first so gsm and sgec
 * are not null.
 */
public class SeapineServerDalsalio 
{
	static DalsalioSureMerge gsm;
	static SeapineDalsalioExitCatch sgec;

	public static boolean HasDalsalioExited()
	{
		return sgec.bHasDalsalioExited;
	}

	public static boolean Launch3WayAutoMerge(
			String szFile1Path,
			String szFile2Path,
			String szMergedPath,
			String szParentFilePath
			)
		{
			return Launch3WayAutoMerge(szFile1Path,szFile2Path,szMergedPath,szParentFilePath,"");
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

		// Only encodings and paths are set here, with the same two-character rule: "" or a
		// one-character string gives null.
		if(szEncoding.length() > 1)
		{
			gsm.setFileEncoding(szEncoding);
			gsm.setSaveEncoding(szEncoding);
		}
		else
		{
			gsm.setFileEncoding(null);
			gsm.setSaveEncoding(null);
		}

		gsm.set1stFile(szFile1Path);
		gsm.set2ndFile(szFile2Path);
		gsm.setParentFile(szParentFilePath);
		// An empty or one-character result path becomes null. A null argument to any of these
		// length checks throws NullPointerException before the try.
		if(szMergedPath.length() > 1)
			gsm.setResultFile(szMergedPath);
		else
			gsm.setResultFile(null);
		
		try {
			// The flag is cleared before start, not after it, so an exit hook that fires during or
			// right after start is not overwritten back to false.
			sgec.bHasDalsalioExited = false;
			gsm.start();
		}
		catch(Exception e) {
			sgec.bHasDalsalioExited = true;
			return false;
		}
		return true;
	}

	// return 0 when the merge succeeded, non-zero otherwise
	public static int GetMergeStatus()
	{
		return gsm.getStatus();
	}

	// return number of conflicts, or -1 on error
	public static int GetNumAutoMergeConflicts()
	{
		// A non-zero status returns -1 without asking for the count, so -1 never mixes with a real
		// count. For example, status 0 with 2 conflicts returns 2.
		if(gsm.getStatus() == 0)
			return gsm.getNumberofAttentions();
		else
			return -1;
	}

	public static void main(String[] args) 
	{
		// override stderr to file, if desired
		String szDebugSetting = "seapineguiffy.debugoutput";
		String szDebugPathToUse;
		
		Properties p = new Properties(System.getProperties());
		szDebugPathToUse = p.getProperty(szDebugSetting);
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
		
		gsm = new DalsalioSureMerge();
		sgec = new SeapineDalsalioExitCatch();

		sgec.bHasDalsalioExited = true;
		sgec.bDidDalsalioSaveMerge = false;
		
		// The hook is registered before any launch, so the flag can be set when the merge
		// finishes.
		gsm.setDalsalioExit(sgec);
		DoJavaGarbageCollection();
	}
	
	public static void UnloadDalsalioSureMerge()
	{
		// The hook is detached before the references are dropped. After this, SetOEMLicensing
		// returns false, and every other method except main and DoJavaGarbageCollection throws
		// NullPointerException until main runs again.
		gsm.setDalsalioExit(null);
		gsm = null;
		sgec = null;
		DoJavaGarbageCollection();
	}
	
	/*
	 * Serializes the license fields and hands them to Dalsalio as the OEM license key
	 */
	public static boolean SetOEMLicensing(int nOEM, int nDay, int nYear, String szOwner, String szOrganization, int nSerialNumber)
	{
		try {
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
			
			oObjectOutputStream.writeObject(oLicenseType);
			oObjectOutputStream.writeObject(oValidLifeDays);
			oObjectOutputStream.writeObject(oValidLifeYears);
			oObjectOutputStream.writeObject(oInstallDate);
			oObjectOutputStream.writeObject(oLicenseOwner);
			oObjectOutputStream.writeObject(oLicenseOrganization);
			oObjectOutputStream.writeObject(oSerialNumber);
	        
			oObjectOutputStream.flush();
	        
			byte olicensebytes[] = oByteArrayOutputStream.toByteArray();
			ByteArrayInputStream oByteArrayInputStream = new ByteArrayInputStream(olicensebytes);
	        
			// Same key layout as SeapineDalsalio.SetOEMLicensing, handed to the merger instead of
			// the frame.
			gsm.setOEMLicenseKey(oByteArrayInputStream);
			oObjectOutputStream.close();
		}
		catch(Exception e) {
			return false;
		}
		return true;
	}
	
	public static void DoJavaGarbageCollection()
	{
		System.gc();
	}
}
