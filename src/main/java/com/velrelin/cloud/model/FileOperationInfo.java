/*
 * Record of a resumable transfer: its start and end positions, how much is complete, and the
 * source and target. Every field is set once in the constructor. toString prints all five for
 * logging.
 */
package com.velrelin.cloud.model;

/**
 * 断点续传记录, 对应 file_operation_info 表的一行
 */
public class FileOperationInfo {
    private long startPos;
    private long endPos;
    private long compeleteSize;
    private String source;
    private String target;

    public FileOperationInfo(long startPos, long endPos, long compeleteSize, String source, String target) {
        this.startPos = startPos;
        this.endPos = endPos;
        this.compeleteSize = compeleteSize;
        this.source = source;
        this.target = target;
    }

    public long getStartPos() {
        return startPos;
    }

    public long getEndPos() {
        return endPos;
    }

    public long getCompeleteSize() {
        return compeleteSize;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    @Override
    public String toString() {
        return "FileOperationInfo [startPos=" + startPos + ", endPos=" + endPos + ", compeleteSize="
                + compeleteSize + ", source=" + source + ", target=" + target + "]";
    }
}
