/*
 * Stores feedback messages in a local SQLite table and reads them back. Every instance shares one
 * lazily created open helper, and each instance keeps its own writable database handle.
 * getAllTasks turns each row into a FeedbackItem with the oldest first. addTask copies the given
 * item, marks the copy as read, and inserts it.
 */
package com.quadavan.privilege.feedback.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.quadavan.privilege.PrivilegeApplication;
import com.quadavan.privilege.feedback.model.FeedbackItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes rows of the "feedback" table. All instances share one helper and its writable
 * database.
 */
public class TasksManagerDBController {
    /**
     * Static, so it is built once on the first construction and reused by every later controller.
     */
    private static TasksManagerDBOpenHelper openHelper;
    private final SQLiteDatabase db;

    public static final String TABLE_NAME = "feedback";

    public TasksManagerDBController() {
        if (openHelper == null) {
            openHelper = new TasksManagerDBOpenHelper(PrivilegeApplication.getInstance());
        }
        db = openHelper.getWritableDatabase();
    }

    public List<FeedbackItem> getAllTasks() {
        // The query sorts newest first, but the loop below walks from the last row back, so the
        // returned list is oldest first. For example, rows with times 300, 200 and 100 come back
        // as 100, 200, 300.
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME + " ORDER BY " + FeedbackItem.CREATE_TIME + " desc", null);
        List<FeedbackItem> list = new ArrayList<>();

        try {
            // If the table has no rows, an empty list is returned, and the finally block still
            // closes the cursor.
            if (!c.moveToLast()) {
                return list;
            }

            do {
                FeedbackItem model = new FeedbackItem();
                model.id = c.getInt(c.getColumnIndex(FeedbackItem.ID));
                model.text = c.getString(c.getColumnIndex(FeedbackItem.TEXT));
                model.is_read = c.getInt(c.getColumnIndex(FeedbackItem.IS_READ));
                model.create_time = c.getLong(c.getColumnIndex(FeedbackItem.CREATE_TIME));
                model.from_user = c.getString(c.getColumnIndex(FeedbackItem.FROM_USER));
                model.to_user = c.getString(c.getColumnIndex(FeedbackItem.TO_USER));
                list.add(model);
            } while (c.moveToPrevious());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return list;
    }

    /**
     * Returns false without touching the database when the text is null or empty.
     */
    public boolean addTask(FeedbackItem item) {
        if (TextUtils.isEmpty(item.text)) {
            return false;
        }
        FeedbackItem model = new FeedbackItem();
        model.id = item.id;
        model.text = item.text;
        model.create_time = item.create_time;
        model.from_user = item.from_user;
        model.to_user = item.to_user;
        // Stored rows are always marked read here, whatever the caller's is_read holds.
        model.is_read = 1;

        // SQLiteDatabase.insert returns -1 on failure, which becomes false here.
        return db.insert(TABLE_NAME, null, model.toContentValues()) != -1;
    }
}
