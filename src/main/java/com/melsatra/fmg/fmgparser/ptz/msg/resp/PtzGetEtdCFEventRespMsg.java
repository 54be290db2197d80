/*
 * Decodes a response listing capture exception events into an array of entries, each holding a
 * serial number. unpack reads a two-byte event count and splits the remaining bytes evenly among
 * that count. Each entry takes its serial number from the first two bytes of its slice.
 */
package com.melsatra.fmg.fmgparser.ptz.msg.resp;

import com.melsatra.fmg.fmgparser.FmgByteUtils;
import com.melsatra.utils.LogUtils;
import com.clj.fastble.utils.BleLog;
import com.clj.fastble.utils.HexUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 拍摄异常事件
 */
public class PtzGetEtdCFEventRespMsg extends PtzDataRespMessage {

    /**
     * 拍摄异常事件参数
     */
    public CFEventParams[] cFEventParamsArray;

    @Override
    public void unpack(byte[] data) {
        List<CFEventParams> cFEventParamsList = new ArrayList<>();
        try {
            // 异常处理1：
            if (data.length <= 2) {
                LogUtils.cLogUtils.log("D","unpack","PtzGetEtdCFEventRespMsg data error!!!!");
            } else {
                // 拍摄异常事件个数
                int number = FmgByteUtils.uint16BytesToInt(data[0], data[1]);
                // A count of zero skips parsing, so the array ends up empty.
                if (number > 0) {
                    // 异常处理2：
                    int each_length = (data.length-2)/number;   // 每个CFEvent的数据长度
                    // each_length is zero when the count exceeds the bytes after the header; for
                    // example, 3 events with only 2 payload bytes gives 2/3 = 0.
                    if (each_length <= 0) {
                        LogUtils.cLogUtils.log("D","unpack","PtzGetEtdCFEventRespMsg data error!!!!");
                    } else
                    for (int index = 2; index < data.length; index += each_length) {
                        // With 8 bytes and a count of 3, each_length is 2 and index visits 2, 4
                        // and 6, taking serial numbers from bytes 2–3, 4–5 and 6–7.
                        CFEventParams cFEventParams = new CFEventParams();
                        // 异常处理3：
                        if (each_length >= 2)
                            cFEventParams.serial_number = FmgByteUtils.uint16BytesToInt(data[index], data[index + 1]);
                        cFEventParamsList.add(cFEventParams);
                    }
                }
            }
        } catch (Exception e) {
            // An exception while reading is only logged, and entries added before it stay in the
            // list.
            e.printStackTrace();
            BleLog.e("PtzGetEtdPowerOnEventRespMsg data invalid, throw exception! data = " + HexUtil.formatHexString(data));
        }
        // This runs after the try block, so the array is replaced on every call. It is empty when
        // the header is too short or no entry was read.
        cFEventParamsArray = cFEventParamsList.toArray(new CFEventParams[0]);
    }

    @Override
    public String toString() {
        // cFEventParamsArray is null until the first unpack, which is reported as length 0.
        return "cFEventParamsArray length = " + (cFEventParamsArray != null ? cFEventParamsArray.length : 0);
    }

    @Override
    public String name() {
        return "CMD_GET_ETD - PowerOnEvent";
    }

    public static class CFEventParams {
        /**
         * 序列编号
         */
        public int serial_number;
    }
}
