/*
 * Subclasses UnityPlayerNativeActivity unchanged, offering it under this class name.
 */
package com.raldalix.ftpen;

public class UnityPlayerActivity extends UnityPlayerNativeActivity
{
	
}
