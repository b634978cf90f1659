/*
 * Model for a path_info row: a device id, name, path, modification time and size. TABLE_SQL
 * creates the table with an extra autoincrement id column, which has no matching field in this
 * class. The constructor sets all five fields.
 */
package com.velrelin.cloud.model;

public class PathInfo {
    public static final String TABLE_NAME = "path_info";
    public static final String TABLE_SQL = "CREATE TABLE " + TABLE_NAME + "("
            + "id integer PRIMARY KEY AUTOINCREMENT, "
            + "deviceId char, "
            + "name char, "
            + "path char, "
            + "modifiedDate long, "
            + "fileSize long" + ")";

    public String deviceId;
    public String name;
    public String path;
    public long modifiedDate;
    public long fileSize;

    public PathInfo(String deviceId, String name, String path, long modifiedDate, long fileSize) {
        this.deviceId = deviceId;
        this.name = name;
        this.path = path;
        this.modifiedDate = modifiedDate;
        this.fileSize = fileSize;
    }
}
