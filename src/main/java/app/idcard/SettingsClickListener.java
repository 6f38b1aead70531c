/*
 * Sends the user to the system NFC settings, or to general settings before API level 16, where the
 * NFC settings action is not defined. It then finishes both the Activity held in
 * readBaseView.context and the stored SMRZInitActivity instance, so that context must be an
 * Activity.
 */
package app.idcard;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.jalnovia.cm10085.SMRZInitActivity;

public final class SettingsClickListener implements View.OnClickListener {
	final ReadBaseView readBaseView;

	public SettingsClickListener(ReadBaseView readBaseView) {
		this.readBaseView = readBaseView;
	}

	@Override
	public final void onClick(View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			readBaseView.context
					.startActivity(new Intent("android.settings.NFC_SETTINGS"));
		} else {
			readBaseView.context.startActivity(new Intent(
					"android.settings.SETTINGS"));
		}
		((Activity) readBaseView.context).finish();
		SMRZInitActivity.instance.finish();
	}
}
