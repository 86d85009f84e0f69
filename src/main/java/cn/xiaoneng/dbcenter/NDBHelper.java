/*
 * Stores chat messages and per-site settings in one SQLite database. Messages are keyed by owner
 * and message id. saveMsg upserts by that key, queryMsgs returns the latest rows for a site and
 * owner oldest first, and hasMsg and deleteMsg look rows up by id. Each site has one JSON settings
 * string, which is replaced whole on every save.
 */
package cn.xiaoneng.dbcenter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import cn.xiaoneng.utils.entity.NMsg;

/**
 * 消息与站点设置的SQLite存储. 消息按 (站点, 本机用户) 保存
 */
public class NDBHelper extends SQLiteOpenHelper {

    /**
     * The order of these names must match the cursor indexes read in queryMsgs, so adding or
     * reordering a column means changing those indexes too.
     */
    private static final String[] COLUMNS = {"msgid", "converid", "uid", "uname", "msgtype", "supermsgtype", "content",
            "msgtime", "sendstatus", "filepath", "thumbpath", "thumburl", "sourceurl", "picpath", "videopath", "duration",
            "basename", "picname", "position"};

    public NDBHelper(Context context) {
        // Schema version 1, and onUpgrade is empty, so raising this number alone leaves existing
        // tables unchanged.
        super(context, "chatsdk_msgs.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key is (owner, msgid) without siteid. A message id saved for one owner under
        // two sites shares a single row, and the siteid from the last save wins.
        db.execSQL("CREATE TABLE messages (siteid TEXT, owner TEXT, msgid TEXT, converid TEXT, uid TEXT, uname TEXT,"
                + " msgtype INTEGER, supermsgtype INTEGER, content TEXT, msgtime INTEGER, sendstatus INTEGER, filepath TEXT,"
                + " thumbpath TEXT, thumburl TEXT, sourceurl TEXT, picpath TEXT, videopath TEXT, duration REAL,"
                + " basename TEXT, picname TEXT, position INTEGER, PRIMARY KEY (owner, msgid))");
        db.execSQL("CREATE TABLE settings (siteid TEXT PRIMARY KEY, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 保存或更新一条消息
     */
    public void saveMsg(String siteId, String owner, NMsg msg) {
        ContentValues v = new ContentValues();
        v.put("siteid", siteId);
        v.put("owner", owner);
        v.put("msgid", msg.msgID);
        v.put("converid", msg.converId);
        v.put("uid", msg.uid);
        v.put("uname", msg.uname);
        v.put("msgtype", msg.msgType);
        v.put("supermsgtype", msg.superMsgType);
        v.put("content", msg.msgContent);
        v.put("msgtime", msg.msgTime);
        v.put("sendstatus", msg.sendStatus);
        v.put("filepath", msg.filePath);
        v.put("thumbpath", msg.thumbPath);
        v.put("thumburl", msg.thumbUrl);
        v.put("sourceurl", msg.sourceUrl);
        v.put("picpath", msg.picPath);
        v.put("videopath", msg.videoPath);
        v.put("duration", msg.duration);
        v.put("basename", msg.baseName);
        v.put("picname", msg.picName);
        v.put("position", msg.position);
        // 更新时保留原来的行, 同一时间的消息按最先保存的先后排
        SQLiteDatabase db = getWritableDatabase();
        // Update first and insert only when no row matched. A delete-and-insert replace would give
        // the row a new rowid and move it after later-saved messages that have the same msgtime.
        if (db.update("messages", v, "owner = ? AND msgid = ?", new String[]{owner, msg.msgID}) == 0) {
            db.insert("messages", null, v);
        }
    }

    public void deleteMsg(String msgID) {
        // Deletes by msgid alone, across all owners and sites, unlike the owner-scoped lookup in
        // hasMsg.
        getWritableDatabase().delete("messages", "msgid = ?", new String[]{msgID});
    }

    public boolean hasMsg(String owner, String msgID) {
        Cursor c = getReadableDatabase().query("messages", new String[]{"msgid"}, "owner = ? AND msgid = ?",
                new String[]{owner, msgID}, null, null, null);
        try {
            // moveToFirst is true only when a row exists for this owner and id; the finally block
            // closes the cursor even after the return value is computed.
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * 最近的count条消息, 按时间先后, 同一时间的按保存的先后
     */
    public List<NMsg> queryMsgs(String siteId, String owner, int count) {
        Cursor c = getReadableDatabase().query("messages", COLUMNS, "siteid = ? AND owner = ?",
                new String[]{siteId, owner}, null, null, "msgtime DESC, rowid DESC", String.valueOf(count));
        List<NMsg> list = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                NMsg m = new NMsg();
                m.msgID = c.getString(0);
                m.converId = c.getString(1);
                m.uid = c.getString(2);
                m.uname = c.getString(3);
                m.msgType = c.getInt(4);
                m.superMsgType = c.getInt(5);
                m.msgContent = c.getString(6);
                m.msgTime = c.getLong(7);
                m.sendStatus = c.getInt(8);
                m.filePath = c.getString(9);
                m.thumbPath = c.getString(10);
                m.thumbUrl = c.getString(11);
                m.sourceUrl = c.getString(12);
                m.picPath = c.getString(13);
                m.videoPath = c.getString(14);
                m.duration = c.getFloat(15);
                m.baseName = c.getString(16);
                m.picName = c.getString(17);
                m.position = c.getInt(18);
                // Inserting each row at index 0 reverses the descending cursor order, so rows read
                // as C, B, A end up in the list as A, B, C, oldest first.
                list.add(0, m);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public void saveSettings(String siteId, String json) {
        ContentValues v = new ContentValues();
        v.put("siteid", siteId);
        v.put("json", json);
        // CONFLICT_REPLACE on the siteid primary key overwrites any earlier settings for the same
        // site.
        getWritableDatabase().insertWithOnConflict("settings", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 缓存的站点设置, 没有时为空串
     */
    public String getSettings(String siteId) {
        Cursor c = getReadableDatabase().query("settings", new String[]{"json"}, "siteid = ?", new String[]{siteId},
                null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }
}
