/*
 * Turns call-state callbacks from PhoneCallReceiver into commands for CallRecorderService. When
 * the enable_record preference is true, an answered incoming call or a started outgoing call sends
 * action_start_record with the number and a direction code, and the end of either sends
 * action_stop_record. An empty number is replaced by the Incoming or Outgoing label before logging
 * and sending. Ringing calls, and outgoing calls while recording is enabled, also cache a contact
 * photo URI for each real number in a separate preferences store. Missed calls are only logged.
 */
package com.calvetix.callrecorder.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.calvetix.callrecorder.helper.AppUtils;
import com.calvetix.callrecorder.helper.Logger;
import com.calvetix.callrecorder.model.Call;
import com.calvetix.callrecorder.service.CallRecorderService;

public class CallReceiver extends PhoneCallReceiver {

    public static final String OUTGOING_LABEL = "Outgoing";
    public static final String INCOMING_LABEL = "Incoming";

    private static final String LOG_TAG = "RecLog";

    @Override
    protected void onIncomingCallAnswered(final Context ctx, String number) {
        // Because the label replaces an empty number, the service always receives a non-empty
        // number extra, and a withheld caller is recorded under Incoming.
        String phoneNumber = TextUtils.isEmpty(number) ? INCOMING_LABEL : number;
        Logger.debug(LOG_TAG, "onIncomingCallAnswered " + phoneNumber);
        SharedPreferences prefs = AppUtils.getPreferences(ctx);
        // Recording is opt-in: a missing enable_record key reads as false, so nothing starts until
        // the setting is saved as true.
        if (prefs.getBoolean("enable_record", false)) {
            Intent mIntent = new Intent(ctx, CallRecorderService.class);
            mIntent.setAction("action_start_record");
            mIntent.putExtra("extra_phone_number", phoneNumber);
            mIntent.putExtra("extra_call_type", Call.INCOMING_CALL);
            ctx.startService(mIntent);
        }
    }

    @Override
    protected void onIncomingCallEnded(final Context ctx, String number) {
        String phoneNumber = TextUtils.isEmpty(number) ? INCOMING_LABEL : number;
        Logger.debug(LOG_TAG, "onIncomingCallEnded " + phoneNumber);
        SharedPreferences prefs = AppUtils.getPreferences(ctx);
        if (prefs.getBoolean("enable_record", false)) {
            Intent mIntent = new Intent(ctx, CallRecorderService.class);
            // The stop request carries no number or type, so it does not name the call that is
            // ending.
            mIntent.setAction("action_stop_record");
            ctx.startService(mIntent);
        }
    }

    @Override
    protected void onIncomingCallReceived(final Context ctx, String number) {
        String phoneNumber = TextUtils.isEmpty(number) ? INCOMING_LABEL : number;
        // Tests the raw number, not phoneNumber, so the Incoming label never becomes a cache key;
        // unlike the outgoing path, this caching runs whether or not recording is enabled.
        if (!TextUtils.isEmpty(number)) {
            SharedPreferences prefs = AppUtils.getContactPhotoPrefs(ctx);
            String storedPhoto = prefs.getString(phoneNumber, null);
            // Looks up only numbers with no stored entry; an empty result is not saved, so the
            // lookup is repeated on the next call from that number.
            if (storedPhoto == null) {
                String photoUri = AppUtils.lookupPhotoUri(ctx, phoneNumber);
                if (!TextUtils.isEmpty(photoUri)) {
                    prefs.edit().putString(phoneNumber, photoUri).apply();
                }

            }
        }
        Logger.debug(LOG_TAG, "onIncomingCallReceived " + phoneNumber);
    }

    @Override
    protected void onMissedCall(final Context ctx, String number) {
        // Missed calls from withheld numbers are not logged, and numbered ones are only logged,
        // with no request to the service.
        if (TextUtils.isEmpty(number)) {
            return;
        }

        Logger.debug(LOG_TAG, "onMissedCall " + number);
    }

    @Override
    protected void onOutgoingCallEnded(final Context ctx, String number) {
        String phoneNumber = TextUtils.isEmpty(number) ? OUTGOING_LABEL : number;
        Logger.debug(LOG_TAG, "onOutgoingCallEnded " + phoneNumber);
        SharedPreferences prefs = AppUtils.getPreferences(ctx);
        if (prefs.getBoolean("enable_record", false)) {
            Intent mIntent = new Intent(ctx, CallRecorderService.class);
            mIntent.setAction("action_stop_record");
            ctx.startService(mIntent);
        }
    }

    @Override
    protected void onOutgoingCallStarted(final Context ctx, String number) {
        String phoneNumber = TextUtils.isEmpty(number) ? OUTGOING_LABEL : number;
        Logger.debug(LOG_TAG, "onOutgoingCallStarted " + phoneNumber);
        SharedPreferences prefs = AppUtils.getPreferences(ctx);
        if (prefs.getBoolean("enable_record", false)) {
            // True only when number was non-empty, so the Outgoing label is never looked up or
            // stored as a photo key.
            if (!phoneNumber.equals(OUTGOING_LABEL)) {
                prefs = AppUtils.getContactPhotoPrefs(ctx);
                String storedPhoto = prefs.getString(phoneNumber, null);
                if (storedPhoto == null) {
                    String photoUri = AppUtils.lookupPhotoUri(ctx, phoneNumber);
                    if (!TextUtils.isEmpty(photoUri)) {
                        prefs.edit().putString(phoneNumber, photoUri).apply();
                    }

                }
            }

            // Built after any photo lookup on the same thread, so the start request waits until
            // that lookup returns.
            Intent mIntent = new Intent(ctx, CallRecorderService.class);
            mIntent.setAction("action_start_record");
            mIntent.putExtra("extra_phone_number", phoneNumber);
            mIntent.putExtra("extra_call_type", Call.OUTGOING_CALL);
            ctx.startService(mIntent);
        }
    }

}
