/*
 * Holds a shared registry from format.type names to formatter instances and sends each field's
 * format or parse call to the matching one. The registry is filled lazily on the first call to
 * either entry point, then handed to MyApplication.initFormatter with the built-in entries already
 * present.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;

import java.util.Map;
import java.util.TreeMap;

public class FormatterHelper {

    static Map<String, IFormatter> _fmts = new TreeMap<String, IFormatter>();

    static void init() {
        // Filling happens only while the map is empty, so later calls reuse the same instances.
        if (_fmts.isEmpty()) {
            _fmts.put("dict", new FormatterDict());
            _fmts.put("date", new FormatterDate());
            _fmts.put("datetime", new FormatterDate());
            _fmts.put("latlng", new FormatterLatLng());
            _fmts.put("phoneMask", new FormatterPhoneMask());
            _fmts.put("sub", new FormatterSub());
            _fmts.put("multiply", new FormatterMultiply());
            _fmts.put("expdate", new FormatterExpDate());
            _fmts.put("triptime", new FormatterTripTime());
            _fmts.put("bits", new FormatterBit());
            MyApplication.initFormatter(_fmts);
        }
    }

    public static String format(TreeNode node, TreeNode data) {
        String field = node.get("field");
        String defval = node.get("defval");
        String val = data.get(field);
        String type = node.get("format.type");

        init();

        // Without a type the raw value is shown, or defval when the value is empty; an unknown
        // type also returns the raw value.
        if (type.isEmpty()) return (val.isEmpty() && !defval.isEmpty()) ? defval : val;

        IFormatter ifmt = _fmts.get(type);
        return ifmt == null ? val : ifmt.format(node, data, val);
    }

    public static String parser(TreeNode node, TreeNode data, String val) {
        node.get("field");
        node.get("defval");
        String type = node.get("format.type");

        init();

        if (type.isEmpty()) return val;

        IFormatter ifmt = _fmts.get(type);
        return ifmt == null ? val : ifmt.parser(node, data, val);
    }
}
