/*
 * Listens for phone call state as a side effect of receiving broadcasts. Any broadcast whose
 * action is not a new outgoing call registers stateListener once with the TelephonyManager. The
 * listener only passes each state change to its superclass.
 */
package com.mimelor.xiaoyustory.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneReceiver extends BroadcastReceiver {

	public interface CallEventListener {

	}

	private CallEventListener eventCallback = null;
	private TelephonyManager telephonyManager = null;

	PhoneStateListener stateListener = new PhoneStateListener() {
		@Override
		public final void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
			// The cached manager makes registration happen once per receiver instance; later
			// broadcasts skip it.
			if (telephonyManager == null) {
				telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		}
	}
}
