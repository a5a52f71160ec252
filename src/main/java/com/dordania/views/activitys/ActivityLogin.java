/*
 * Runs an SMS-code login screen. Typing a phone number enables the fetch-code button only when the
 * number is valid and no countdown is running. Tapping it asks the login manager for a code; on
 * success a ReFetchTimer blocks re-fetching and shares the isCountDownTiming flag with the text
 * watcher. The login button checks the number and a digits-only code, then calls loginBySmsCode
 * with mLoginCallback, which opens the main screen or shows why login failed. onDestroy cancels
 * any running timer.
 */
package com.dordania.views.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dordania.R;
import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.LoginCallback;
import com.dordania.utils.StringUtil;
import com.dordania.views.components.LoadingPanelView;

public class ActivityLogin extends ActivityBase {

	private TextView 	textViewFetchVerifyCode;
	private EditText	editTextMobileNo;
	private EditText	editTextVerifyCode;
	private TextView	textViewVerifyCodeFailed;
	private TextView	buttonLogin;
	private TextView	textViewHelp;
	private LoadingPanelView progressBarLoading;
	/**
	 * Set on the first tick and cleared in onFinish; the text watcher reads it so that editing the
	 * number during a countdown cannot re-enable the fetch button.
	 */
	private boolean isCountDownTiming;
	/**
	 * Kept in step with the number field by the text watcher and read by onVerify, onClickLogin
	 * and onFinish, so all of them use the latest trimmed input.
	 */
	private String phoneNo;
	private int verifyCode;
	private ReFetchTimer reFetchTimer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_activity_login);
	}

	@Override
	protected void initView() {

		editTextMobileNo = (EditText) findViewById(R.id.input_phone_no);
		editTextMobileNo.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trimming means surrounding spaces never affect validation or the number sent to
				// the server.
				phoneNo = s.toString().trim();
				boolean valid = StringUtil.isValidPhoneNumber(phoneNo);
				if (valid && !isCountDownTiming) {
					textViewFetchVerifyCode.setClickable(true);
					textViewFetchVerifyCode.setTextColor(getResources().getColor(R.color.wz_text_click_blue_gray));
				} else {
					textViewFetchVerifyCode.setClickable(false);
					textViewFetchVerifyCode.setTextColor(getResources().getColor(R.color.gray));
				}
				// Any edit to the number also dismisses a rejected-code notice and brings the code
				// field back.
				textViewVerifyCodeFailed.setVisibility(View.GONE);
				editTextVerifyCode.setVisibility(View.VISIBLE);
			}
		});

		editTextVerifyCode = (EditText) findViewById(R.id.input_verify_code);
		editTextVerifyCode.setTextIsSelectable(false);

		textViewFetchVerifyCode = (TextView) findViewById(R.id.fetch_verify_code);
		textViewFetchVerifyCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onVerify();
			}
		});

		textViewVerifyCodeFailed = (TextView) findViewById(R.id.verify_code_failed);
		textViewVerifyCodeFailed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				textViewVerifyCodeFailed.setVisibility(View.GONE);
				editTextVerifyCode.setVisibility(View.VISIBLE);
			}
		});

		buttonLogin = (TextView) findViewById(R.id.login_button);
		buttonLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickLogin();
			}
		});

		textViewHelp = (TextView) findViewById(R.id.login_help);
		textViewHelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toHelpPage();
			}
		});
		
		progressBarLoading = (LoadingPanelView) this.findViewById(R.id.login_verify_loading);
	}

	@Override
	protected void init() {
		editTextMobileNo.setText("");
		editTextVerifyCode.setText("");
	}

	private void toHelpPage() {
		Intent intent = new Intent(getApplicationContext(), ActivityStatement.class);
		this.startActivity(intent);
	}

	private void onVerify() {
		// The outcome arrives through the callback registered on the returned request, not as a
		// return value.
		app.getLoginManager().loginRequestSmsCode(phoneNo).register(new LoginCallback.Stub() {

			@Override
			public void sendSmsCodeSucc() {
				textViewFetchVerifyCode.setText(getString(R.string.wz_refetch_verify_code, 60));
				textViewFetchVerifyCode.setClickable(false);
				textViewFetchVerifyCode.setTextColor(getResources().getColor(R.color.gray));
				// block re-fetching for 60 seconds
				reFetchTimer = new ReFetchTimer(61 * 1000, 1000);
				reFetchTimer.start();

				textViewVerifyCodeFailed.setVisibility(View.GONE);
				editTextVerifyCode.setVisibility(View.VISIBLE);
			}

			@Override
			public void sendSmsCodeFail(String failMsg) {
				Toast.makeText(app.getApplicationContext(), failMsg, Toast.LENGTH_LONG).show();
			}
			
		});
	}

	private void onClickLogin() {
		// The number is validated again here, since the fetch button's state does not stop a login
		// attempt with a bad number.
		boolean mobileNoOk = StringUtil.isValidPhoneNumber(phoneNo);
		boolean verifyCodeOK = false;
		String verifyCodeStr = editTextVerifyCode.getText().toString().trim();
		// The code is parsed only when the check passes; otherwise verifyCodeOK stays false and
		// the toast below is shown.
		if(StringUtil.checkStringAllNumbers(verifyCodeStr)){
			verifyCodeOK = true;
			verifyCode = Integer.parseInt(verifyCodeStr);
		}
		
		if(mobileNoOk && verifyCodeOK){
			DordaNiaApplication.getSelf().getLoginManager().loginBySmsCode(phoneNo, verifyCode).register(mLoginCallback);
			progressBarLoading.setVisibility(View.VISIBLE);
		}else{
			Toast.makeText(getApplicationContext(), "请检查您输入的手机号/验证码是否正确", Toast.LENGTH_LONG).show();
		}
		
		// The keyboard is hidden whether or not a request was sent.
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editTextVerifyCode.getWindowToken(), 0);
		
	}

	LoginCallback mLoginCallback = new LoginCallback.Stub() {

		@Override
		public void loginSucc() {
			
			// Starts the config fetch before leaving; finish() takes this screen off the back
			// stack, so Back from the main screen does not return here.
			app.getSystemConfigManager().getConfig();
			
			progressBarLoading.setVisibility(View.GONE);
			Intent intent = new Intent(getApplicationContext(), FragmentActivityMain.class);
			startActivity(intent);
			finish();
		}

		@Override
		public void loginFail(int resultCode, String failMsg) {
			progressBarLoading.setVisibility(View.GONE);
			
			// result code 2: the verify code was rejected
			if (resultCode == 2) {
				textViewVerifyCodeFailed.setVisibility(View.VISIBLE);
				editTextVerifyCode.setVisibility(View.GONE);
				editTextVerifyCode.setText("");
			}else if(!TextUtils.isEmpty(failMsg)){
				Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_LONG).show();
			}
		}

	};

	/**
	 * Counts down the block on re-fetching and rewrites the fetch button's label on each tick.
	 */
	class ReFetchTimer extends CountDownTimer {

		public ReFetchTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (!isCountDownTiming) {
				isCountDownTiming = true;
			}
			// The cast applies before the division, which is harmless for the 61000 ms values used
			// here.
			int count = (int) millisUntilFinished / 1000 - 1;
			textViewFetchVerifyCode.setText(getString(R.string.wz_refetch_verify_code, count));
		}

		@Override
		public void onFinish() {
			isCountDownTiming = false;
			textViewFetchVerifyCode.setText(getString(R.string.wz_fetch_verify_code));
			// The number is checked again here because it may have been edited while the countdown
			// ran.
			boolean valid = StringUtil.isValidPhoneNumber(phoneNo);
			if (valid) {
				textViewFetchVerifyCode.setClickable(true);
				textViewFetchVerifyCode.setTextColor(getResources().getColor(R.color.wz_text_click_blue_gray));
			} else {
				textViewFetchVerifyCode.setClickable(false);
				textViewFetchVerifyCode.setTextColor(getResources().getColor(R.color.gray));
			}
		}

	}
	
	@Override
	protected void onDestroy() {
		// Cancelling stops later ticks from updating views after the activity is gone; the null
		// check covers screens where no code was ever sent.
		if (reFetchTimer != null) {
			reFetchTimer.cancel();
		}
		phoneNo = null;
		verifyCode = 0;
		super.onDestroy();
	}
}
