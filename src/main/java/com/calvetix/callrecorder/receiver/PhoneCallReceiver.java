package com.calvetix.callrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Derives received, answered, ended, missed and outgoing events from successive phone state
 * broadcasts. Subclasses get one callback per state change.
 */
public abstract class PhoneCallReceiver extends BroadcastReceiver {
    //The receiver will be recreated whenever android feels like it.  We need a static variable to remember data between instantiations
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static boolean isIncomingCall;
    private static String savedPhoneNumber;

    protected abstract void onIncomingCallReceived(Context ctx, String number);

    protected abstract void onIncomingCallAnswered(Context ctx, String number);

    protected abstract void onIncomingCallEnded(Context ctx, String number);

    protected abstract void onOutgoingCallStarted(Context ctx, String number);

    protected abstract void onOutgoingCallEnded(Context ctx, String number);

    protected abstract void onMissedCall(Context ctx, String number);

    private void updateCallState(Context ctx, int curState, String number) {
        //No change, debounce extras
        if (lastState == curState) {
            return;
        }
        switch (curState) {
            // RINGING always replaces the saved number with the incoming one, which may be null.
            case TelephonyManager.CALL_STATE_RINGING:
                isIncomingCall = true;
                savedPhoneNumber = number;
                onIncomingCallReceived(ctx, number);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    //Going offhook without ringing first is an outgoing call
                    if (savedPhoneNumber == null) {
                        // A number already saved from ACTION_NEW_OUTGOING_CALL is kept. It is
                        // replaced only by a different non-empty number from this broadcast.
                        savedPhoneNumber = number;
                    } else if (!TextUtils.isEmpty(number)) {
                        if (!number.equalsIgnoreCase(savedPhoneNumber)) {
                            savedPhoneNumber = number;

                        }
                    }
                    isIncomingCall = false;
                    onOutgoingCallStarted(ctx, savedPhoneNumber);
                } else {
                    //Ringing->offhook is the pickup of an incoming call
                    isIncomingCall = true;
                    onIncomingCallAnswered(ctx, savedPhoneNumber);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                //Went to idle-  this is the end of a call.  What type depends on previous state(s)
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    //Ring but no pickup-  a miss
                    onMissedCall(ctx, savedPhoneNumber);
                } else if (isIncomingCall) {
                    onIncomingCallEnded(ctx, savedPhoneNumber);
                } else {
                    onOutgoingCallEnded(ctx, savedPhoneNumber);
                }
                // Cleared after every call end, so the next call never reuses this number.
                savedPhoneNumber = null;
                break;
        }
        // Updated only on a real change, because the early return above skips repeats.
        lastState = curState;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // This broadcast only saves the dialed number. The OFFHOOK state broadcast that follows
        // reports the call start.
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            savedPhoneNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
        } else {
            String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // Any state other than OFFHOOK or RINGING, including IDLE, stays CALL_STATE_IDLE.
            int state = TelephonyManager.CALL_STATE_IDLE;
            if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr)) {
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)) {
                state = TelephonyManager.CALL_STATE_RINGING;
            }


            updateCallState(context, state, number);
        }
    }
}
