/*
 * Holds one day's traffic usage. setData normalises any string or number through
 * TrafficQuotaSummary.decimalText and stores null for anything else, and getDataBytes parses the
 * text back.
 */
package com.galsatro.app.data;

import com.alibaba.fastjson.annotation.JSONField;

import java.math.BigInteger;

public class TrafficQuotaDailyUsage {
    private String data; // 字节数字符串
    private String record_date;

    public String getData() {
        return data;
    }

    @JSONField(deserialize = false, serialize = false)
    public BigInteger getDataBytes() {
        // "-1" passes decimalText but nonNegativeDecimal rejects it, so both "-1" and invalid
        // input give null here.
        return TrafficQuotaSummary.nonNegativeDecimal(data);
    }

    public String getRecord_date() {
        return record_date;
    }

    public void setData(Object data) {
        this.data = TrafficQuotaSummary.decimalText(data);
    }

    public void setRecord_date(String record_date) {
        // A null date becomes "" and surrounding whitespace is trimmed.
        this.record_date = record_date == null ? "" : record_date.trim();
    }
}
