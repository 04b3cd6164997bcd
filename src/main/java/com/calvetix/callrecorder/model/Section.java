package com.calvetix.callrecorder.model;

/**
 * A day header in the call list: firstPosition is the index of its first call in the plain list,
 * sectionedPosition its row once the headers are counted in.
 */
public class Section {
    public int firstPosition;
    public int sectionedPosition;
    public CharSequence title;

    public Section(int firstPosition, CharSequence title) {
        this.firstPosition = firstPosition;
        this.title = title;
    }
}
