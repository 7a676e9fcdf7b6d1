package com.mimelor.xiaoyustory.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.mimelor.xiaoyustory.R;

/**
 * Rest screen shown when the usage limit is reached. A parent can unlock (UnlockDialogActivity) or
 * leave the app, which starts the rest time (MainActivity "exitRest"). isRestMode is false while
 * this screen is open, like UnlockDialogActivity.isUnlockActive.
 */
public class RestDialogActivity extends Activity implements View.OnClickListener {
	public static boolean isRestMode = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rest_dialog);
		findViewById(R.id.btn_unlock).setOnClickListener(this);
		findViewById(R.id.btn_exit).setOnClickListener(this);
		isRestMode = false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_unlock) {
			startActivity(new Intent(this, UnlockDialogActivity.class));
		} else {
			startActivity(new Intent(this, MainActivity.class).putExtra("exitRest", true));
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does not close the rest screen.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isRestMode = true;
	}
}
