/*
 * Shows a two-field puzzle that ends a usage rest lock. CodeView draws two random Chinese
 * characters, and the user types them in order, one per field. generateCodes fills targetCodes,
 * focusEditText moves focus to the first empty field, and afterTextChanged compares both fields
 * after every edit. A match closes the screen, resets the usage timers through UsageLimitUtil and
 * sets isUnlockActive back to true, while back opens RestDialogActivity instead.
 */
package com.mimelor.xiaoyustory.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.common.commontool.widget.CustomToast;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.util.RandomUtil;
import com.mimelor.xiaoyustory.util.UsageLimitUtil;
import com.mimelor.xiaoyustory.widget.CodeView;

import java.util.ArrayList;
import java.util.List;

public class UnlockDialogActivity extends Activity implements TextWatcher {
	CodeView codeView = null;
	private Button resetButton = null;
	private List<String> codePool = null;
	List<String> targetCodes = null;
	EditText firstPassEdit = null;
	EditText secondPassEdit = null;
	private List<EditText> passEdits = null;
	private View.OnKeyListener keyListener = null;
	/**
	 * Set false at the end of onCreate and true again on unlock or back.
	 */
	public static boolean isUnlockActive = true;
	/**
	 * Index of the focused field, recomputed by focusEditText.
	 */
	public int currentIndex = 0;
	private InputMethodManager inputMethodManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unlock_dialog);

		generateCodes();
		firstPassEdit = (EditText) findViewById(R.id.pass1);
		secondPassEdit = (EditText) findViewById(R.id.pass2);
		passEdits = new ArrayList<EditText>();
		passEdits.add(firstPassEdit);
		passEdits.add(secondPassEdit);
		codeView = (CodeView) findViewById(R.id.cv_hz);
		codeView.setCode(targetCodes);
		resetButton = (Button) findViewById(R.id.btn_reset);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generateCodes();
				firstPassEdit.setText("");
				secondPassEdit.setText("");
				// use the preset value if any, otherwise a random one
				if (codeView.presetValue == 0) {
					codeView.activeValue = RandomUtil.randomInt();
				} else {
					codeView.activeValue = codeView.presetValue;
				}
				codeView.codes.clear();
				codeView.codes = targetCodes;
				codeView.invalidate();
			}
		});
		
		firstPassEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				firstPassEdit.setSelection(0);
			}
		});

		setupKeyListeners();
		isUnlockActive = false;
	}

	/**
	 * Fills codePool with two random characters, then moves them one at a time in random order
	 * into targetCodes. Both lists are new on each call, and the same character may be drawn
	 * twice.
	 */
	final void generateCodes() {
		codePool = new ArrayList<String>();
		targetCodes = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			codePool.add(RandomUtil.randomChineseChar());
		}
		for (int i = 0; i < 2; i++) {
			String temp = codePool.get((int) (Math.random() * codePool.size()));
			codePool.remove(temp);
			targetCodes.add(temp);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private void setupKeyListeners() {
		keyListener = new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// A backspace press in an empty field clears the previous one; only index 1 can
				// qualify. Returning false lets the field still handle the key.
				if (keyCode == KeyEvent.KEYCODE_DEL
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					focusEditText();
					if (currentIndex != 2 && currentIndex != 0) {
						if (TextUtils.isEmpty(passEdits.get(currentIndex)
								.getText().toString())) {
							passEdits.get(currentIndex - 1).setText("");
						}
					}
				}
				return false;
			}
		};

		for (EditText editText : passEdits) {
			editText.setOnKeyListener(keyListener);
			editText.addTextChangedListener(this);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		EditText fouceView = passEdits.get(currentIndex);
		// Input longer than one character is cut to its first character; that setText calls this
		// watcher again with length 1.
		if (s.length() > 1) {
			s = s.toString().subSequence(0, 1);
			fouceView.setText(s);
			fouceView.setSelection(s.length());
		}
		focusEditText();
	}

	@Override
	public void afterTextChanged(Editable s) {
		EditText first = passEdits.get(0);
		EditText second = passEdits.get(1);
		// Exact, ordered match: fields "A","B" against the target ["B","A"] do not unlock.
		if (first.getText().toString().equals(targetCodes.get(0))
				&& second.getText().toString().equals(targetCodes.get(1))) {
			finish();
			isUnlockActive = true;
			new CustomToast(this).show(R.string.code_finish_content);
			UsageLimitUtil.resetAlreadyUseTime(this);
			UsageLimitUtil.resetBeginRestTime(this);
			// get in again
			UsageLimitUtil.recordOpenApkTime(this);
		}
	}

	public final void focusEditText() {
		// set all the views focusable
		currentIndex = 0;
		for (EditText editText : passEdits) {
			editText.setFocusableInTouchMode(true);
		}
		// set index
		for (EditText editText : passEdits) {
			if (TextUtils.isEmpty(editText.getText().toString())) {
				break;
			} else {
				currentIndex++;
			}
		}
		if (currentIndex == 2) {
			currentIndex = 1;
		}
		// focus available view
		EditText editText = passEdits.get(currentIndex);
		editText.requestFocus();
		// Set the cursor to the end
		editText.setSelection(editText.getText().toString().length());
		// showSoftInput
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager.isActive()) {
			inputMethodManager
					.toggleSoftInput(0,
							InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		// disable other views
		int index = 0;
		// Only the current field stays focusable by touch, so taps cannot jump to the other field.
		for (EditText edit : passEdits) {
			if (index++ == currentIndex)
				continue;
			edit.setFocusableInTouchMode(false);
		}
	}

	@Override
	public boolean onKeyDown(int i, KeyEvent event) {
		// Back consumes the key and opens RestDialogActivity instead of returning to the previous
		// screen.
		if (i == KeyEvent.KEYCODE_BACK) {
			onPause();
			finish();
			isUnlockActive = true;
			startActivity(new Intent(UnlockDialogActivity.this,
					RestDialogActivity.class));
			return true;
		}
		return super.onKeyDown(i, event);
	}
}
