/*
 * Holds one contact for listing and sorting: number, display name, optional photo URI, a selection
 * flag and a color code. Both constructors use the number as the name when the name is null and
 * set colorCode from the number through AppUtils.getColorCode with 5.
 */
package com.calvetix.callrecorder.model;

import com.calvetix.callrecorder.helper.AppUtils;

public class Contact implements Comparable<Contact> {

    public String phoneNumber;
    public String peopleName;
    public String photoUri;
    public boolean isSelected = false;
    public int colorCode;


    /**
     * Orders contacts by name, ignoring case; peopleName is null only when both name and number
     * were null, and then this throws NullPointerException.
     */
    @Override
    public int compareTo(final Contact o) {
        return peopleName.toLowerCase().compareTo(o.peopleName.toLowerCase());
    }

    /**
     * Constructor.
     *
     * @param phNumber - Phone Number
     * @param name     - Person Name
     */
    public Contact(final String phNumber, final String name) {
        phoneNumber = phNumber;

        if (name == null) {
            peopleName = phNumber;
        } else {
            peopleName = name;
        }
        colorCode = AppUtils.getColorCode(phoneNumber, 5);
    }
    public Contact(final String phNumber, final String name, String photoUri) {
        phoneNumber = phNumber;

        if (name == null) {
            peopleName = phNumber;
        } else {
            peopleName = name;
        }
        this.photoUri = photoUri;
        colorCode = AppUtils.getColorCode(phoneNumber, 5);

    }
}
