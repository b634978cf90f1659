/*
 * Row model for the backup_phone_info table, which TABLE_SQL creates, holding a backup time with a
 * name and path. Instances order by descending backupTime.
 */
package com.velrelin.cloud.model;

public class BackupPhoneInfo implements Comparable<BackupPhoneInfo> {
    public static final String TABLE_NAME = "backup_phone_info";
    public static final String TABLE_SQL = "CREATE TABLE " + TABLE_NAME + "("
            + "id integer PRIMARY KEY AUTOINCREMENT, "
            + "backupTime long, "
            + "name char, "
            + "path char" + ")";

    public long backupTime;
    public String name;
    public String path;

    public BackupPhoneInfo() {
    }

    public BackupPhoneInfo(long backupTime, String name, String path) {
        this.backupTime = backupTime;
        this.name = name;
        this.path = path;
    }

    @Override
    public int compareTo(BackupPhoneInfo another) {
        // The comparison is reversed, so in an ascending sort times 300, 100 and 200 come out as
        // 300, 200, 100.
        return Long.compare(another.backupTime, this.backupTime);

    }
}
