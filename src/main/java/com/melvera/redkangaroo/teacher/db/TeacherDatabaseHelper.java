/*
 * Owns the SQLite file teacher.db at schema version 1 and creates its eleven tables when the file
 * does not exist yet. There is one helper per process, built from the application context, so
 * every caller shares the same open database.
 */
package com.melvera.redkangaroo.teacher.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the tables of TeacherDbContract; res/raw/init (run by AppInitTask) only inserts rows.
 */
public class TeacherDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Each entry is a table name followed by its column list, without the CREATE TABLE prefix that
     * onCreate adds. Every table has an autoincrement _id key and none references another, so
     * their order does not matter. c_server_id defaults to '-1', so a courseware row inserted
     * without one reads '-1'.
     */
    private static final String[] TABLES = {
        "tb_user (_id INTEGER PRIMARY KEY AUTOINCREMENT, u_token TEXT, u_token_valid INTEGER, u_user_id TEXT, u_password TEXT, u_name TEXT, u_nick_name TEXT, u_avatar TEXT, u_gender INTEGER, u_born_in INTEGER, u_email TEXT, u_province TEXT, u_city TEXT, u_district TEXT, u_type INTEGER, "
            + "u_qq_open_id TEXT, u_qq_access_token TEXT, u_qq_auth_time INTEGER, u_qq_expires_in INTEGER, u_qq_nick_name TEXT, u_weixin_open_id TEXT, u_wexin_access_token TEXT, u_weixin_refresh_token TEXT, u_weixin_auth_time INTEGER, u_weixin_expires_in INTEGER, u_weixin_nick_name TEXT, "
            + "u_weibo_user_id TEXT, u_weibo_access_token TEXT, u_weibo_auth_time INTEGER, u_weibo_expires_in INTEGER, u_weibo_nick_name TEXT)",
        "tb_courseware (_id INTEGER PRIMARY KEY AUTOINCREMENT, c_server_id TEXT DEFAULT '-1', c_uuid TEXT, c_title TEXT, c_tag TEXT, c_category TEXT, c_second_category TEXT, c_type INTEGER, c_cover TEXT, c_abstract TEXT, c_share INTEGER, c_author TEXT, c_author_id TEXT, "
            + "c_create_time INTEGER, c_sync_time INTEGER, c_size INTEGER, c_url TEXT, c_md5 TEXT, c_collected INTEGER, c_good INTEGER, c_bad INTEGER, c_vote INTEGER, c_check_time INTEGER, c_competitive INTEGER)",
        "tb_diary (_id INTEGER PRIMARY KEY AUTOINCREMENT, d_title TEXT, d_content TEXT, d_server_id TEXT, d_sync_status INTEGER, d_sync_time INTEGER, d_create_time INTEGER, d_teacher_id TEXT)",
        "tb_search_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, sh_type INTEGER, sh_keyword TEXT, sh_add_time INTEGER)",
        "tb_download (_id INTEGER PRIMARY KEY AUTOINCREMENT, dl_task_name TEXT, dl_task_type INTEGER, dl_file_name TEXT, dl_icon_addr TEXT, dl_file_type INTEGER, dl_file_size INTEGER, dl_url TEXT, dl_md5 TEXT, dl_status INTEGER, dl_offset INTEGER, dl_percentage INTEGER, dl_start_time INTEGER)",
        "tb_reading_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, rh_type INTEGER, rh_read_time INTEGER, rh_book_id TEXT, rh_start_page INTEGER)",
        "tb_book (_id INTEGER PRIMARY KEY AUTOINCREMENT, bk_book_id TEXT, bk_name TEXT, bk_author TEXT, bk_category_id TEXT, bk_category TEXT, bk_cover TEXT, bk_abstract TEXT, bk_on_sale_time INTEGER, bk_issn TEXT, bk_add_time INTEGER, bk_page_number INTEGER, bk_age TEXT, "
            + "bk_year INTEGER, bk_month INTEGER, bk_url TEXT, bk_price REAL, bk_publisher TEXT, bk_publish_date INTEGER, bk_favorite INTEGER, c_good INTEGER, c_bad INTEGER, c_vote INTEGER, bk_check_time INTEGER)",
        "tb_reading_fingerprint (_id INTEGER PRIMARY KEY AUTOINCREMENT, rf_token TEXT, rf_isbn TEXT, rf_starttime INTEGER, rf_duration INTEGER, rf_startpos INTEGER, rf_endpos INTEGER, rf_pagecount INTEGER, rf_pagetimes TEXT, rf_is_upload INTEGER)",
        "tb_province (_id INTEGER PRIMARY KEY AUTOINCREMENT, p_province_id TEXT, p_name TEXT, p_order_id INTEGER)",
        "tb_city (_id INTEGER PRIMARY KEY AUTOINCREMENT, ct_city_id TEXT, ct_province_id TEXT, ct_name TEXT, ct_area_code TEXT)",
        "tb_district (_id INTEGER PRIMARY KEY AUTOINCREMENT, dt_district_id TEXT, dt_city_id TEXT, dt_name TEXT, dt_post_code TEXT)"};
    /**
     * Assigned once, inside the synchronized getInstance, so concurrent first calls still create a
     * single helper.
     */
    private static TeacherDatabaseHelper instance = null;

    private TeacherDatabaseHelper(Context ctx) {
        // The name and version fix the file and schema; SQLiteOpenHelper calls onUpgrade only when
        // the version passed here is higher than the stored one.
        super(ctx, "teacher.db", null, 1);
    }

    public static synchronized TeacherDatabaseHelper getInstance(Context ctx) {
        if (instance == null) {
            // The application context outlives any Activity, so the singleton does not keep a
            // screen alive.
            instance = new TeacherDatabaseHelper(ctx.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so if one statement throws, none of
        // the tables are kept and the version is not recorded.
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
