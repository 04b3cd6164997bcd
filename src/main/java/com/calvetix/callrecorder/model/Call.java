/*
 * Holds one call record: number and contact name, direction, call time, note, favorite flag, file
 * path and duration, a day string, id and color, each private with a getter and setter. The public
 * isSelected and isNew flags are read and written directly instead. The full constructor fills
 * every private field except id and color, so those keep 0 and -1 until their setters run. The
 * type field is a plain int with no check, so any value, not only INCOMING_CALL or OUTGOING_CALL,
 * is stored as given.
 */
package com.calvetix.callrecorder.model;

public class Call {

    /**
     * Direction codes for the type field; CallReceiver sends these same values as the
     * extra_call_type extra when it asks the recorder service to start.
     */
    public static final int INCOMING_CALL = 1;
    public static final int OUTGOING_CALL = 2;

    public static final int NOT_FAVORITE = 0;
    public static final int FAVORITE = 1;

    private String peopleName;
    private String phoneNumber;
    private int type;
    private long callAt;
    private String note;
    private boolean isFavorite;
    private String filePath;
    private long fileDuration;
    private String createdDay;
    private int id;
    /**
     * Starts at -1, and neither constructor changes it, so every new Call has color -1 until
     * setColor is called.
     */
    private int color = -1;
    /**
     * Public flags outside the getter and setter pattern; neither constructor takes them, so each
     * new Call starts with both false.
     */
    public boolean isSelected = false;
    public boolean isNew = false;

    public Call() {
    }

    public long getCallAt() {
        return callAt;
    }

    public int getColor() {
        return color;
    }

    public String getCreatedDay() {
        return createdDay;
    }

    public long getFileDuration() {
        return fileDuration;
    }

    public int getId() {
        return id;
    }

    public String getNote() {
        return note;
    }

    public String getPeopleName() {
        return peopleName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getType() {
        return type;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setCallAt(long callAt) {
        this.callAt = callAt;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCreatedDay(String createdDay) {
        this.createdDay = createdDay;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public void setFileDuration(long fileDuration) {
        this.fileDuration = fileDuration;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPeopleName(String peopleName) {
        this.peopleName = peopleName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Takes phoneNumber before peopleName, the reverse of the field order, so swapping those two
     * arguments compiles silently; id stays 0 and color stays -1.
     */
    public Call(String phoneNumber, String peopleName, int type, long callAt,
                String note, boolean isFavorite, String filePath, long fileDuration,
                String createdDay) {
        this.peopleName = peopleName;
        this.phoneNumber = phoneNumber;
        this.type = type;
        this.callAt = callAt;
        this.note = note;
        this.isFavorite = isFavorite;
        this.filePath = filePath;
        this.fileDuration = fileDuration;
        this.createdDay = createdDay;
    }
}
