/**
 * Command-line entry point that turns argv into one Dalsalio session and turns its outcome into
 * the process exit code. argv[0] to argv[5] are the license fields, argv[6] is the mode and
 * argv[7] the encoding, and the mode's paths, headers or viewer command follow from argv[8].
 * servermerge3 goes through the headless SeapineServerDalsalio and exits with the conflict count,
 * a negated status or -999 when licensing fails. Every other mode goes through SeapineDalsalio,
 * waits for the session to end and exits with 0, or with 1 on bad input or failure.
 */
public class SeparateSeapineDalsalio 
{
 	public static void main(String argv[])
 	{
 		if(argv.length < 9)
 		{
 			System.out.println("Invalid argument.");
 			System.exit(1);
 			return;
 		}
 		
		// Integer.valueOf throws NumberFormatException on a non-numeric field. It is not caught,
		// so the run ends with a stack trace rather than one of the exit codes below.
		int nOEM = Integer.valueOf(argv[0]).intValue();
		int nDay = Integer.valueOf(argv[1]).intValue();
		int nYear = Integer.valueOf(argv[2]).intValue();
		String szOwner = argv[3];
		String szOrganization = argv[4];
		int nSerialNumber = Integer.valueOf(argv[5]).intValue();

		String szMode = argv[6];
		String szEncoding = argv[7];
		// The placeholder DEFAULT_ENCODING becomes "", which the launch methods turn into null
		// encodings.
		if(szEncoding.compareTo("DEFAULT_ENCODING") == 0)
			szEncoding = "";

 		if(szMode.compareTo("servermerge3") == 0)
 		{
 	 		// main initialises the static merger and exit hook, so it has to run before
 	 		// SetOEMLicensing and the launch.
 	 		SeapineServerDalsalio.main(argv);
 	 		
 	 		// quit if licensing fails
 	 		boolean bLicensed = SeapineServerDalsalio.SetOEMLicensing(nOEM,nDay,nYear,szOwner,szOrganization,nSerialNumber);
 	         
 	 		if(bLicensed != true) {
 	 			System.out.println("Invalid argument.");
 	 			System.exit(-999);
 	 			return;
 	 		}
 	         
 	 		int nMergeResult = 1;
 			// argv[8] to argv[11] are the two inputs, the merged result path and the parent path,
 			// in Launch3WayAutoMerge's parameter order.
 			boolean bLaunchOk = SeapineServerDalsalio.Launch3WayAutoMerge(argv[8], argv[9], argv[10], argv[11],szEncoding);
 			if(bLaunchOk == true) {
 	        	// Polls every 500 ms until the exit hook sets the flag; an interrupt is ignored
 	        	// and the loop continues. A failed launch skips the wait.
 	        	while(SeapineServerDalsalio.HasDalsalioExited() != true) {
 	        		try {
 	                    Thread.sleep(500);
 	                }
 	        		catch(InterruptedException ex) {
 	        			
 	        		}
 	        	}
 			}
 			
 			int nStatus = SeapineServerDalsalio.GetMergeStatus();

 			nMergeResult = SeapineServerDalsalio.GetNumAutoMergeConflicts();

 			// With status 0 the exit code is the conflict count, so 3 conflicts exit with 3. A
 			// status of 2 replaces the -1 from GetNumAutoMergeConflicts with -2.
 			if(nStatus != 0) {
	 			nMergeResult = 0-nStatus;
	 		}

 			// Status and count are read before this call, because both come from the merger it
 			// drops.
 			SeapineServerDalsalio.UnloadDalsalioSureMerge();
 			
			System.out.println(Integer.toString(nMergeResult));
			System.exit(nMergeResult);		// return error values for failure
 		}
 		else
 		{
		  SeapineDalsalio.main(argv);
 	         
		  boolean bLicensed = SeapineDalsalio.SetOEMLicensing(nOEM,nDay,nYear,szOwner,szOrganization,nSerialNumber);
 	         
		  if(bLicensed != true) 
		  {
			  System.out.println("Invalid argument.");
			  System.exit(1);
			  return;
		  }
 	         
		  boolean bLaunchResult = true;
	         
		  // Each mode reads its own number of arguments from argv[8]: guidiff2, clidiff3 and
		  // climerge3 read four, guidiff3 and guimerge2 read five, guimerge3 reads six, and
		  // clidiff2 and climerge2 read three.
		  if(szMode.compareTo("guidiff2") == 0) {
			  bLaunchResult = SeapineDalsalio.Launch2WayGUIDiff(argv[8], argv[9], argv[10], argv[11],szEncoding);
		  }
		  else if(szMode.compareTo("guidiff3") == 0) {
			  bLaunchResult = SeapineDalsalio.Launch3WayGUIDiff(argv[8], argv[9], argv[10], argv[11], argv[12],szEncoding);
		  }
		  else if(szMode.compareTo("guimerge2") == 0) {
			  bLaunchResult = SeapineDalsalio.Launch2WayGUIMerge(argv[8], argv[9], argv[10], argv[11], argv[12],szEncoding);
		  }
		  else if(szMode.compareTo("guimerge3") == 0) {
			  bLaunchResult = SeapineDalsalio.Launch3WayGUIMerge(argv[8], argv[9], argv[10], argv[11], argv[12], argv[13],szEncoding);
		  }
		  else if(szMode.compareTo("clidiff2") == 0) {
			  bLaunchResult = SeapineDalsalio.Launch2WayCLIDiff(argv[8], argv[9], argv[10],szEncoding);
		  }
		  else if(szMode.compareTo("clidiff3") == 0) {
			  bLaunchResult = SeapineDalsalio.Launch3WayCLIDiff(argv[8], argv[9], argv[10], argv[11],szEncoding);
		  }
		  else if(szMode.compareTo("climerge2") == 0) {
			  bLaunchResult = SeapineDalsalio.Launch2WayCLIMerge(argv[8], argv[9], argv[10],szEncoding);
		  }
		  else if(szMode.compareTo("climerge3") == 0) {
			  bLaunchResult = SeapineDalsalio.Launch3WayCLIMerge(argv[8], argv[9], argv[10], argv[11],szEncoding);
		  }
		  else {
			  System.out.println("Invalid argument.");
			  System.exit(1);
			  return;
		  }
	        
		  // On a successful launch the process waits for Dalsalio to close and then exits with 0
		  // whatever was saved; a failed launch exits with 1.
		  if(bLaunchResult == true)
		  {
			  // wait until Dalsalio reports that it has exited
			  while(SeapineDalsalio.HasDalsalioExited() != true) 
			  {
			    try { 
				    Thread.sleep(500); 
			    } 
			    catch(InterruptedException ex) {
				  
			    }
			  }

			    System.exit(0);
		  }
		  else
		  {
			  System.exit(1);
			  return;
		  }
 		}
 	}
}
