package com.calvetix.callrecorder.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.calvetix.callrecorder.model.Call;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CallDatabaseHelper extends SQLiteOpenHelper {
    private static final boolean DEBUG = false;

    // Database Name
    private static final String DATABASE_NAME = "callRecorder";
    // Database Version
    private static final int DATABASE_VERSION = 1;
    // table name
    private static final String TABLE_CALLS = "calls";
    // column names
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_PHONE_NUMBER = "phoneNumber";
    private static final String COLUMN_PEOPLE_NAME = "peopleName";
    private static final String COLUMN_PEOPLE_NAME_EN = "peopleNameEn";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_CALL_AT = "callAt";
    private static final String COLUMN_NOTE = "note";
    private static final String COLUMN_IS_FAV = "isFav";
    private static final String COLUMN_FILE_PATH = "filePath";
    private static final String COLUMN_FILE_DURATION = "fileDuration";
    private static final String COLUMN_CREATE_DAY = "createDay";

    // onCreate calls create query table
    private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_CALLS +
            "(" + COLUMN_ID + " INTEGER PRIMARY KEY," +
            COLUMN_PHONE_NUMBER + " TEXT," +
            COLUMN_PEOPLE_NAME + " TEXT," +
            COLUMN_PEOPLE_NAME_EN + " TEXT," +
            COLUMN_TYPE + " INTEGER," +
            COLUMN_CALL_AT + " LONG," +
            COLUMN_NOTE + " TEXT," +
            COLUMN_IS_FAV + " INTEGER," +
            COLUMN_FILE_PATH + " TEXT," +
            COLUMN_FILE_DURATION + " LONG," +
            COLUMN_CREATE_DAY + " LONG" + ")";

    private static final String TAG = "DatabaseHelper";
    private static final String DB_DIR_PATH = File.separator + "CallRecorder" + File.separator + ".db";
    private static CallDatabaseHelper _instance = null;

    private WeakReference<Context> contextRef;

    public CallDatabaseHelper(Context context) {
        // We always use external storage for Database
        super(context, Environment.getExternalStorageDirectory() + DB_DIR_PATH + File.separator + DATABASE_NAME, null, DATABASE_VERSION);
        contextRef = new WeakReference<>(context);
    }

    public static synchronized CallDatabaseHelper getInstance(Context context) {
        // Use the application context to avoid potential memory leaks
        File saveFolder = new File(Environment.getExternalStorageDirectory() + DB_DIR_PATH);
        if (!saveFolder.exists())
            saveFolder.mkdirs();

        if (_instance == null) {
            Logger.log("_instance == null");
            _instance = new CallDatabaseHelper(context.getApplicationContext());
        }

        return _instance;
    }

    public long insertCall(Call call) {
        // Open database for writing
        SQLiteDatabase db = getWritableDatabase();

        // When calling these operations several times it is a best practice to group them all
        // into a transaction. That way the operations happen in an atomic way.
        long dbCall;
        db.beginTransaction();
        try {
            // Insert call into database
            ContentValues values = new ContentValues();
            values.put(COLUMN_PHONE_NUMBER, call.getPhoneNumber());
            values.put(COLUMN_PEOPLE_NAME, call.getPeopleName());
            values.put(COLUMN_PEOPLE_NAME_EN, AppUtils.removeAccents(call.getPeopleName()));
            values.put(COLUMN_TYPE, call.getType());
            values.put(COLUMN_CALL_AT, call.getCallAt());
            values.put(COLUMN_NOTE, call.getNote());
            values.put(COLUMN_IS_FAV, call.isFavorite() ? Call.FAVORITE : Call.NOT_FAVORITE);
            values.put(COLUMN_FILE_PATH, call.getFilePath());
            values.put(COLUMN_FILE_DURATION, call.getFileDuration());
            values.put(COLUMN_CREATE_DAY, call.getCreatedDay());

            // Notice how we haven't specified the primary key. SQLite auto increments the primary key column.
            dbCall = db.insert(TABLE_CALLS, null, values);
            // set db transaction successful
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to add call to database");
            dbCall = -1;
        } finally {
            db.endTransaction();
        }

        return dbCall;
    }

    public List<Call> getFavoriteCalls() {
        String query = COLUMN_IS_FAV + "=?";
        String[] args = new String[]{String.valueOf(Call.FAVORITE)};
        return queryCalls(query, args);
    }

    public List<Call> getIncomingCalls() {
        String query = COLUMN_TYPE + "=?";
        String[] args = new String[]{String.valueOf(Call.INCOMING_CALL)};
        return queryCalls(query, args);
    }

    public List<Call> getOutgoingCalls() {
        String query = COLUMN_TYPE + "=?";
        String[] args = new String[]{String.valueOf(Call.OUTGOING_CALL)};
        return queryCalls(query, args);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_TABLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == newVersion)
            return;
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLS);
        onCreate(db);
    }

    public List<Call> searchCalls(String searchTerm) {
        List<Call> calls = new ArrayList<>();

        if (TextUtils.isEmpty(searchTerm) || searchTerm.equals(" "))
            return calls;

        // Open database for reading only
        SQLiteDatabase db = getReadableDatabase();
        // When calling these operations several times it is a best practice to group them all into a transaction. That way the operations happen in an atomic way.
        db.beginTransaction();

        try {

            if (searchTerm.length() != 0)
                searchTerm = "%" + searchTerm + "%";

            String CALLS_SELECT_QUERY = "select * from "
                    + TABLE_CALLS
                    + " where "
                    + CallDatabaseHelper.COLUMN_PEOPLE_NAME
                    + " like ? or "
                    + CallDatabaseHelper.COLUMN_PHONE_NUMBER
                    + " like ? or "
                    + CallDatabaseHelper.COLUMN_PEOPLE_NAME_EN
                    + " like ? order by "
                    + CallDatabaseHelper.COLUMN_CALL_AT + " desc";

            Cursor cursor = db.rawQuery(CALLS_SELECT_QUERY, new String[]{searchTerm, searchTerm, searchTerm});

            if (cursor.moveToFirst()) {
                do {
                    calls.add(cursorToCall(cursor));
                } while (cursor.moveToNext());
                db.setTransactionSuccessful();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to get all calls from database");
        } finally {
            db.endTransaction();
        }

        return calls;
    }

    public List<String> getAllPhoneNumbers() {
        // Create list of calls
        List<String> phoneNumbers = new ArrayList<>();

        // Open database for reading only
        SQLiteDatabase db = getReadableDatabase();
        // When calling these operations several times it is a best practice to group them all into a transaction. That way the operations happen in an atomic way.
        db.beginTransaction();
        try {
            String[] columns = new String[]{COLUMN_PHONE_NUMBER};
            String groupBy = COLUMN_PHONE_NUMBER;

            // Query call from database
            Cursor cursor = db.query(TABLE_CALLS, columns, null, null, groupBy, null, null);

            // Loop through all database rows, convert them to calls and add them to the list
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        phoneNumbers.add(cursor.getString(cursor.getColumnIndex(COLUMN_PHONE_NUMBER)));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return phoneNumbers;
    }

    public int updateCall(Call call) {
        int result = -1;
        // Open database for writing
        SQLiteDatabase db = getWritableDatabase();
        // When calling these operations several times it is a best practice to group them all into a transaction. That way the operations happen in an atomic way.
        db.beginTransaction();
        try {
            // Build the updated call values
            ContentValues values = new ContentValues();
            values.put(COLUMN_PHONE_NUMBER, call.getPhoneNumber());
            values.put(COLUMN_PEOPLE_NAME, call.getPeopleName());
            values.put(COLUMN_PEOPLE_NAME_EN, AppUtils.removeAccents(call.getPeopleName()));
            values.put(COLUMN_TYPE, call.getType());
            values.put(COLUMN_CALL_AT, call.getCallAt());
            values.put(COLUMN_NOTE, call.getNote());
            values.put(COLUMN_IS_FAV, call.isFavorite() ? Call.FAVORITE : Call.NOT_FAVORITE);
            values.put(COLUMN_FILE_PATH, call.getFilePath());
            values.put(COLUMN_FILE_DURATION, call.getFileDuration());
            values.put(COLUMN_CREATE_DAY, call.getCreatedDay());

            // It's a good idea to always define a where clause. This ensures that you don't end up updating the wrong records.
            String where = COLUMN_ID + "=?";
            String[] whereArgs = new String[]{String.valueOf(call.getId())};

            // Update the table
            result = db.update(TABLE_CALLS, values, where, whereArgs);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to update call from database");
        } finally {
            db.endTransaction();
        }
        return result;
    }

    public Call getCallById(int callId) {
        Call call = null;
        // Open database for reading only
        SQLiteDatabase db = getReadableDatabase();
        // When calling these operations several times it is a best practice to group them all into a transaction. That way the operations happen in an atomic way.
        db.beginTransaction();
        try {
            // Get call from database
            String selection = COLUMN_ID + "=?";
            String[] selectionArgs = new String[]{String.valueOf(callId)};
            Cursor cursor = db.query(TABLE_CALLS, null, selection, selectionArgs, null, null, null);
            // read the first row of the query result
            if (cursor != null) {
                if (cursor.moveToFirst())
                    call = cursorToCall(cursor);
                cursor.close();
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to get call from database");
        } finally {
            db.endTransaction();
        }
        return call;
    }

    public String getPeopleNameByPhone(String phone) {
        String peopleName = null;
        // Open database for reading only
        SQLiteDatabase db = getReadableDatabase();
        // When calling these operations several times it is a best practice to group them all into a transaction. That way the operations happen in an atomic way.
        db.beginTransaction();
        try {
            // Get call from database
            String[] columns = new String[]{COLUMN_PEOPLE_NAME};
            String selection = COLUMN_PHONE_NUMBER + "=?";
            String[] selectionArgs = new String[]{phone};
            String limit = "1";

            Cursor cursor = db.query(TABLE_CALLS, columns, selection, selectionArgs, null, null, null, limit);
            // check if a call exists with specified phone number
            if (cursor != null && cursor.moveToFirst()) {
                peopleName = cursor.getString(cursor.getColumnIndex(COLUMN_PEOPLE_NAME));
            }
            if (cursor != null)
                cursor.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return peopleName;
    }

    public int deleteCall(Call call) {
        int result = -1;
        // Open database for writing
        SQLiteDatabase db = getWritableDatabase();
        // When calling these operations several times it is a best practice to group them all into a transaction. That way the operations happen in an atomic way.
        db.beginTransaction();
        try {
            // Delete call from database
            String whereClause = COLUMN_ID + "=?";
            String[] whereArgs = new String[]{String.valueOf(call.getId())};
            result = db.delete(TABLE_CALLS, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to update call from database");
        } finally {
            db.endTransaction();
        }
        return result;
    }

    @Nullable
    private Call cursorToCall(Cursor cursor) {
        if (cursor == null) return null;
        Call call = new Call();
        call.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
        String number = cursor.getString(cursor.getColumnIndex(COLUMN_PHONE_NUMBER));
        call.setPhoneNumber(number);
        if (number.equals("Incoming") || number.equals("Outgoing")) {
            call.setPeopleName(cursor.getString(cursor.getColumnIndex(COLUMN_PEOPLE_NAME)));
        } else {
            call.setPeopleName(AppUtils.getContactNamePrefs(contextRef.get()).getString(call.getPhoneNumber(), null));
        }
        call.setType(cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE)));
        call.setCallAt(cursor.getLong(cursor.getColumnIndex(COLUMN_CALL_AT)));
        call.setNote(cursor.getString(cursor.getColumnIndex(COLUMN_NOTE)));
        call.setFavorite(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_FAV)) == Call.FAVORITE);
        call.setFilePath(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH)));
        call.setFileDuration(cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_DURATION)));
        call.setCreatedDay(cursor.getString(cursor.getColumnIndex(COLUMN_CREATE_DAY)));
        if (System.currentTimeMillis() - call.getCallAt() < 5 * 60 * 1000)
            call.isNew = true;


        call.setColor(AppUtils.getColorForCode(contextRef.get(), AppUtils.getColorCode(call.getPhoneNumber(), 5)));

        return call;
    }

    public void deleteOldRecords(Context mContext) {
        SharedPreferences mPrefs = AppUtils.getPreferences(mContext.getApplicationContext());
        int daysBeforeDelete = mPrefs.getInt("auto_delete_record", 0);
        if (daysBeforeDelete == 0) return; // do not delete records
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                Cursor cursor = db.query(TABLE_CALLS, null, null, null, null, null, COLUMN_CALL_AT + " DESC");
                if (cursor.moveToFirst()) {
                    long mulTime;
                    switch (daysBeforeDelete) {
                        case 1:
                            mulTime = 1000L * 60 * 60 * 24;
                            break;
                        case 2:
                            mulTime = 1000L * 60 * 60 * 24 * 2;
                            break;
                        case 3:
                            mulTime = 1000L * 60 * 60 * 24 * 7;
                            break;
                        case 4:
                            mulTime = 1000L * 60 * 60 * 24 * 14;
                            break;
                        case 5:
                            mulTime = 1000L * 60 * 60 * 24 * 30;
                            break;
                        default:
                            mulTime = 1000L * 60 * 60 * 24;
                            break;
                    }

                    long current = System.currentTimeMillis();
                    do {
                        Call call = cursorToCall(cursor);
                        if (call.isFavorite()) continue;
                        if (mulTime != 0 && current - call.getCallAt() >= mulTime) {
                            db.delete(TABLE_CALLS, COLUMN_ID + "=?", new String[]{String.valueOf(call.getId())});
                            File file = new File(call.getFilePath());
                            if (file.exists())
                                if (file.delete()) {
                                    Logger.debug("delete " + call.getFilePath());
                                }
                        }

                    } while (cursor.moveToNext());
                    db.setTransactionSuccessful();
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error while trying to get all calls from database");
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            super.close();
            _instance = null;
        }
    }

    public List<Call> queryCalls(String selection, String[] args) {
        List<Call> calls = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            db.beginTransaction();
            try {
                Cursor cursor = db.query(TABLE_CALLS, null, selection, args, null, null, COLUMN_CALL_AT + " DESC");
                if (cursor.moveToFirst()) {
                    do {
                        Call call = cursorToCall(cursor);

                        // If call file is not exist we need to clean this call entry before add to adapter
                        File audio = new File(call.getFilePath());
                        if (audio.exists()) {
                            calls.add(call);
                        } else {
                            db.delete(TABLE_CALLS, CallDatabaseHelper.COLUMN_ID + " = ?", new String[]{String.valueOf(call.getId())});
                        }
                    } while (cursor.moveToNext());
                    db.setTransactionSuccessful();
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error while trying to get all calls from database");
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            super.close();
            _instance = null;
        }
        return calls;
    }

    public List<Call> getAllCalls() {
        return queryCalls(null, null);
    }

    public List<Call> getCallsByPhoneNumber(String phoneNumber) {
        String query = COLUMN_PHONE_NUMBER + "=?";
        String[] args = new String[]{phoneNumber};
        return queryCalls(query, args);
    }

    public int updatePeopleNameById(int id, String newPeopleName) {
        int result = -1;
        // Open database for writing
        SQLiteDatabase db = getWritableDatabase();
        // When calling these operations several times it is a best practice to group them all into a transaction. That way the operations happen in an atomic way.
        db.beginTransaction();
        try {
            // Build the updated name values
            ContentValues values = new ContentValues();
            values.put(COLUMN_PEOPLE_NAME, newPeopleName);
            values.put(COLUMN_PEOPLE_NAME_EN, AppUtils.removeAccents(newPeopleName));

            // It's a good idea to always define a where clause. This ensures that you don't end up updating the wrong records.
            String where = COLUMN_ID + "=?";
            String[] whereArgs = new String[]{String.valueOf(id)};

            // Update the table
            result = db.update(TABLE_CALLS, values, where, whereArgs);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to update call from database");
        } finally {
            db.endTransaction();
        }
        return result;
    }

    public int updatePeopleNameByPhone(String phone, String newPeopleName) {
        try {
            // Open database for writing
            SQLiteDatabase db = getWritableDatabase();
            // When calling these operations several times it is a best practice to group them all into a transaction. That way the operations happen in an atomic way.
            db.beginTransaction();
            try {
                // Build the updated name values
                ContentValues values = new ContentValues();
                values.put(COLUMN_PEOPLE_NAME, newPeopleName);
                values.put(COLUMN_PEOPLE_NAME_EN, AppUtils.removeAccents(newPeopleName));

                // It's a good idea to always define a where clause. This ensures that you don't end up updating the wrong records.
                String where = COLUMN_PHONE_NUMBER + "=?";
                String[] whereArgs = new String[]{phone};

                // Update the table
                int result = db.update(TABLE_CALLS, values, where, whereArgs);
                db.setTransactionSuccessful();
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

}
