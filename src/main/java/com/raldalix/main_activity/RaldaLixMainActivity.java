/*
 * Subclasses UnityPlayerActivity without changes, so it behaves exactly as its parent.
 */
package com.raldalix.main_activity;

import com.raldalix.ftpen.UnityPlayerActivity;

public class RaldaLixMainActivity extends UnityPlayerActivity
{

}
