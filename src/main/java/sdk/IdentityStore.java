/*
 * Stores each identity in the private preferences file named identity, keyed by app id; apply
 * writes it in the background.
 */
package sdk;

import android.content.Context;

/**
 * Keeps the identity token the SAM server issued to each app id.
 */
public class IdentityStore {

	/**
	 * A null identity deletes the stored one.
	 */
	public static void saveIdentity(Context context, String appId, String identity) {
		context.getSharedPreferences("identity", Context.MODE_PRIVATE).edit().putString(appId, identity).apply();
	}
}
