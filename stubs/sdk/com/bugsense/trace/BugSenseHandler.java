// Stand-in for the BugSense crash-reporting SDK, which no registry serves. setup
// records the context and key; no report is ever sent.
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {

	static Context context;
	static String apiKey;

	public static void setup(Context c, String key) {
		context = c;
		apiKey = key;
	}
}
