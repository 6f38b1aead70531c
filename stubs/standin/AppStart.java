package standin;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnovia.cm10085.SMRZInitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stand-in for the calling app and the Android host: starts the SAM server stand-in, then launches
 * the module's start screen under Robolectric with the calling app's extras, and prints what the
 * screen shows. Settings come as -D options: key, account, password, noticeUrl, appKey, username,
 * channelId, samPort (0: any free port).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		String key = System.getProperty("key", "00112233445566778899AABBCCDDEEFF");
		SamServer sam = new SamServer(Integer.parseInt(System.getProperty("samPort", "0")), key,
				System.getProperty("account"), System.getProperty("password"), "", null);
		sam.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SMRZInitActivity.class)
				.putExtra("host", "127.0.0.1").putExtra("port", String.valueOf(sam.port())).putExtra("key", key);
		for (String extra : new String[] { "account", "password", "noticeUrl", "appKey", "username", "channelId" }) {
			if (System.getProperty(extra) != null) {
				intent.putExtra(extra, System.getProperty(extra));
			}
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildActivity(SMRZInitActivity.class, intent).setup();
		System.out.println("SAM server stand-in on 127.0.0.1:" + sam.port());
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("SMRZInitActivity shows:");
		print(dialog.getWindow().getDecorView(), "  ");
		sam.close();
	}

	/**
	 * Prints each shown text, marking selected rows and buttons.
	 */
	static void print(View view, String indent) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText() + (view.isSelected() ? "  [selected]" : ""));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
