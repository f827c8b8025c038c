/*
 * Creates and upgrades the SQLite file that holds the feedback table, at schema version 1. The
 * column names come from FeedbackItem's constants and the table name from the controller, so the
 * three classes must stay in step.
 */
package com.quadavan.privilege.feedback.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quadavan.privilege.feedback.model.FeedbackItem;

public class TasksManagerDBOpenHelper extends SQLiteOpenHelper {

    public final static String DATABASE_NAME = "feedback.db";
    public final static int DATABASE_VERSION = 1;

    public TasksManagerDBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the table from FeedbackItem's column names, in the order id, text, from_user,
        // to_user, create_time, is_read. The table declares no primary key.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TasksManagerDBController.TABLE_NAME +
                String.format("(%s INTEGER, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s INTEGER, %s INTEGER )", FeedbackItem.ID,
                        FeedbackItem.TEXT, FeedbackItem.FROM_USER, FeedbackItem.TO_USER, FeedbackItem.CREATE_TIME, FeedbackItem.IS_READ)
        );
    }

    /**
     * Runs only when DATABASE_VERSION is raised above a version already on the device. It discards
     * every stored row and recreates an empty table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.delete(TasksManagerDBController.TABLE_NAME, null, null);
        db.execSQL("DROP TABLE " + TasksManagerDBController.TABLE_NAME);
        onCreate(db);
    }
}
