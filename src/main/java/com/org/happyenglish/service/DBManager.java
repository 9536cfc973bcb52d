/*
 * Opens the app's SQLite database at a fixed path under the app data directory. On first use it
 * copies a bundled raw resource there. If the englishitem table is empty, it seeds four rows and
 * starts a background fetch. Callers must call openDatabase() before updateDatabase() or
 * closeDatabase(), because both work on the public database field that opening sets.
 * updateDatabase() upserts fetched items and keeps each row's existing favorite flag.
 */
package com.org.happyenglish.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.org.happyenglish.R;
import com.org.happyenglish.main.EnglishItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class DBManager {

    /**
     * Size in bytes of each chunk copied from the raw resource to the database file.
     */
    private final int BUFFER_SIZE = 400000;
    public static final String PACKAGE_NAME = "com.org.happyenglish";
    public static final String DB_NAME = "happyenglish.db"; //保存的数据库文件名
    /**
     * Built as "/data", then the data directory's absolute path, then the package name; where the
     * data directory is /data this gives /data/data/com.org.happyenglish.
     */
    public static final String DB_PATH = "/data"       //在手机里存放数据库的位置
            + Environment.getDataDirectory().getAbsolutePath()
            + "/" + PACKAGE_NAME;
    /**
     * Set by openDatabase and read directly by callers such as ListAdapter, so it is null until a
     * database has been opened.
     */
    public SQLiteDatabase database;
    /**
     * Used only to read the raw resource when the database file is missing; the no-argument
     * constructor leaves it null.
     */
    private Context context;

    public DBManager() {
    }

    public DBManager(Context context) {
        this.context = context;
    }

    public void openDatabase() {
        this.database = this.openDatabase(DB_PATH + "/" + DB_NAME);
    }

    /**
     * Returns the same handle it stores in the field; after a caught IOException it returns
     * whatever the field already held.
     */
    public SQLiteDatabase openDatabase(String dbfile) {
        try {
            //检查databases是否存在，如果存在，直接使用，如果不存在则释放数据库
            if (!(new File(dbfile).exists())) { //判断数据库文件是否存在，若不存在则执行导入，否则直接打开数据库
                System.out.println("path:" + DB_PATH);
                InputStream is = context.getResources().openRawResource(R.raw.happyenglish); //欲导入的数据库
                FileOutputStream fos = new FileOutputStream(dbfile);
                byte[] buffer = new byte[BUFFER_SIZE];
                int count = 0;
                // read returns -1 at end of stream, and each write uses the count actually read: a
                // 1,000,000-byte resource is written as 400000, 400000 and 200000 bytes.
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
                fos.close();
                is.close();
            }
            database = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
            // The cursor is used only for its row count.
            Cursor cursor = database.rawQuery("select * from englishitem  ", null);
            if (cursor.getCount() < 1) {
                database.execSQL("insert into englishitem values(1,'Can I run a few ideas past you? ','我能和你聊聊吗?','2013-01-04','0')");
                database.execSQL("insert into englishitem values(2,'I’ve had it with the hair jokes.','不要再开我头发的玩笑了，我受够了。','2013-01-07','0')");
                database.execSQL("insert into englishitem values(3,'Well, if you see him could you please tell him I’m looking for him?','如果你看到他的话能告诉他我在找他吗？','2013-01-08','0')");
                database.execSQL("insert into englishitem values(4,'I know it’s been really hard for you.','我知道这对你来说真的很难/我知道你真的很不容易。','2013-01-09','0')");
                // The fetch runs on a background thread after this method returns, so the caller
                // first sees only the four seeded rows.
                UpdateTask updateTask = new UpdateTask();
                updateTask.execute("all");
            }
            cursor.close();
        } catch (FileNotFoundException e) {
            Log.e("Database", "File not found");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("Database", "IO exception");
            e.printStackTrace();
        }
        return database;
    }

    /**
     * Each item is upserted with its period as the row _id.
     */
    public void updateDatabase(List<EnglishItem> items) {
        System.out.println("updatedatabase");
        for (int i = 0; i < items.size(); i++) {
            // The period is bound twice, as the new _id and in the subquery; for an id not yet in
            // the table the subquery yields no row and COALESCE stores 0.
            EnglishItem item = items.get(i);
            // keeps the existing favorite flag of a row that is replaced
            database.execSQL("insert or replace into englishitem(_id,english,chinese,date,favorite) values("
                    + "?,?,?,?,"
                    + "COALESCE((select favorite from englishitem where _id=?),0))",
                    new Object[]{item.getPeriod(), item.getEnglish(), item.getChinese(), item.getDate(), item.getPeriod()});
        }
    }

    /**
     * Needs a prior openDatabase call, since it closes the handle held in the field.
     */
    public void closeDatabase() {
        this.database.close();
    }
}
