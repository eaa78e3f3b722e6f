// Stand-in for Google's GCM client library (gcm.jar, an SDK extra that no registry serves).
// It registers with no service: it only hands back the registration id this app keeps.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
	private GCMRegistrar() {
	}

	// The registration id kept in the app's preferences, "" where the device has none.
	public static String getRegistrationId(Context context) {
		// Unlike the library, which clears a kept id once the app's version changes, this stub
		// never checks the version.
		return context.getSharedPreferences("gcm", Context.MODE_PRIVATE).getString("regId", "");
	}
}
