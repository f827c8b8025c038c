/*
 * Holds one game notice and defines the column names under which its fields are stored and read
 * back.
 */
package com.quadavan.privilege.gamenotice.model;

import android.content.ContentValues;

import java.io.Serializable;

public class GamenoticeItem implements Serializable {
    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String TEXT = "text";
    public static final String GAME_URL = "gameUrl";
    public static final String WEAL_URL = "wealUrl";
    public static final String CREATE_TIME = "create_time";
    public static final String IS_READ = "is_read";
    public long id;
    public String title;
    public String text;
    public String game_url;
    public String weal_url;
    public long create_time;
    public int is_read;

    /**
     * Puts every field except id. An insert therefore lets SQLite choose the id, and an update
     * leaves the row's id as it is, with the row picked by the caller's WHERE clause.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();

        cv.put(TITLE, title);
        cv.put(TEXT, text);
        cv.put(GAME_URL, game_url);
        cv.put(WEAL_URL, weal_url);
        cv.put(CREATE_TIME, create_time);
        cv.put(IS_READ, is_read);

        return cv;
    }
}
