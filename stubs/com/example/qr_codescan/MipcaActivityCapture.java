/*
 * Stand-in for the camera QR scanner com.example.qr_codescan.MipcaActivityCapture, outside code
 * for a device this machine lacks: a text field takes the scanned text, and the confirm button
 * returns RESULT_OK with it in the "result" extra.
 */
package com.example.qr_codescan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class MipcaActivityCapture extends Activity {
	private EditText input;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		input = new EditText(this);
		input.setHint("scanned text");
		Button confirm = new Button(this);
		confirm.setText("OK");
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No camera or decoding runs here: whatever was typed is returned as is, even an
				// empty string.
				setResult(RESULT_OK, new Intent().putExtra("result", input.getText().toString()));
				finish();
			}
		});
		layout.addView(input);
		layout.addView(confirm);
		setContentView(layout);
	}
}
