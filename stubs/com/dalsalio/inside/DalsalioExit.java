/*
 * Stand-in for the Dalsalio diff/merge library (com.dalsalio.inside), which can't be had here:
 * only the members that this project calls.
 */
package com.dalsalio.inside;

/**
 * Told when a diff or merge session ends; save is true when the merge result was written.
 */
public interface DalsalioExit
{
	void exithook(boolean save);
}
