import com.dalsalio.inside.DalsalioExit;

/*
 *  Records when Dalsalio has exited and whether the merge was saved
 */

public class SeapineDalsalioExitCatch implements DalsalioExit 
{
	volatile boolean bHasDalsalioExited;
	volatile boolean bDidDalsalioSaveMerge;
	
	public SeapineDalsalioExitCatch()
	{
		// Starts as exited and unsaved, so a poll before any launch does not block.
		bHasDalsalioExited = true;
		bDidDalsalioSaveMerge = false;
	}
	
	/**
	 * Called when Dalsalio closes; save reports whether the merge result was saved.
	 */
	public void exithook(boolean save) 
	{
		System.gc();
		bHasDalsalioExited = true;
		bDidDalsalioSaveMerge = save;
	}

}
