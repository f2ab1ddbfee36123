/*
 * Creates and migrates the app's local SQLite database, holding shop, beacon, shop and beacon
 * action, beacon-to-shop link, notification history, event and news tables. SQLiteOpenHelper
 * compares the stored schema version with DB_VERSION. On a fresh install, onCreate runs every
 * schema step from 1 to 6 in order. On an existing database, onUpgrade runs only the steps above
 * the stored version, so both paths end with the same schema. The table-name constants are public
 * so other code can query these tables, and all but one embed the same fixed string through
 * String.format.
 */
package jp.co.braviro.members.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * データベースオープンヘルパクラスです.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {

    // データベースのバージョン
    private static final int DB_VERSION = 6;

    // データベース名
    private static final String DB_NAME = "masterdata";

    // t_<企業ID>_t_td_shp_shop
    public static final String TABLE_NAME_SHOP = String.format("t_%s_t_td_shp_shop", "0594");
    // t_<企業ID>_t_td_bcn_beacon
    public static final String TABLE_NAME_BEACON = String.format("t_%s_t_td_bcn_beacon", "0594");
    // t_<企業ID>_t_td_shp_shop_action
    public static final String TABLE_NAME_SHOP_ACTION = String.format("t_%s_t_td_shp_shop_action", "0594");
    // t_<企業ID>_t_td_bcn_beacon_action
    public static final String TABLE_NAME_BEACON_ACTION = String.format("t_%s_t_td_bcn_beacon_action", "0594");
    // t_<企業ID>_t_td_bcn_beacon_shop
    public static final String TABLE_NAME_BEACON_SHOP = String.format("t_%s_t_td_bcn_beacon_shop", "0594");
    // t_<企業ID>_t_tt_bcn_beacon_notification_his
    public static final String TABLE_NAME_BEACON_NOTIFICATION_HIS = String.format("t_%s_t_tt_bcn_beacon_notification_his", "0594");
    // t_beacon_notification_his_trans_fil
    public static final String TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL = "t_beacon_notification_his_trans_fil";

    // t_<企業ID>_t_td_evt_event
    public static final String TABLE_NAME_EVENT = String.format("t_%s_t_td_evt_event", "0594");
    // t_<企業ID>_t_td_nws_news
    public static final String TABLE_NAME_NEWS = String.format("t_%s_t_td_nws_news", "0594");

    /**
     * Lazily created shared helper, returned by getInstance; it stays null until the first call.
     */
    private static DatabaseOpenHelper instance = null;

    /**
     * Synchronized so two threads calling at once cannot each build a helper; after the first
     * call, the context argument is ignored and the first instance is returned.
     */
    public static synchronized DatabaseOpenHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseOpenHelper(context);
        }
        // Every later call returns this same object, so callers share one connection pool rather
        // than opening the database file several times.
        return instance;
    }

    /**
     * Public, so code can still build separate helpers that bypass the shared instance. The null
     * factory selects the default cursor factory, and DB_VERSION is the number SQLiteOpenHelper
     * stores and later compares to choose onCreate or onUpgrade.
     */
    public DatabaseOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * データベース生成関数
     * @param db データベース
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // トランザクション開始
        db.beginTransaction();
        // Order matters because later steps alter tables made by earlier ones: step 2 adds columns
        // to the history tables from step 1, step 4 alters the event table from step 3, and so on.
        // If any statement throws, setTransactionSuccessful is skipped and endTransaction rolls
        // everything back, so no half-built schema is left.
        try {
            // DBバージョン1のアップデート
            updateDbVersion1(db);
            // DBバージョン2のアップデート
            updateDbVersion2(db);
            // DBバージョン3のアップデート
            updateDbVersion3(db);
            // DBバージョン4のアップデート
            updateDbVersion4(db);
            // DBバージョン5のアップデート
            updateDbVersion5(db);
            // DBバージョン6のアップデート
            updateDbVersion6(db);

            // トランザクションをコミットします。
            db.setTransactionSuccessful();
        } finally {
            // トランザクション終了
            db.endTransaction();
        }
    }

    /**
     * データベースアップグレード関数
     * @param db データベース
     * @param oldVersion 旧バージョン
     * @param newVersion 新バージョン
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Equal versions do nothing; only a real increase enters the migration block.
        if(oldVersion < newVersion){
            // トランザクション開始
            db.beginTransaction();
            // These are separate ifs, not else-ifs, so steps cascade. For example, oldVersion 3
            // runs steps 4, 5 and 6, and oldVersion 1 runs steps 2 through 6. Step 1 never runs
            // here because an existing database already has its tables.
            try {
                if (oldVersion < 2) {
                    // DBバージョン2のアップデート
                    updateDbVersion2(db);
                }
                if (oldVersion < 3) {
                    // DBバージョン3のアップデート
                    updateDbVersion3(db);
                }
                if (oldVersion < 4) {
                    // DBバージョン4のアップデート
                    updateDbVersion4(db);
                }
                if (oldVersion < 5) {
                    // DBバージョン5のアップデート
                    updateDbVersion5(db);
                }
                if (oldVersion < 6) {
                    // DBバージョン6のアップデート
                    updateDbVersion6(db);
                }

                // トランザクションをコミットします。
                db.setTransactionSuccessful();
            } finally {
                // トランザクション終了
                db.endTransaction();
            }
        }
    }

    /**
     * データベースバージョン１アップデート用の関数
     * @param db データベース
     */
    private void updateDbVersion1(SQLiteDatabase db){
        // 店舗テーブル(t_<企業ID>_t_td_shp_shop)
        String sql = String.format("create table %s (", TABLE_NAME_SHOP);
        // The unique constraint lets SQLite reject a second row with the same shop_id; latitude
        // and longitude are kept as text, not numbers.
        sql += "shop_id integer unique not null";               // 店舗ID
        sql += ",latitude text";                                // 緯度
        sql += ",longitude text";                               // 経度
        sql += ",update_datetime text not null";                // レコード更新日時
        sql += ",delete_datetime text";                         // 最終削除日時
        // SQLite has no separate boolean storage, so this column holds 0 or 1 as a number; an
        // insert that omits it gets 0.
        sql += ",delete_flg boolean not null default 0);";
        db.execSQL(sql);

        // ビーコンテーブル(t_<企業ID>_t_td_bcn_beacon)
        sql = String.format("create table %s (", TABLE_NAME_BEACON);
        // beacon_id is unique here but not in the action, link or history tables below, where one
        // beacon can appear in many rows.
        sql += "beacon_id integer unique not null";             // ビーコンデバイスID
        sql += ",proximity_uuid text not null";                 // プロクシミティーUUID
        sql += ",major_val integer not null";                   // majorの値
        sql += ",minor_val integer not null";                   // minorの値
        sql += ",update_datetime text not null";                // レコード更新日時
        sql += ",delete_datetime text";                         // 最終削除日時
        sql += ",delete_flg boolean not null default 0);";
        db.execSQL(sql);

        // 店舗行動テーブル(t_<企業ID>_t_td_shp_shop_action)
        sql = String.format("create table %s (", TABLE_NAME_SHOP_ACTION);
        sql += "shop_action_id integer unique not null";        // 店舗行動ID
        sql += ",shop_id integer not null";                     // 店舗ID
        sql += ",control_id integer not null";                  // 動作対象ID
        sql += ",action_id integer not null";                   // 動作内容ID
        // control_val may be omitted on insert and then becomes 0, while the other id columns must
        // be given.
        sql += ",control_val integer default 0";                // 対象値
        sql += ",update_datetime text not null";                // レコード更新日時
        sql += ",delete_datetime text";                         // 最終削除日時
        sql += ",delete_flg boolean not null default 0);";
        db.execSQL(sql);

        // ビーコン行動テーブル(t_<企業ID>_t_td_bcn_beacon_action)
        sql = String.format("create table %s (", TABLE_NAME_BEACON_ACTION);
        sql += "beacon_action_id integer unique not null";      // ビーコン行動ID
        sql += ",beacon_id integer not null";                   // ビーコンデバイスID
        sql += ",control_id integer not null";                  // 動作対象ID
        sql += ",action_id integer not null";                   // 動作内容ID
        sql += ",control_val integer default 0";                // 対象値
        sql += ",update_datetime text not null";                // レコード更新日時
        sql += ",delete_datetime text";                         // 最終削除日時
        sql += ",delete_flg boolean not null default 0);";
        db.execSQL(sql);

        // ビーコン店舗テーブル(t_<企業ID>_t_td_bcn_beacon_shop)
        sql = String.format("create table %s (", TABLE_NAME_BEACON_SHOP);
        // The link table relates beacon_id and shop_id with no uniqueness on the pair, so the same
        // beacon can be linked to several shops.
        sql += "beacon_shop_id integer unique not null";        // ビーコン店舗ID
        sql += ",beacon_id integer not null";                   // ビーコンデバイスID
        sql += ",shop_id integer not null";                     // 店舗ID
        sql += ",update_datetime text not null";                // レコード更新日時
        sql += ",delete_datetime text";                         // 最終削除日時
        sql += ",delete_flg boolean not null default 0);";
        db.execSQL(sql);

        // ビーコン通知履歴テーブル(t_<企業ID>_t_tt_bcn_beacon_notification_his)
        sql = String.format("create table %s (", TABLE_NAME_BEACON_NOTIFICATION_HIS);
        // Unlike the master tables, the history id, beacon_id, shop_id and notification time may
        // all be null; only member_id and the delete flag are required.
        sql += "beacon_notification_id integer unique";         // ビーコン通知履歴ID
        sql += ",beacon_id integer";                            // ビーコンデバイスID
        sql += ",shop_id integer";                              // 店舗ID
        sql += ",member_id integer not null";                   // 会員ID
        sql += ",notification_datetime text";                   // 通知日時
        sql += ",delete_datetime text";                         // 最終削除日時
        sql += ",delete_flg boolean not null default 0);";      // 削除フラグ
        db.execSQL(sql);

        // 連携ファイル用ビーコン通知履歴テーブル(t_beacon_notification_his_trans_fil)
        sql = String.format("create table %s (", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL);
        // The transfer table has no id column and no unique constraint, so identical rows can be
        // inserted more than once.
        sql += "beacon_id integer";                             // ビーコンデバイスID
        sql += ",shop_id integer";                              // 店舗ID
        sql += ",member_id integer not null";                   // 会員ID
        sql += ",update_datetime text not null);";              // レコード更新日時
        db.execSQL(sql);
    }

    /**
     * データベースバージョン２アップデート用の関数
     * @param db データベース
     */
    private void updateDbVersion2(SQLiteDatabase db){
        // ビーコン通知履歴テーブル(t_<企業ID>_t_tt_bcn_beacon_notification_his)
        String sql = String.format("alter table %s", TABLE_NAME_BEACON_NOTIFICATION_HIS);
        // SQLite only allows adding a NOT NULL column when a non-null default is given, and
        // existing history rows receive that default, here 1.
        sql += " add control_id integer not null default 1";    // 動作対象ID (フィールド追加)
        db.execSQL(sql);

        // A separate statement is needed because SQLite's ALTER TABLE ADD adds one column at a
        // time; existing rows get action_id 0.
        sql = String.format("alter table %s add action_id integer not null default 0", TABLE_NAME_BEACON_NOTIFICATION_HIS);    // 動作内容ID (フィールド追加)
        db.execSQL(sql);

        // 連携ファイル用ビーコン通知履歴テーブル(t_beacon_notification_his_trans_fil)
        sql = String.format("alter table %s", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL);
        // The same two columns are added to the transfer table with the same defaults, keeping its
        // columns in step with the history table.
        sql += " add control_id integer not null default 1";    // 動作対象ID (フィールド追加)
        db.execSQL(sql);

        sql = String.format("alter table %s add action_id integer not null default 0", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL);    // 動作内容ID (フィールド追加)
        db.execSQL(sql);
    }

    /**
     * データベースバージョン３アップデート用の関数
     * @param db データベース
     */
    private void updateDbVersion3(SQLiteDatabase db){
        // イベントテーブル(t_<企業ID>_t_td_evt_event)
        String sql = String.format("create table %s (", TABLE_NAME_EVENT);
        // The event and news tables carry only an id and a text display period, with no update
        // time or delete flag like the step 1 tables.
        sql += "event_id integer unique";                       // イベントID
        sql += ",period_start text";                            // 掲載期間FROM
        sql += ",period_end text);";                            // 掲載期間TO
        db.execSQL(sql);

        // ニューステーブル(t_<企業ID>_t_td_nws_news)
        sql = String.format("create table %s (", TABLE_NAME_NEWS);
        // news_id is unique but nullable, so SQLite still allows several rows with a null id.
        sql += "news_id integer unique";                        // ニュースID
        sql += ",period_start text";                            // 掲載期間FROM
        sql += ",period_end text);";                            // 掲載期間TO
        db.execSQL(sql);
    }

    /**
     * データベースバージョン４アップデート用の関数
     * @param db データベース
     */
    private void updateDbVersion4(SQLiteDatabase db){
        // イベントテーブル(t_<企業ID>_t_td_evt_event)
        String sql = String.format("alter table %s add mypage_non_disp_flg integer not null default 0", TABLE_NAME_EVENT);    // マイページ非表示フラグ (フィールド追加)
        // Existing event rows receive 0 for the new flag, and inserts that omit it also get 0.
        db.execSQL(sql);
    }

    /**
     * データベースバージョン５アップデート用の関数
     * @param db データベース
     */
    private void updateDbVersion5(SQLiteDatabase db){
        // 店舗テーブル(t_<企業ID>_t_td_shp_shop)
        String sql = String.format("alter table %s add brand_ids text", TABLE_NAME_SHOP);    // ブランドID (フィールド追加)
        // brand_ids is nullable text with no default, so shops stored before this step read back
        // NULL.
        db.execSQL(sql);
    }

    /**
     * データベースバージョン６アップデート用の関数
     * @param db データベース
     */
    private void updateDbVersion6(SQLiteDatabase db){
        // ビーコン行動テーブル(t_<企業ID>_t_td_bcn_beacon_action)
        String sql = String.format("alter table %s add purchase_item_cd text", TABLE_NAME_BEACON_ACTION);    // 購入商品コード (フィールド追加)
        // Existing beacon action rows get NULL for the new purchase_item_cd column until they are
        // rewritten.
        db.execSQL(sql);
    }
}
