package com.fenrorex.intercom.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrorex.intercom.entity.TeamNicknameEntity;

import java.util.ArrayList;
import java.util.List;

/** Stored device names, one row per device id. */
public class TeamNicknameDB {
    /**
     * The helper comes from ICMDBHelper.get. Reads and writes both open their database through it.
     */
    private final ICMDBHelper mHelper;

    public TeamNicknameDB(Context context) {
        mHelper = ICMDBHelper.get(context);
    }

    /** The rows for this device id (at most one); empty when the id is null; never null. */
    public List<TeamNicknameEntity> queryWithDeviceId(String deviceId) {
        List<TeamNicknameEntity> list = new ArrayList<>();
        if (deviceId == null) return list;
        // Columns are read back by index, so this order must match getString(0) and getString(1)
        // below.
        Cursor c = mHelper.getReadableDatabase().query(ICMDBHelper.NICKNAME, new String[]{"deviceId", "nickname"},
                "deviceId = ?", new String[]{deviceId}, null, null, null);
        try {
            while (c.moveToNext()) {
                TeamNicknameEntity e = new TeamNicknameEntity();
                e.setDeviceId(c.getString(0));
                e.setNickname(c.getString(1));
                list.add(e);
            }
        } finally {
            // Closed in finally, so the cursor is released even when reading a row throws.
            c.close();
        }
        return list;
    }

    /** Stores the name under the entity's device id (entities without a device id are ignored). */
    public void insertOrUpdate(TeamNicknameEntity entity) {
        if (entity == null || entity.getDeviceId() == null) return;
        ContentValues v = new ContentValues();
        v.put("deviceId", entity.getDeviceId());
        v.put("nickname", entity.getNickname());
        // On a constraint conflict CONFLICT_REPLACE drops the old row and inserts this one. A new
        // name for a known device id therefore replaces the stored name instead of failing.
        mHelper.getWritableDatabase().insertWithOnConflict(ICMDBHelper.NICKNAME, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
