/*
 * Shows the register layout and wires its verify and purchase buttons to their listeners.
 * showMessage hands the message to runOnUiThread, so any thread may call it.
 */
package com.tallalio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

// Registration of a bought serial code: email and the last 4 characters of the serial.
public class RegisterActivity extends Activity {
	ProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppUtils.getResourceId("R.layout.register"));
		findViewById(AppUtils.getResourceId("R.id.btnVerify")).setOnClickListener(new VerifyClickListener(this));
		findViewById(AppUtils.getResourceId("R.id.btnPurchase")).setOnClickListener(new OpenPurchaseLinkListener(this));
	}

	void showMessage(String message) {
		runOnUiThread(new ShowMessageRunnable(this, message));
	}
}
