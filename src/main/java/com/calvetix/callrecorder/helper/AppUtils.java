/*
 * Static helpers shared across the app, holding no state of their own: they open the three
 * preference stores, find and create the recordings folder, format durations and seek positions,
 * look up contacts through the contacts provider, check storage permissions and connectivity, and
 * start store and mail activities. The contact lookups return null, and getDeviceContacts an empty
 * list, rather than throwing when the contacts permission is missing, so callers need only check
 * the result. When a store or mail activity cannot be started, the error is logged through Logger
 * and not thrown.
 */
package com.calvetix.callrecorder.helper;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calvetix.callrecorder.MyApplication;
import com.calvetix.callrecorder.model.Contact;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppUtils {
    /**
     * Names of two private preference files kept apart from the default settings;
     * CallRecorderService fills the names file, keyed by phone number, after each recording.
     */
    private static final String CONTACT_NAME_PREFS = "contact_names";
    private static final String CONTACT_PHOTO_PREFS = "contact_photos";
    private static final int REQUEST_CODE_STORAGE = 200;
    /**
     * Both storage permissions are checked and requested together; 200 is the request code the
     * activity's permission result will carry.
     */
    private static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Five entries, picked by getColorForCode modulo their count.
     */
    private static final String[] AVATAR_COLORS = {"#E57373", "#64B5F6", "#81C784", "#FFB74D", "#BA68C8"};

    /** The settings store. */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Phone number -> contact name. */
    public static SharedPreferences getContactNamePrefs(Context context) {
        return context.getSharedPreferences(CONTACT_NAME_PREFS, Context.MODE_PRIVATE);
    }

    /** Phone number -> contact photo URI. */
    public static SharedPreferences getContactPhotoPrefs(Context context) {
        return context.getSharedPreferences(CONTACT_PHOTO_PREFS, Context.MODE_PRIVATE);
    }

    /** The recordings folder: the chosen "store_path", else CallRecorder on the external storage. */
    public static String getRecordPath(Context context) {
        // A null and an empty "store_path" both fall back to the default folder.
        String path = getPreferences(context).getString("store_path", null);
        if (TextUtils.isEmpty(path))
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CallRecorder";
        File folder = new File(path);
        // The folder is created when missing, so callers can write into the returned path straight
        // away.
        if (!folder.exists())
            folder.mkdirs();
        return path;
    }

    /**
     * Opens the app page of packageName in a store app through a market: URI, and in a browser
     * through the web page when no app handles that; if neither opens, the error is only logged.
     */
    public static void openStorePage(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException e2) {
                Logger.log("openStorePage: " + e2.toString());
            }
        }
    }

    public static void sendFeedback(Context context, String subject, String address) {
        // ACTION_SENDTO with a mailto: URI limits the chooser to mail apps; the address also goes
        // into EXTRA_EMAIL for apps that read it from there.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            context.startActivity(Intent.createChooser(intent, subject));
        } catch (ActivityNotFoundException e) {
            Logger.log("sendFeedback: " + e.toString());
        }
    }

    /** The name without accents, for search: "Nguyễn Đức" -> "Nguyen Duc". */
    public static String removeAccents(String text) {
        if (text == null) return null;
        // NFD splits accented letters into a base letter plus combining marks, which the regex
        // then strips: "ễ" becomes "e" plus two marks, then plain "e".
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        // The letters đ and Đ carry a stroke, not a combining mark, so NFD leaves them whole and
        // they are replaced by hand.
        return decomposed.replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .replace('đ', 'd').replace('Đ', 'D');
    }

    /** A code in 0..count-1 that stays the same for a number. */
    public static int getColorCode(String number, int count) {
        if (number == null) return 0;
        // String.hashCode can be negative and Java's % keeps the dividend's sign, so a remainder
        // of -3 with count 5 is shifted to 2; a null number gets 0.
        int code = number.hashCode() % count;
        return code < 0 ? code + count : code;
    }

    /** The avatar colour of a code from getColorCode(number, 5). */
    public static int getColorForCode(Context context, int code) {
        // The modulo keeps larger codes inside the five colours: code 7 picks index 2.
        return Color.parseColor(AVATAR_COLORS[code % AVATAR_COLORS.length]);
    }

    /** The centre square of a photo, for the round avatar. */
    public static Bitmap prepareAvatar(Bitmap bitmap) {
        // A 200x300 photo gives size 200 and offsets (0, 50), cutting 50 pixels from the top and
        // the bottom.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    /** A length in ms as "mm:ss", or "h:mm:ss" from one hour on. */
    public static String formatDuration(long ms) {
        // Sub-second remainders are dropped: 3725999 ms gives 3725 s and hours 1, so "1:02:05";
        // 65000 ms gives "01:05". Locale.US keeps Western digits whatever the device language.
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds % 3600) / 60, seconds % 60);
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Same output as formatDuration; the cut editor labels its seek bars and length with it.
     */
    public static String formatTime(long ms) {
        return formatDuration(ms);
    }

    /** The seek bar position (0..100) of a player position. */
    public static int calculateProgress(long current, long total) {
        if (total <= 0) return 0;
        // Multiplying before dividing keeps precision in integer maths: 30000 of 120000 gives
        // 3000000 / 120000 = 25. A total of 0 or less gives 0 instead of dividing by zero.
        return (int) (current * 100 / total);
    }

    /** The player position of a seek bar position (0..100). */
    public static int progressToTime(int progress, int total) {
        // The long cast keeps the product from overflowing int: 100 * 30000000 is 3000000000,
        // above Integer.MAX_VALUE, and only fits as a long before dividing by 100 brings it back
        // to 30000000.
        return (int) ((long) progress * total / 100);
    }

    public static String getCountryCode(Context context) {
        String country = null;
        // Prefers the network's country, then the SIM's, then the device locale's; a locale
        // without a country yields an empty string.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            country = manager.getNetworkCountryIso();
            if (TextUtils.isEmpty(country))
                country = manager.getSimCountryIso();
        }
        if (TextUtils.isEmpty(country))
            country = Locale.getDefault().getCountry();
        // Telephony ISO codes come in lower case, so every source is upper-cased to one form, as
        // "vn" to "VN".
        return country.toUpperCase(Locale.US);
    }

    /** The number in E.164 form ("+84912345678"), or the number itself when it cannot be read. */
    public static String formatPhoneNumber(String number, String countryIso) {
        // formatNumberToE164 gives null when it cannot parse the number for that country, and the
        // raw number is kept then.
        String formatted = PhoneNumberUtils.formatNumberToE164(number, countryIso);
        return formatted != null ? formatted : number;
    }

    /** The contact name of a number, null when the number is unknown or contacts are not allowed. */
    public static String getContactName(Context context, String number) {
        return lookupContact(context, number, ContactsContract.PhoneLookup.DISPLAY_NAME);
    }

    /** The contact photo URI of a number, null when there is none. */
    public static String lookupPhotoUri(Context context, String number) {
        return lookupContact(context, number, ContactsContract.PhoneLookup.PHOTO_URI);
    }

    private static String lookupContact(Context context, String number, String column) {
        // A null context or an empty number skips the query. PhoneLookup matches the number
        // against stored numbers whatever their formatting, and Uri.encode keeps characters such
        // as + and # from breaking the path segment.
        if (context == null || TextUtils.isEmpty(number)) return null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            // Only the first matching contact's value is returned when several share the number.
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(0);
        } catch (SecurityException e) {
            // A missing contacts permission surfaces as SecurityException; it is logged and the
            // lookup returns null, as for an unknown number.
            Logger.log("lookupContact: " + e.toString());
        } finally {
            // Closed in finally so the cursor is also released when the try block returns a value.
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /** Every phone number of the device contacts with its contact's name and photo. */
    public static List<Contact> getDeviceContacts(Context context) {
        // One Contact per phone row, so a contact with two numbers gives two entries sharing a
        // name and photo; without the contacts permission the list comes back empty.
        List<Contact> contacts = new ArrayList<>();
        String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_URI};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
            // A null cursor just ends the loop, leaving the list empty.
            while (cursor != null && cursor.moveToNext()) {
                String number = cursor.getString(0);
                if (TextUtils.isEmpty(number)) continue;
                // Stored as calls arrive: digits and a leading "+", no spaces or dashes.
                contacts.add(new Contact(PhoneNumberUtils.normalizeNumber(number), cursor.getString(1), cursor.getString(2)));
            }
        } catch (SecurityException e) {
            Logger.log("getDeviceContacts: " + e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
        return contacts;
    }

    /** Ads load unless this is the pro version. */
    public static boolean shouldLoadAds(Context context) {
        return !MyApplication.IS_PRO;
    }

    /** Whether the recordings can be read for an upload. */
    public static boolean hasPermissions(Context context) {
        for (String permission : STORAGE_PERMISSIONS) {
            // Every permission in STORAGE_PERMISSIONS must be granted; the first one missing
            // returns false.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public static void requestPermissions(Activity activity) {
        // The answer arrives later in the activity's onRequestPermissionsResult with
        // REQUEST_CODE_STORAGE, where hasPermissions can check it.
        ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, REQUEST_CODE_STORAGE);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both count as offline.
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
