// Stand-in for XG push's record of a clicked notification.
package com.tencent.android.tpush;

public class XGPushClickedResult
{
	private long actionType;

	public long getActionType()
	{
		return actionType;
	}
}
