/*
 * One shared counter; make is synchronized, so concurrent callers each get a distinct value within
 * a cycle.
 */
package com.velrelin.cloud.shservice.support;

/**
 * 包序号: 1 .. Short.MAX_VALUE - 1 循环, 0 留给服务端主动推送
 */
public class SequenceNumberMaker {

    private static SequenceNumberMaker maker = new SequenceNumberMaker();

    private short sequence = 0;

    public static SequenceNumberMaker getInstance() {
        return maker;
    }

    public synchronized short make() {
        sequence++;
        // 32766 is the last value returned; the next increment reaches 32767 and wraps to 1.
        if (sequence >= Short.MAX_VALUE) {
            sequence = 1;
        }
        return sequence;
    }
}
