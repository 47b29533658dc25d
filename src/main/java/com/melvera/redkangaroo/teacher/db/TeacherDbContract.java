/*
 * Defines the shared vocabulary between a content provider registered under AUTHORITY and the code
 * that queries it. Each nested class describes one SQLite table: its table name, column name
 * strings, the list and single-row MIME types, a content URI, and the projections callers pass
 * when querying. Each class gives its column strings their own short prefix, so names from
 * different tables differ when combined in one query. Everything is a compile-time constant, and
 * the outer class cannot be instantiated, so these values are read only through static references.
 */
package com.melvera.redkangaroo.teacher.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class TeacherDbContract {
    public static final String AUTHORITY = "com.melvera.redkangaroo.teacher";

    /**
     * Private so the contract is used only through its static constants and never instantiated.
     */
    private TeacherDbContract() {
    }

    /**
     * Describes tb_reading_fingerprint; like every table class here, it inherits _ID ("_id") from
     * BaseColumns as the local row id alongside its own rf_ columns.
     */
    public static final class ReadingFingerprint implements BaseColumns {
        public static final String TABLE_NAME = "tb_reading_fingerprint";
        public static final String TOKEN = "rf_token";
        public static final String ISBN = "rf_isbn";
        public static final String START_TIME = "rf_starttime";
        public static final String DURATION = "rf_duration";
        public static final String START_POS = "rf_startpos";
        public static final String END_POS = "rf_endpos";
        public static final String PAGE_COUNT = "rf_pagecount";
        public static final String PAGE_TIMES = "rf_pagetimes";
        public static final String IS_UPLOAD = "rf_is_upload";

        /**
         * By Android convention, the vnd.android.cursor.dir type describes a result of many rows
         * and vnd.android.cursor.item describes a single row, which is what a provider's getType
         * would report for list and item URIs.
         */
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.readingfingerprint";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.readingfingerprint";

        public static final Uri CONTENT_URI = Uri.parse("content://" + TeacherDbContract.AUTHORITY + "/" + "readingfingerprint");

        /**
         * Cursor column indices follow this array's order, so code reading by index must match it:
         * for example, DURATION is index 4 and IS_UPLOAD is index 9.
         */
        public static final String[] DEFAULT_PROJECTION = new String[]{_ID, TOKEN, ISBN, START_TIME, DURATION, START_POS, END_POS, PAGE_COUNT, PAGE_TIMES, IS_UPLOAD};
    }

    /**
     * Describes tb_district, whose DISTRICT_ID and CITY_ID columns hold values separate from the
     * inherited _ID row id.
     */
    public static final class District implements BaseColumns {
        public static final String TABLE_NAME = "tb_district";
        public static final String DISTRICT_ID = "dt_district_id";
        public static final String CITY_ID = "dt_city_id";
        public static final String NAME = "dt_name";
        public static final String POST_CODE = "dt_post_code";

        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.district";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.district";

        public static final Uri CONTENT_URI = Uri.parse("content://" + TeacherDbContract.AUTHORITY + "/" + "district");

        /**
         * Selects only the row id, which is enough to test whether matching rows exist or to
         * collect ids without reading any other column.
         */
        public static final String[] ID_PROJECTION = new String[]{_ID};
        /**
         * Five columns in this order, so NAME is read at index 3 and POST_CODE at index 4.
         */
        public static final String[] DEFAULT_PROJECTION = new String[]{_ID, DISTRICT_ID, CITY_ID, NAME, POST_CODE};
    }

    /**
     * Describes tb_city with a ct_ prefix; CITY_ID and PROVINCE_ID are stored as their own
     * columns, apart from _ID.
     */
    public static final class City implements BaseColumns {
        public static final String TABLE_NAME = "tb_city";
        public static final String CITY_ID = "ct_city_id";
        public static final String PROVINCE_ID = "ct_province_id";
        public static final String NAME = "ct_name";
        public static final String AREA_CODE = "ct_area_code";

        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.city";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.city";

        public static final Uri CONTENT_URI = Uri.parse("content://" + TeacherDbContract.AUTHORITY + "/" + "city");

        public static final String[] ID_PROJECTION = new String[]{_ID};
        /**
         * Column order gives _ID at 0, CITY_ID at 1, PROVINCE_ID at 2, NAME at 3 and AREA_CODE at
         * 4.
         */
        public static final String[] DEFAULT_PROJECTION = new String[]{_ID, CITY_ID, PROVINCE_ID, NAME, AREA_CODE};
    }

    /**
     * Describes tb_province with a p_ prefix and an ORDER_ID column that can be used as a sort key
     * in queries.
     */
    public static final class Province implements BaseColumns {
        public static final String TABLE_NAME = "tb_province";
        public static final String PROVINCE_ID = "p_province_id";
        public static final String NAME = "p_name";
        public static final String ORDER_ID = "p_order_id";

        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.province";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.province";

        public static final Uri CONTENT_URI = Uri.parse("content://" + TeacherDbContract.AUTHORITY + "/" + "province");

        public static final String[] ID_PROJECTION = new String[]{_ID};
        /**
         * Four columns: _ID, PROVINCE_ID, NAME, ORDER_ID, at indices 0 to 3.
         */
        public static final String[] DEFAULT_PROJECTION = new String[]{_ID, PROVINCE_ID, NAME, ORDER_ID};
    }

    /**
     * Describes tb_user. Besides account and profile columns, it holds three groups of third-party
     * login data for QQ, Weixin and Weibo, each with an access token, auth time, expiry and
     * nickname; only the Weixin group also has a refresh token column.
     */
    public static final class User implements BaseColumns {
        public static final String TABLE_NAME = "tb_user";
        public static final String TOKEN = "u_token";
        /**
         * Kept as a column apart from TOKEN, so a stored token and whether it is valid can be read
         * or updated independently.
         */
        public static final String TOKEN_VALID = "u_token_valid";
        public static final String USER_ID = "u_user_id";
        public static final String PASSWORD = "u_password";
        public static final String NAME = "u_name";
        public static final String NICK_NAME = "u_nick_name";
        public static final String AVATAR = "u_avatar";
        public static final String GENDER = "u_gender";
        public static final String BORN_IN = "u_born_in";
        public static final String EMAIL = "u_email";
        public static final String PROVINCE = "u_province";
        public static final String CITY = "u_city";
        public static final String DISTRICT = "u_district";
        public static final String TYPE = "u_type";

        public static final String QQ_OPEN_ID = "u_qq_open_id";
        public static final String QQ_ACCESS_TOKEN = "u_qq_access_token";
        public static final String QQ_AUTH_TIME = "u_qq_auth_time";
        public static final String QQ_EXPIRES_IN = "u_qq_expires_in";
        public static final String QQ_NICK_NAME = "u_qq_nick_name";

        public static final String WEIXIN_OPEN_ID = "u_weixin_open_id";
        public static final String WEIXIN_ACCESS_TOKEN = "u_wexin_access_token";
        public static final String WEIXIN_REFRESH_TOKEN = "u_weixin_refresh_token";
        public static final String WEIXIN_AUTH_TIME = "u_weixin_auth_time";
        public static final String WEIXIN_EXPIRES_IN = "u_weixin_expires_in";
        public static final String WEIXIN_NICK_NAME = "u_weixin_nick_name";

        public static final String WEIBO_USER_ID = "u_weibo_user_id";
        public static final String WEIBO_ACCESS_TOKEN = "u_weibo_access_token";
        public static final String WEIBO_AUTH_TIME = "u_weibo_auth_time";
        public static final String WEIBO_EXPIRES_IN = "u_weibo_expires_in";
        public static final String WEIBO_NICK_NAME = "u_weibo_nick_name";

        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.user";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.user";

        public static final Uri CONTENT_URI = Uri.parse("content://" + TeacherDbContract.AUTHORITY + "/" + "user");

        public static final String[] ID_PROJECTION = new String[]{_ID};
        /**
         * Lists _ID followed by every User column in declaration order, 31 entries in total; for
         * example, TYPE sits at index 14, QQ_OPEN_ID at 15, WEIXIN_OPEN_ID at 20 and WEIBO_USER_ID
         * at 26.
         */
        public static final String[] DEFAULT_PROJECTION = new String[]{_ID, TOKEN, TOKEN_VALID, USER_ID, PASSWORD, NAME, NICK_NAME, AVATAR, GENDER, BORN_IN, EMAIL, PROVINCE, CITY, DISTRICT, TYPE, QQ_OPEN_ID, QQ_ACCESS_TOKEN, QQ_AUTH_TIME, QQ_EXPIRES_IN, QQ_NICK_NAME, WEIXIN_OPEN_ID, WEIXIN_ACCESS_TOKEN, WEIXIN_REFRESH_TOKEN, WEIXIN_AUTH_TIME, WEIXIN_EXPIRES_IN, WEIXIN_NICK_NAME, WEIBO_USER_ID, WEIBO_ACCESS_TOKEN, WEIBO_AUTH_TIME, WEIBO_EXPIRES_IN, WEIBO_NICK_NAME};
    }

    /**
     * Describes tb_share with an s_ prefix; it declares no ID_PROJECTION, so callers that need ids
     * alone must build their own projection.
     */
    public static final class Share implements BaseColumns {
        public static final String TABLE_NAME = "tb_share";
        public static final String TYPE = "s_type";
        public static final String SERVER_ID = "s_server_id";
        public static final String TITLE = "s_title";
        public static final String AUTHOR = "s_author";
        public static final String COVER = "s_cover";
        public static final String TIME = "s_time";
        public static final String ISBN = "s_isbn";
        public static final String REASON = "s_reason";
        public static final String CONTENT = "s_content";

        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.share";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.share";

        public static final Uri CONTENT_URI = Uri.parse("content://" + TeacherDbContract.AUTHORITY + "/" + "share");

        /**
         * Ten columns, _ID first; REASON is index 8 and CONTENT index 9.
         */
        public static final String[] DEFAULT_PROJECTION = new String[]{_ID, TYPE, SERVER_ID, TITLE, AUTHOR, COVER, TIME, ISBN, REASON, CONTENT};
    }

    /**
     * Describes tb_diary with a d_ prefix; SERVER_ID, SYNC_STATUS and SYNC_TIME are kept per row
     * next to the local _ID.
     */
    public static final class Diary implements BaseColumns {
        public static final String TABLE_NAME = "tb_diary";
        public static final String TITLE = "d_title";
        public static final String CONTENT = "d_content";
        public static final String SERVER_ID = "d_server_id";
        public static final String SYNC_STATUS = "d_sync_status";
        public static final String SYNC_TIME = "d_sync_time";
        public static final String CREATE_TIME = "d_create_time";
        public static final String TEACHER_ID = "d_teacher_id";

        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.diary";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.diary";

        public static final Uri CONTENT_URI = Uri.parse("content://" + TeacherDbContract.AUTHORITY + "/" + "diary");

        public static final String[] ID_PROJECTION = new String[]{_ID};
        /**
         * The order here differs from the declaration order above: SYNC_TIME is index 4,
         * CREATE_TIME index 5 and SYNC_STATUS index 6, so index-based reads must follow this array
         * rather than the field list.
         */
        public static final String[] DEFAULT_PROJECTION = new String[]{_ID, TITLE, CONTENT, SERVER_ID, SYNC_TIME, CREATE_TIME, SYNC_STATUS, TEACHER_ID};
    }

    /**
     * Describes tb_courseware with a c_ prefix, carrying both SERVER_ID and UUID as identifiers
     * separate from the local _ID.
     */
    public static final class Courseware implements BaseColumns {
        public static final String TABLE_NAME = "tb_courseware";
        public static final String SERVER_ID = "c_server_id";
        public static final String UUID = "c_uuid";
        public static final String TITLE = "c_title";
        public static final String TAG = "c_tag";
        public static final String CATEGORY = "c_category";
        public static final String SECOND_CATEGORY = "c_second_category";
        public static final String TYPE = "c_type";
        public static final String COVER = "c_cover";
        public static final String ABSTRACT = "c_abstract";
        public static final String SHARE = "c_share";
        public static final String AUTHOR = "c_author";
        public static final String AUTHOR_ID = "c_author_id";
        public static final String CREATE_TIME = "c_create_time";
        public static final String SYNC_TIME = "c_sync_time";
        public static final String SIZE = "c_size";
        public static final String URL = "c_url";
        /**
         * Stored next to URL and SIZE for each row.
         */
        public static final String MD5 = "c_md5";
        public static final String COLLECTED = "c_collected";
        public static final String GOOD = "c_good";
        public static final String BAD = "c_bad";
        public static final String VOTE = "c_vote";
        public static final String CHECK_TIME = "c_check_time";
        public static final String COMPETITIVE = "c_competitive";

        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.courseware";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.courseware";

        public static final Uri CONTENT_URI = Uri.parse("content://" + TeacherDbContract.AUTHORITY + "/" + "courseware");

        public static final String[] ID_PROJECTION = new String[]{_ID};
        /**
         * _ID plus all 23 Courseware columns in declaration order, 24 entries; for example, URL is
         * index 16, MD5 index 17 and COMPETITIVE index 23.
         */
        public static final String[] DEFAULT_PROJECTION = new String[]{_ID, SERVER_ID, UUID, TITLE, TAG, CATEGORY, SECOND_CATEGORY, TYPE, COVER, ABSTRACT, SHARE, AUTHOR, AUTHOR_ID, CREATE_TIME, SYNC_TIME, SIZE, URL, MD5, COLLECTED, GOOD, BAD, VOTE, CHECK_TIME, COMPETITIVE};
    }

    /**
     * Describes tb_search_history; TYPE sits beside KEYWORD, so each stored keyword carries its
     * own type value.
     */
    public static final class SearchHistory implements BaseColumns {
        public static final String TABLE_NAME = "tb_search_history";
        public static final String TYPE = "sh_type";
        public static final String KEYWORD = "sh_keyword";
        public static final String ADD_TIME = "sh_add_time";

        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.searchhistory";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.searchhistory";

        public static final Uri CONTENT_URI = Uri.parse("content://" + TeacherDbContract.AUTHORITY + "/" + "searchhistory");

        public static final String[] ID_PROJECTION = new String[]{_ID};
        /**
         * Four columns: _ID, TYPE, KEYWORD, ADD_TIME at indices 0 to 3.
         */
        public static final String[] DEFAULT_PROJECTION = new String[]{_ID, TYPE, KEYWORD, ADD_TIME};
    }

    /**
     * Describes tb_download with a dl_ prefix; each row keeps URL and MD5 together with STATUS,
     * OFFSET and PERCENTAGE columns.
     */
    public static final class Download implements BaseColumns {
        public static final String TABLE_NAME = "tb_download";
        public static final String TASK_NAME = "dl_task_name";
        public static final String TASK_TYPE = "dl_task_type";
        public static final String FILE_NAME = "dl_file_name";
        public static final String ICON_ADDR = "dl_icon_addr";
        public static final String FILE_TYPE = "dl_file_type";
        public static final String FILE_SIZE = "dl_file_size";
        public static final String URL = "dl_url";
        public static final String MD5 = "dl_md5";
        public static final String STATUS = "dl_status";
        public static final String OFFSET = "dl_offset";
        public static final String PERCENTAGE = "dl_percentage";
        public static final String START_TIME = "dl_start_time";

        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.download";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.download";

        public static final Uri CONTENT_URI = Uri.parse("content://" + TeacherDbContract.AUTHORITY + "/" + "download");

        public static final String[] ID_PROJECTION = new String[]{_ID};
        /**
         * _ID plus the 12 Download columns in declaration order; STATUS is index 9, OFFSET index
         * 10 and PERCENTAGE index 11.
         */
        public static final String[] DEFAULT_PROJECTION = new String[]{_ID, TASK_NAME, TASK_TYPE, FILE_NAME, ICON_ADDR, FILE_TYPE, FILE_SIZE, URL, MD5, STATUS, OFFSET, PERCENTAGE, START_TIME};
    }

    /**
     * Describes tb_reading_history and exposes two URIs: CONTENT_URI for the table's own columns
     * and FULL_CONTENT_URI, whose projection also names Book columns.
     */
    public static final class ReadingHistory implements BaseColumns {
        public static final String TABLE_NAME = "tb_reading_history";
        public static final String TYPE = "rh_type";
        public static final String READ_TIME = "rh_read_time";
        public static final String BOOK_ID = "rh_book_id";
        public static final String START_PAGE = "rh_start_page";

        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.readinghistory";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.readinghistory";

        /**
         * Distinct MIME types for the full URI, so a single-row result from either URI reports its
         * own type.
         */
        public static final String FULL_CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.fullreadinghistory";
        public static final String FULL_CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.fullreadinghistory";

        public static final Uri CONTENT_URI = Uri.parse("content://" + TeacherDbContract.AUTHORITY + "/" + "readinghistory");
        public static final Uri FULL_CONTENT_URI = Uri.parse("content://" + TeacherDbContract.AUTHORITY + "/" + "fullreadinghistory");

        public static final String[] ID_PROJECTION = new String[]{_ID};
        public static final String[] DEFAULT_PROJECTION = new String[]{_ID, TYPE, READ_TIME, BOOK_ID, START_PAGE};
        /**
         * Mixes rh_ columns with Book's bk_ columns by unqualified name, which works in one query
         * only because the prefixes keep the names distinct; the Book columns can be read only if
         * the query behind it combines tb_reading_history with tb_book. There is no _ID entry, so
         * the resulting cursor carries no row id, and TYPE is at index 0.
         */
        public static final String[] FULL_PROJECTION = new String[]{TYPE, READ_TIME, BOOK_ID, START_PAGE, Book.NAME, Book.AUTHOR, Book.CATEGORY_ID, Book.CATEGORY, Book.PRICE, Book.COVER, Book.URL, Book.PUBLISH_DATE};
    }

    /**
     * Describes tb_book; its constants are referenced earlier by ReadingHistory.FULL_PROJECTION,
     * which is allowed because they are static compile-time constants.
     */
    public static final class Book implements BaseColumns {
        public static final String TABLE_NAME = "tb_book";
        public static final String BOOK_ID = "bk_book_id";
        public static final String NAME = "bk_name";
        public static final String AUTHOR = "bk_author";
        public static final String CATEGORY_ID = "bk_category_id";
        public static final String CATEGORY = "bk_category";
        public static final String COVER = "bk_cover";
        public static final String ABSTRACT = "bk_abstract";
        public static final String ON_SALE_TIME = "bk_on_sale_time";
        public static final String ISSN = "bk_issn";
        public static final String ADD_TIME = "bk_add_time";
        public static final String PAGE_NUMBER = "bk_page_number";
        public static final String AGE = "bk_age";
        public static final String YEAR = "bk_year";
        public static final String MONTH = "bk_month";
        public static final String URL = "bk_url";
        public static final String PRICE = "bk_price";
        public static final String PUBLISHER = "bk_publisher";
        public static final String PUBLISH_DATE = "bk_publish_date";
        public static final String FAVORITE = "bk_favorite";
        public static final String GOOD = "c_good";
        public static final String BAD = "c_bad";
        public static final String VOTE = "c_vote";
        public static final String CHECK_TIME = "bk_check_time";

        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.book";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.book";

        public static final Uri CONTENT_URI = Uri.parse("content://" + TeacherDbContract.AUTHORITY + "/" + "book");

        /**
         * _ID plus all 23 Book columns in declaration order, 24 entries; for example, URL is index
         * 15, PRICE index 16 and CHECK_TIME index 23.
         */
        public static final String[] DEFAULT_PROJECTION = new String[]{_ID, BOOK_ID, NAME, AUTHOR, CATEGORY_ID, CATEGORY, COVER, ABSTRACT, ON_SALE_TIME, ISSN, ADD_TIME, PAGE_NUMBER, AGE, YEAR, MONTH, URL, PRICE, PUBLISHER, PUBLISH_DATE, FAVORITE, GOOD, BAD, VOTE, CHECK_TIME};
    }
}
