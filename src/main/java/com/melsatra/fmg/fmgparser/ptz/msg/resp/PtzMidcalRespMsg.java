/*
 * Decodes a response holding three consecutive 8-byte values into the euler array, converting each
 * slice to a double with FmgByteUtils.
 */
package com.melsatra.fmg.fmgparser.ptz.msg.resp;

import com.melsatra.fmg.fmgparser.FmgByteUtils;
import com.melsatra.utils.LogUtils;

import java.util.Arrays;

public class PtzMidcalRespMsg extends PtzDataRespMessage {
    // 陀螺仪中度
    public double[] euler = new double[3];

    @Override
    public void unpack(byte[] data) {
        // Input shorter than 24 bytes only logs and returns, so euler keeps its previous values
        // (zeros before the first successful unpack). Bytes past the 24th are ignored.
        if (data.length < 24) {
            LogUtils.cLogUtils.log("D","unpack","error!!!!");
            return;
        }
        // The slices start at offsets 0, 8 and 16 and fill euler indices 0, 1 and 2 in that order.
        byte[] euler0 = new byte[8];
        byte[] euler1 = new byte[8];
        byte[] euler2 = new byte[8];
        System.arraycopy(data,0,euler0,0,8);
        System.arraycopy(data,8,euler1,0,8);
        System.arraycopy(data,16,euler2,0,8);
        euler[0] = FmgByteUtils.uint64ByteArrayToDouble(euler0);
        euler[1] = FmgByteUtils.uint64ByteArrayToDouble(euler1);
        euler[2] = FmgByteUtils.uint64ByteArrayToDouble(euler2);
    }

    @Override
    public String toString() {
        return Arrays.toString(euler);
    }

    @Override
    public String name() {
        return "CMD_MID_CAL";
    }
}
