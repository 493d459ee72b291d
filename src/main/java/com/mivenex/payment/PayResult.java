package com.mivenex.payment;

import java.util.Map;

/** The result map of an Alipay payment: its "resultStatus" ("9000" paid) and "result". */
public class PayResult {
    private final String _resultStatus;
    private final String _result;

    public PayResult(Map<String, String> raw) {
        _resultStatus = value(raw, "resultStatus");
        _result = value(raw, "result");
    }

    private static String value(Map<String, String> raw, String key) {
        String v = raw == null ? null : raw.get(key);
        return v == null ? "" : v;
    }

    public String getResultStatus() {
        return _resultStatus;
    }

    public String getResult() {
        return _result;
    }
}
