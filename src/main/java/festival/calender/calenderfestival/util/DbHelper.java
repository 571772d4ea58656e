/*
 * Stores the server's categories and content in a local SQLite database and reads them back. One
 * DbHelper and a static db handle are shared. callDBFunction opens the writable database into db
 * and wraps a callback in a transaction. The insert, query and update methods all use that handle,
 * so they depend on callDBFunction having set it first. insertAppData writes categories and their
 * content into two tables, the query methods rebuild ContentData objects, and updateImageStatus
 * records per-image download progress.
 */
package festival.calender.calenderfestival.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import festival.calender.calenderfestival.AppApplication;
import festival.calender.calenderfestival.model.AppData;
import festival.calender.calenderfestival.model.CategoriesData;
import festival.calender.calenderfestival.model.ContentData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class DbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "calender.sqlite";
    private static final int DATABASE_VERSION = 1;
    private static DbHelper instance;
    /**
     * Shared by every method below and assigned only in callDBFunction; it stays null until that
     * method first runs.
     */
    static SQLiteDatabase db;
    Context context;

    /**
     * sub_cat_id is the key, so a category that arrives twice fails its insert; cat_id holds the
     * parent id.
     */
    private String CREATE_TABLE_CATEGORY_LIST = "CREATE TABLE IF NOT EXISTS category_list (" +
            "    cat_id       INTEGER," +
            "    sub_cat_id   INTEGER PRIMARY KEY," +
            "    sub_cat_name VARCHAR," +
            "    type   INTEGER);";

    /**
     * id is SQLite's rowid alias and is left out of inserts, so each content row gets a new id;
     * status holds an IMAGE_STATUS value and starts at 0 (DEFAULT).
     */
    private String CREATE_TABLE_CONTENT_LIST = "CREATE TABLE IF NOT EXISTS content_list (" +

            "    id           INTEGER PRIMARY KEY," +
            "    title        VARCHAR," +
            "    description  VARCHAR," +
            "    cat_id       INTEGER," +
            "    status       INTEGER DEFAULT (0)," +
            "    type   INTEGER);";

    public String TABLE_CONTENT = "content_list";
    private String TABLE_SUB_CAT = "category_list";

    // column names
    public static String COLUMN_ID = "id";
    public static String COLUMN_CAT_ID = "cat_id";
    private String COLUMN_SUB_CAT_NAME = "sub_cat_name";
    public static String COLUMN_TITLE = "title";
    private String COLUMN_DESC = "description";
    public static String COLUMN_SUB_CAT_ID = "sub_cat_id";
    private String COLUMN_TYPE = "type";
    private String COLUMN_STATUS = "status";

    private DbHelper(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Opening the writable database runs onCreate on first use, which creates both tables.
     */
    private SQLiteDatabase getDB() {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db == null) {
            instance = new DbHelper(AppApplication.getInstance());
        }
        return db;
    }

    /**
     * Lazy singleton: the first caller's context is kept and later contexts are ignored.
     */
    public static DbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DbHelper(context);
        }
        return instance;
    }


    /**
     * Content rows are written before the category row, so a category insert that fails still
     * leaves its content stored.
     */
    private void insertCategoryData(CategoriesData categoryData) {
        insertCategoryDataContentList(categoryData);

        ContentValues values = new ContentValues();
        values.put(COLUMN_CAT_ID, categoryData.getParentId());
        values.put(COLUMN_SUB_CAT_ID, categoryData.getId());
        values.put(COLUMN_SUB_CAT_NAME, categoryData.getTitle());
        values.put(COLUMN_TYPE, categoryData.getItemType());

        // A failed insert, such as a duplicate sub_cat_id, is logged and skipped, so the
        // surrounding transaction carries on.
        try {
            db.insertOrThrow(TABLE_SUB_CAT, null, values);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or empty lists and null entries are skipped; each item is tagged with this category's
     * own id, not its parent id.
     */
    private void insertCategoryDataContentList(CategoriesData categoryData) {
        if (categoryData.getContentDataList() != null && categoryData.getContentDataList().size() > 0) {
            for (ContentData contentData : categoryData.getContentDataList()) {
                if (contentData != null) {
                    insertContentData(contentData, categoryData.getId());
                }
            }

        }
    }

    private void insertContentData(ContentData contentData, int id) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CAT_ID, id);
        values.put(COLUMN_TITLE, contentData.getTitle());
        values.put(COLUMN_TYPE, contentData.getItemType());
        // description holds the article text for ARTICLE rows and the image value for IMAGE rows;
        // any other type leaves it null.
        if (contentData.getItemType() == AppConstant.ContentType.ARTICLE) {
            values.put(COLUMN_DESC, contentData.getDescription());
        } else if (contentData.getItemType() == AppConstant.ContentType.IMAGE) {
            values.put(COLUMN_DESC, contentData.getImage());
        }
        try {
            db.insertOrThrow(TABLE_CONTENT, null, values);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs function inside one transaction on the shared db. An exception from function is caught
     * here: the transaction is rolled back and false is returned.
     */
    public boolean callDBFunction(Callable<Void> function) {
        // Steps that catch their own SQLException, as the insert methods do, do not make this
        // return false; only exceptions that escape function do.
        try {
            db = getDB();
            db.beginTransaction();
            function.call();
            db.setTransactionSuccessful();
            db.endTransaction();
            return true;
        } catch (Exception e) {
            db = getDB();
            db.endTransaction();
            return false;
        }
    }

    /**
     * Returns every IMAGE row in ascending id order, with its status, or null rather than an empty
     * list when there are none or the query throws.
     */
    public List<ContentData> getContentDataImageList() {

        List<ContentData> contentDataList = null;

        try {

            // The type filter is built into the selection string with no arguments and matches
            // ContentType.IMAGE (11).
            Cursor cursor = db.query(TABLE_CONTENT,
                    null, COLUMN_TYPE + "=" + AppConstant.ContentType.IMAGE,
                    null, null, null,
                    COLUMN_ID + " ASC");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    contentDataList = new ArrayList<>(cursor.getCount());
                    cursor.moveToFirst();
                    do {
                        ContentData contentData = new ContentData();
                        contentData.setCategoryId(cursor.getInt(cursor.getColumnIndex(COLUMN_CAT_ID)));
                        contentData.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                        contentData.setItemType(cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE)));
                        contentData.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                        contentData.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_DESC)));
                        contentData.setStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS)));
                        contentDataList.add(contentData);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            return contentDataList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contentDataList;
    }


    /**
     * Same shape as getContentDataImageList, but it filters on cat_id, copies categoryId from the
     * argument and does not read status into the items.
     */
    public List<ContentData> getContentDataList(int selectedCatId) {
        List<ContentData> contentDataList = null;

        try {
            Cursor cursor = db.query(TABLE_CONTENT,
                    null, COLUMN_CAT_ID + "=" + selectedCatId,
                    null, null, null,
                    COLUMN_ID + " ASC");

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    contentDataList = new ArrayList<>(cursor.getCount());
                    cursor.moveToFirst();
                    do {
                        ContentData contentData = new ContentData();
                        contentData.setCategoryId(selectedCatId);
                        contentData.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                        contentData.setItemType(cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE)));
                        contentData.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                        contentData.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_DESC)));
                        contentDataList.add(contentData);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return contentDataList;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return contentDataList;
    }

    /**
     * Null or empty category lists insert nothing; because it uses the shared db, DownloadHelper
     * calls it inside callDBFunction to get one transaction.
     */
    public void insertAppData(AppData appData) {
        if (appData.getCategoriesDataList() != null && appData.getCategoriesDataList().size() > 0) {
            for (CategoriesData categoryData : appData.getCategoriesDataList()) {
                if (categoryData != null) {
                    insertCategoryData(categoryData);
                }
            }
        }
    }


    /**
     * Runs once when the database file is first created; both statements use IF NOT EXISTS.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_CATEGORY_LIST);
        db.execSQL(CREATE_TABLE_CONTENT_LIST);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Sets status on the row with this id; an id that matches no row changes nothing.
     */
    public void updateImageStatus(final int id, final int status) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_STATUS, status);
        db.update(TABLE_CONTENT, contentValues, COLUMN_ID + "=" + id, null);
    }
}
