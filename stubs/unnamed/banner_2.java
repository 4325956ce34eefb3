// Stand-in for the ad banner: it logs that a banner was asked for and shows none.
package unnamed;

import android.app.Activity;
import android.util.Log;

public class banner_2
{
	public static void showBanner(Activity activity)
	{
		Log.i("banner_2", "banner asked for by " + activity.getClass().getName());
	}
}
