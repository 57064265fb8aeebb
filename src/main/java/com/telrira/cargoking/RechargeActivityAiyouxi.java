/*
 * Takes a recharge amount and device id from the launching intent and multiplies the amount by
 * 100. It shows the result in an editable field with a confirm button, and the button charges that
 * value through Fee.pay with a product id picked from it. When a result arrives with data flagged
 * as paid, the scaled amount is sent to Unity; a result with no data closes the activity.
 */
package com.telrira.cargoking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.egame.tvfee.Fee;
import com.unity3d.player.UnityPlayer;

public class RechargeActivityAiyouxi extends Activity {
	private boolean pop = false;
	private String amount;
	private String deviceId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent myIntent = getIntent();
		amount = myIntent.getStringExtra("amount");
		deviceId = myIntent.getStringExtra("deviceId");

		// Integer.parseInt throws NumberFormatException if the extra is missing or not numeric.
		// For example, an amount of "50" becomes 5000 and is stored back as the string "5000".
		int amountInt = Integer.parseInt(amount);
		amountInt = amountInt * 100;
		amount = amountInt + "";
		
		// price and toolIdF are captured here, so the click handler charges the scaled intent
		// amount.
		final String price = amount;
		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);


		EditText dialText = new EditText(this);
		layout.addView(dialText);
		dialText.setFocusable(true);
		dialText.clearFocus();
		dialText.requestFocus();
		dialText.setText(amount);
		Button confirmBtn = new Button(this);
		confirmBtn.setText("确定");
		layout.addView(confirmBtn);
		confirmBtn.setFocusable(true);
		
		// Map the price to its billing product id
		String toolId = "90303";
		// Only these five scaled amounts have their own id. Any other value, such as "2000", keeps
		// the default, which is the same id as "1000".
		if(amount.equals("1000")){toolId = "90303";}
		if(amount.equals("5000")){toolId = "90304";}
		if(amount.equals("10000")){toolId = "90305";}
		if(amount.equals("30000")){toolId = "90306";}
		if(amount.equals("50000")){toolId = "90307";}
		
		final String toolIdF = toolId;

		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				Fee.pay(RechargeActivityAiyouxi.this, "YOUR_GAME_ID", "疯狂堆箱王", toolIdF, price, "YOUR_CHANNEL_ID", "", "");
			}

		});

		setContentView(layout);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			if (data.getBooleanExtra("isPay", false)) {
				// Sends the scaled string, for example "5000" for an intent amount of "50", to the
				// AddPB method of the Unity object named "Camera".
				UnityPlayer.UnitySendMessage("Camera", "AddPB", amount);

			}
		} else {
			// With no result data the activity closes, but a non-paid result that carries data
			// leaves it open.
			finish();
		}

	}

}
