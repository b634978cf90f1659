/*
 * Stores a version string and a firmware download URL for each product type in the product_info
 * table. storeInfo and storeUrl work as upserts: they ask isHasInfo whether a row exists for the
 * type, then update it or insert a new one. Through them, the version and URL of one type share a
 * single row, whichever is written first. getInfo and getUrl call isHasInfo first and return null
 * when the type has no row. All methods are synchronized on the instance, so the nested isHasInfo
 * calls run under the caller's lock.
 */
package com.velrelin.cloud.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.ProductInfo;
import com.velrelin.cloud.sqlite.DBHelper;

/**
 * 产品信息 DAO类
 */
public class ProductInfoDao {

    private static final String TAG_LOG = "ProductInfoDao";

    private DBHelper dbHelper;

    public ProductInfoDao(Context context) {
        this.dbHelper = new DBHelper(context);
        MyLog.i(TAG_LOG, "DBHelper = " + dbHelper);
    }


    public synchronized void storeInfo(ProductInfo productInfo){
        // Example: after storeUrl("A", url) has inserted a row with no version, storeInfo for type
        // "A" finds a count of 1 and only sets the version, keeping the URL.
        if (isHasInfo(productInfo.type)){
            updateInfo(productInfo);
        }else {
            saveInfo(productInfo);
        }
    }

    /**
     * 保存产品信息
     *
     * @param productInfo
     */
    public synchronized void saveInfo(ProductInfo productInfo) {

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Inserts unconditionally and leaves firmware_url unset; storeInfo avoids a second row
            // for the same type by checking first.
            db.execSQL("insert into product_info(product_type, version) values (?, ?)",
                    new Object[]{productInfo.type, productInfo.version});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 通过type查询产品信息
     *
     * @param type
     */
    public synchronized ProductInfo getInfo(String type) {

        if (!isHasInfo(type))
            return null;

        Cursor cursor = null;

        ProductInfo info  = null;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery("select version from product_info where product_type=?", new String[]{type});

            // Reads the first matching row; the version column may be empty when the row was
            // created by storeUrl.
            if (cursor.moveToNext()) {
                info = new ProductInfo(type,cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return info;
    }

    /**
     * 更新产品信息
     */
    public synchronized void updateInfo(ProductInfo info) {

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Sets only the version for every row of this type, leaving firmware_url untouched.
            db.execSQL("update product_info set version=? where product_type=?",
                    new Object[]{info.version, info.type});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存下载地址
     * @param type
     */
    public synchronized void storeUrl(String type,String firmwareUrl){
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (isHasInfo(type)) {
                // The URL is written alone, so an existing version stays as it is.
                db.execSQL("update product_info set firmware_url=? where product_type=?",new Object[]{firmwareUrl, type});
            }else {
                // A row created here has only the type and URL, and getInfo for it will see an
                // empty version.
                db.execSQL("insert into product_info(product_type, firmware_url) values (?, ?)",
                        new Object[]{type,firmwareUrl});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取下载地址
     * @param type
     */
    public synchronized String getUrl(String type){
        // A type with no row returns null without running the URL query.
        if (!isHasInfo(type))
            return null;

        Cursor cursor = null;

        String url  = null;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery("select firmware_url from product_info where product_type=?", new String[]{type});

            if (cursor.moveToNext()) {
                url = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return url;
    }

    /**
     * 是否存在该信息
     *
     * @param type
     */

    public synchronized boolean isHasInfo(String type) {

        int count = 0;

        Cursor cursor = null;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery("select count(*) from product_info where product_type=?", new String[]{type});
            cursor.moveToFirst();
            // count(*) always returns one row; any exception leaves count at 0, so the type is
            // reported absent.
            count = cursor.getInt(0);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return count > 0;
    }

    /**
     * 删除产品信息
     *
     * @param type
     */
    public synchronized void delete(String type) {
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            db.delete("product_info","product_type=?", new String[]{type});
            // The database obtained here is closed once the delete has run.
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 关闭数据库
     */
    public synchronized void closeDb() {
        try {
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
