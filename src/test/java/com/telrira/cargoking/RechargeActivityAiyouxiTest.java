/*
 * Drives the recharge screen under Robolectric as the game does: it opens the screen with an
 * amount in yuan, taps confirm and feeds the stub pay screen's answer back. The stub Fee.paid flag
 * decides that answer, and the stub UnityPlayer.messages records what reaches the game; tests set
 * and read these statics directly.
 */
package com.telrira.cargoking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.egame.tvfee.Fee;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class RechargeActivityAiyouxiTest {

	/**
	 * Both values are static, so without this a paid flag or a recorded message would carry into
	 * the next test.
	 */
	@After
	public void reset() {
		Fee.paid = false;
		UnityPlayer.messages.clear();
	}

	// the screen as the game opens it
	private RechargeActivityAiyouxi open(String yuan) {
		Intent intent = new Intent().putExtra("amount", yuan).putExtra("deviceId", "device-1");
		return Robolectric.buildActivity(RechargeActivityAiyouxi.class, intent).setup().get();
	}

	/**
	 * Views are found by position: child 0 of the root layout is the amount field and child 1 the
	 * confirm button, so reordering that layout breaks these helpers.
	 */
	private ViewGroup layout(RechargeActivityAiyouxi activity) {
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	// taps 确定 and returns the pay screen that Fee started
	private IntentForResult confirm(RechargeActivityAiyouxi activity) {
		layout(activity).getChildAt(1).performClick();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	// runs the pay screen and hands its answer back, as Android would
	private void pay(RechargeActivityAiyouxi activity, IntentForResult started) {
		// create() runs the stub's onCreate, which sets RESULT_OK with isPay taken from Fee.paid
		// and finishes; the result code and intent are then read from its shadow.
		Fee.PayActivity payScreen = Robolectric.buildActivity(Fee.PayActivity.class, started.intent).create().get();
		shadowOf(activity).receiveResult(started.intent, shadowOf(payScreen).getResultCode(),
				shadowOf(payScreen).getResultIntent());
	}

	@Test
	public void rechargePaysAndTellsTheGame() {
		RechargeActivityAiyouxi activity = open("10");
		// An amount of 10 shows as 1000 in the field, and the same 1000 is sent as the price.
		assertEquals("1000", ((EditText) layout(activity).getChildAt(0)).getText().toString());
		IntentForResult started = confirm(activity);
		assertEquals("90303", started.intent.getStringExtra("toolId"));
		assertEquals("1000", started.intent.getStringExtra("price"));

		pay(activity, started);
		assertTrue(UnityPlayer.messages.isEmpty());
		assertFalse(activity.isFinishing());

		Fee.paid = true;
		pay(activity, started);
		assertEquals(1, UnityPlayer.messages.size());
		assertArrayEquals(new String[] { "Camera", "AddPB", "1000" }, UnityPlayer.messages.get(0));

		// A result code of 0 is RESULT_CANCELED with no data; only this answer, not a paid or an
		// unpaid one, makes the screen finish.
		shadowOf(activity).receiveResult(started.intent, 0, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void eachPriceHasItsToolId() {
		// 20 is not among the other prices and is expected to get the tool id of 10; the amount is
		// passed as the assertion message to name the failing case.
		String[][] cases = { { "10", "90303" }, { "50", "90304" }, { "100", "90305" }, { "300", "90306" },
				{ "500", "90307" }, { "20", "90303" } };
		for (String[] c : cases) {
			assertEquals(c[0], c[1], confirm(open(c[0])).intent.getStringExtra("toolId"));
		}
	}
}
