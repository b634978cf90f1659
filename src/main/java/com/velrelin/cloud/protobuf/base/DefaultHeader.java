/*
 * Builds a packet header with fixed version, flag and reserved values, the caller's service and
 * command ids, and a fresh sequence number from the shared SequenceNumberMaker, then logs them.
 */
package com.velrelin.cloud.protobuf.base;

import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.shservice.support.SequenceNumberMaker;

public class DefaultHeader extends Header{
    private final static String TAG = DefaultHeader.class.getSimpleName();

    public DefaultHeader(int serviceId, int commandId){
        super();

        setVersion((short)6);
        setFlag((short)0);

        // The short casts keep only the low 16 bits, so 65537 becomes 1.
        setServiceId((short) serviceId);
        setCommandId((short) commandId);

        short seqNo = SequenceNumberMaker.getInstance().make();
        setSeqnum(seqNo);

        setReserved((short)48);

        MyLog.d(TAG, "packet#construct Default Header -> serviceId:" + serviceId + ", commandId:" + commandId + ", seqNo: " + seqNo);
    }
}
