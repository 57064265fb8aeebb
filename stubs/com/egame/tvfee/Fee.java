/*
 * Stand-in for the billing SDK's Fee (the real SDK is not to be had here).
 * pay() opens a pay screen that answers at once, unpaid, unless a test sets paid.
 */
package com.egame.tvfee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Fee {
	// only a test's own call sets this
	public static boolean paid = false;

	public static void pay(Activity activity, String gameId, String gameName, String toolId, String price,
			String channelId, String arg1, String arg2) {
		Intent intent = new Intent(activity, PayActivity.class);
		intent.putExtra("toolId", toolId);
		intent.putExtra("price", price);
		activity.startActivityForResult(intent, 0);
	}

	public static class PayActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setResult(RESULT_OK, new Intent().putExtra("isPay", paid));
			finish();
		}
	}
}
