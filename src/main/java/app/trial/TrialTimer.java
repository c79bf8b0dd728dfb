package app.trial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.tallalio.AppUtils;
import com.tallalio.MyService;

// Free mode: an unpaid app turns its running mode off once the free period is over, and the
// screen then shows the usage limit message.
public final class TrialTimer implements Runnable {
	public static final long FREE_MODE_MILLIS = 30 * 60 * 1000L;
	private static final Handler handler = new Handler();
	private static TrialTimer pending = null;
	private final Activity activity;

	private TrialTimer(Activity aActivity) {
		activity = aActivity;
	}

	// The free period counts from the first start; starting the screen again does not reset it.
	public static void start(Activity activity) {
		if (pending == null) {
			pending = new TrialTimer(activity);
			handler.postDelayed(pending, FREE_MODE_MILLIS);
		}
	}

	public final void run() {
		pending = null;
		if (AppUtils.purchaseState >= 40 || MyService.instance == null) {
			return;
		}
		activity.stopService(new Intent(activity, MyService.class));
		if (AppUtils.settingsActivity != null) {
			AppUtils.settingsActivity.showTimeoutMsg();
		} else {
			activity.getSharedPreferences("Tallalio", Context.MODE_PRIVATE).edit().putBoolean("pref_show_timeout_msg", true).commit();
		}
	}
}
