/*
 * Encodes and decodes a 16-byte big-endian packet header with Netty ChannelBuffers: one int for
 * the total packet length, then six shorts. encode works out the length from the body and writes
 * header then body into a new buffer of exactly that size. decode reads the same fields in the
 * same order and leaves the body for the caller, so both methods must keep the same field order.
 */
package com.velrelin.cloud.protobuf.base;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * 包头: 16 字节, 大端
 * int length(整包长度, 含包头) | short version | flag | serviceId | commandId | seqnum | reserved
 */
public class Header {

    public static final int HEADER_LENGTH = 16;

    private int length;
    private short version;
    private short flag;
    private short serviceId;
    private short commandId;
    private short seqnum;
    private short reserved;

    /**
     * 包头加包体
     */
    public ChannelBuffer encode(byte[] body) {
        // 4 bytes of length plus 6 shorts make 16. For example, a 20-byte body gives a length of
        // 36.
        length = HEADER_LENGTH + body.length;
        // Capacity equals the packet length, so the header and body writes fill it exactly.
        ChannelBuffer buf = ChannelBuffers.buffer(length);
        buf.writeInt(length);
        buf.writeShort(version);
        buf.writeShort(flag);
        buf.writeShort(serviceId);
        buf.writeShort(commandId);
        buf.writeShort(seqnum);
        buf.writeShort(reserved);
        buf.writeBytes(body);
        return buf;
    }

    /**
     * 读出包头, buf 停在包体开头
     */
    public void decode(ChannelBuffer buf) {
        // Needs at least 16 readable bytes. The length read is stored, not compared with the bytes
        // that follow.
        length = buf.readInt();
        version = buf.readShort();
        flag = buf.readShort();
        serviceId = buf.readShort();
        commandId = buf.readShort();
        seqnum = buf.readShort();
        reserved = buf.readShort();
    }

    public void setVersion(short version) {
        this.version = version;
    }

    public void setFlag(short flag) {
        this.flag = flag;
    }

    public short getServiceId() {
        return serviceId;
    }

    public void setServiceId(short serviceId) {
        this.serviceId = serviceId;
    }

    public short getCommandId() {
        return commandId;
    }

    public void setCommandId(short commandId) {
        this.commandId = commandId;
    }

    public short getSeqnum() {
        return seqnum;
    }

    public void setSeqnum(short seqnum) {
        this.seqnum = seqnum;
    }

    public void setReserved(short reserved) {
        this.reserved = reserved;
    }

    @Override
    public String toString() {
        return "Header [length=" + length + ", version=" + version + ", flag=" + flag + ", serviceId=" + serviceId
                + ", commandId=" + commandId + ", seqnum=" + seqnum + ", reserved=" + reserved + "]";
    }
}
