// Stand-in for the Mobclix ad SDK, which no registry serves: ad services are not
// rebuilt here. It keeps the one call the app makes and shows no ads.
package com.mobclix.android.sdk;

import android.app.Activity;

public class Mobclix {

	// the activity that last started the ad session
	static Activity current;

	public static void onCreate(Activity activity) {
		current = activity;
	}
}
