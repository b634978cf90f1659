/*
 * Row model for the backup_info table, which TABLE_SQL creates. Instances sort newest first by
 * backupTime.
 */
package com.velrelin.cloud.model;

public class BackupInfo implements Comparable<BackupInfo> {
    public static final String TABLE_NAME = "backup_info";
    public static final String TABLE_SQL = "CREATE TABLE " + TABLE_NAME + "("
            + "id integer PRIMARY KEY AUTOINCREMENT, "
            + "backupTime long, "
            + "count integer, "
            + "b_type integer" + ")";
    public int id;
    public long backupTime;
    public int count;
    /**
     * Stored in the b_type column.
     */
    public int type;

    @Override
    public int compareTo(BackupInfo another) {
        // The arguments are swapped, so a larger backupTime sorts first: 200 comes before 100.
        return Long.compare(another.backupTime, this.backupTime);
    }
}
