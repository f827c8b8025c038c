/*
 * Keeps game notices in a local SQLite table and converts rows to and from GamenoticeItem objects,
 * using the GamenoticeItem constants as both column names and ContentValues keys. The constructor
 * opens the database through GamenoticeDBOpenHelper. Reads return every row newest first, and
 * writes report whether a row was affected.
 */
package com.quadavan.privilege.gamenotice.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.quadavan.privilege.PrivilegeApplication;
import com.quadavan.privilege.gamenotice.model.GamenoticeItem;

import java.util.ArrayList;

public class GamenoticeDBController {
    public static final String     TABLE_NAME = "gamenotice";

    private final SQLiteDatabase db;

    /**
     * getWritableDatabase first runs the helper's onCreate or onUpgrade when the file is new or
     * its version has changed.
     */
    public GamenoticeDBController() {
        GamenoticeDBOpenHelper helper = new GamenoticeDBOpenHelper(PrivilegeApplication.getInstance());
        db = helper.getWritableDatabase();
    }


    public ArrayList<GamenoticeItem> getAllGamenotice() {
        // Ascending create_time here; the loop below walks back from the last row, so a notice at
        // 2000 comes before one at 1000.
        String query = "SELECT * FROM " + TABLE_NAME  + " ORDER BY " + GamenoticeItem.CREATE_TIME;
        Cursor cursor = db.rawQuery(query, null);
        ArrayList<GamenoticeItem> list = new ArrayList<GamenoticeItem>();
        try {
            // Walk the cursor backwards so the newest notices come first.
            if ( cursor.moveToLast() ){
                do{
                    GamenoticeItem model = new GamenoticeItem();
                    model.id =  cursor.getInt(cursor.getColumnIndex(GamenoticeItem.ID));
                    model.title = cursor.getString(cursor.getColumnIndex(GamenoticeItem.TITLE));
                    model.text = cursor.getString(cursor.getColumnIndex(GamenoticeItem.TEXT));
                    model.game_url =  cursor.getString(cursor.getColumnIndex(GamenoticeItem.GAME_URL));
                    model.weal_url =  cursor.getString(cursor.getColumnIndex(GamenoticeItem.WEAL_URL));
                    model.create_time = cursor.getLong(cursor.getColumnIndex(GamenoticeItem.CREATE_TIME));
                    model.is_read =  cursor.getInt(cursor.getColumnIndex(GamenoticeItem.IS_READ));
                    list.add(model);
                }while ( cursor.moveToPrevious());

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Returns false without writing when text is null or empty. toContentValues omits id, so
     * SQLite assigns the new row's id through its INTEGER PRIMARY KEY column. Insert's -1 on
     * failure maps to false.
     */
    public boolean addItem(GamenoticeItem modelItem){
        boolean success = false;
        if (!TextUtils.isEmpty(modelItem.text)) {
            GamenoticeItem item = new GamenoticeItem();
            item.id = modelItem.id;
            item.title = modelItem.title;
            item.text = modelItem.text;
            item.create_time = modelItem.create_time;
            item.game_url = modelItem.game_url;
            item.weal_url = modelItem.weal_url;
            item.is_read = modelItem.is_read;

            success = db.insert(TABLE_NAME, null, item.toContentValues()) != -1;
        }
        return success;
    }

    public boolean updateItem(GamenoticeItem model){
        // Writes every field but id to the row whose id equals model.id, and returns true only if
        // such a row existed.
        return db.update(GamenoticeDBController.TABLE_NAME, model.toContentValues(), GamenoticeItem.ID + "=?" , new String[]{"" + model.id})> 0;
    }

    public boolean deleteItem(long id){
        return db.delete(TABLE_NAME, GamenoticeItem.ID + "=?", new String[]{"" + id} ) > 0;
    }

}
