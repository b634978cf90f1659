/*
 * Model of a product's type, version, hardware version and serial number. TABLE_SQL defines the
 * product_info table with product_type, version and firmware_url columns.
 */
package com.velrelin.cloud.model;

public class ProductInfo {
    public static final String TABLE_NAME = "product_info";
    public static final String TABLE_SQL = "CREATE TABLE " + TABLE_NAME + "("
            + "id integer PRIMARY KEY AUTOINCREMENT, "
            + "product_type char, "
            + "version char, "
            + "firmware_url char" + ")";

    public String type;
    public String version;
    public String hardwareVersion;
    public String sn;

    public ProductInfo() {
    }

    /**
     * The two-argument form leaves hardwareVersion and sn null.
     */
    public ProductInfo(String type, String version) {
        this.type = type;
        this.version = version;
    }

    public ProductInfo(String type, String version, String hardwareVersion, String sn) {
        this.type = type;
        this.version = version;
        this.hardwareVersion = hardwareVersion;
        this.sn = sn;
    }
}
