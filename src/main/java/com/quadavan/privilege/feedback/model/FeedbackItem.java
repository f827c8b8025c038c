/*
 * Holds one feedback message and names its table columns. The string constants serve both as
 * column names and as ContentValues keys, so they must match the schema in the open helper.
 */
package com.quadavan.privilege.feedback.model;

import android.content.ContentValues;

import java.io.Serializable;

public class FeedbackItem implements Serializable {
    public static final String ID = "id";
    public static final String TEXT = "text";
    public static final String CREATE_TIME = "create_time";
    public static final String FROM_USER = "from_user";
    public static final String TO_USER = "to_user";
    public static final String IS_READ = "is_read";

    public long id;
    public String text;
    public String from_user;
    public String to_user;
    public long create_time;
    public int is_read;

    /**
     * Puts every field under its column name, including id, so the caller's id is stored as given.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(ID, id);
        cv.put(TEXT, text);
        cv.put(FROM_USER, from_user);
        cv.put(TO_USER, to_user);
        cv.put(CREATE_TIME, create_time);
        cv.put(IS_READ, is_read);
        return cv;
    }
}
