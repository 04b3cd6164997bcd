/*
 * Plain mutable record of an item's id, title, icon URL, priority and JSON text.
 */
package com.calvetix.callrecorder.model;

public class App {
    public String id;
    public String title;
    public String iconUrl;
    public int prio;
    public String json;
}
