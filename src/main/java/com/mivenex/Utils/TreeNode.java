package com.mivenex.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tree of named nodes, each holding a text value and ordered children. Paths are dotted
 * ("a.b.c"); node(path) creates what is missing, get(path) reads "" for a missing value.
 * Children keep the order they were added in, unless setType asks for sorted keys
 * (TYPE_NUMBER: keys compared as numbers, TYPE_TEXT: keys compared as text).
 */
public class TreeNode {
    public static final int TYPE_NUMBER = 0x10;
    public static final int TYPE_TEXT = 0x20;

    /** The device being edited by the device forms ("editdev" bindings). */
    public static TreeNode gsEditDev = null;

    private String _value = "";
    private int _type = 0;
    private final Map<String, TreeNode> _child = new LinkedHashMap<>();

    public TreeNode node(String path) {
        TreeNode n = this;
        if (path == null || path.isEmpty())
            return n;
        TreeNode exact = find(path);
        if (exact != null)
            return exact;
        for (String key : path.split("\\.")) {
            TreeNode c;
            synchronized (n) {
                c = n._child.get(key);
                if (c == null) {
                    c = new TreeNode();
                    n._child.put(key, c);
                }
            }
            n = c;
        }
        return n;
    }

    /**
     * The node at path, or null when it does not exist; nothing is created. At each level a child
     * whose own key is the rest of the path (a key may hold dots, as configuration attributes do)
     * comes first.
     */
    private TreeNode find(String path) {
        if (path == null || path.isEmpty())
            return this;
        TreeNode n;
        int dot = path.indexOf('.');
        synchronized (this) {
            n = _child.get(path);
            if (n != null)
                return n;
            if (dot < 0)
                return null;
            n = _child.get(path.substring(0, dot));
        }
        return n == null ? null : n.find(path.substring(dot + 1));
    }

    public String get(String path) {
        TreeNode n = find(path);
        return n == null ? "" : n._value;
    }

    /** The value at path, or def when it is missing or empty. */
    public String get(String path, String def) {
        String v = get(path);
        return v.isEmpty() ? def : v;
    }

    /** The child whose key is exactly key, dots and all; made when missing. */
    private synchronized TreeNode child(String key) {
        TreeNode c = _child.get(key);
        if (c == null) {
            c = new TreeNode();
            _child.put(key, c);
        }
        return c;
    }

    /** Sets the value of the child whose key is exactly key, dots and all. */
    void setKey(String key, String value) {
        child(key)._value = value;
    }

    public void set(String path, String value) {
        node(path)._value = value == null ? "" : value;
    }

    public boolean has(String path) {
        return find(path) != null;
    }

    /** Removes the node at path with its children. */
    public void erase(String path) {
        int dot = path.lastIndexOf('.');
        TreeNode parent = dot < 0 ? this : find(path.substring(0, dot));
        if (parent != null) {
            synchronized (parent) {
                parent._child.remove(path.substring(dot + 1));
            }
        }
    }

    public int getInt(String path) {
        return (int) getDouble(path);
    }

    public long getLong(String path) {
        String v = get(path).trim();
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            return (long) getDouble(path);
        }
    }

    public float getFloat(String path) {
        return (float) getDouble(path);
    }

    /** The value as a number, 0 where it is none. */
    public double getDouble(String path) {
        try {
            return Double.parseDouble(get(path).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "1" when the value is a non-zero number or "true", else "0". */
    public String getBoolStr(String path) {
        String v = get(path);
        return v.equalsIgnoreCase("true") || getDouble(path) != 0 ? "1" : "0";
    }

    public synchronized int size() {
        return _child.size();
    }

    public void setType(int type) {
        _type = type;
    }

    /** Child keys, each once, in order: read as a list or as a set by the callers. */
    public static class Keys extends ArrayList<String> implements Set<String> {
    }

    /**
     * A copy of the child keys: -1 gives every child, -14 only the children that hold children
     * of their own (the entries of a list), leaving plain values out.
     */
    public synchronized Keys enumerator(int type) {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, TreeNode> e : _child.entrySet()) {
            if (type == -14 && e.getValue().size() == 0)
                continue;
            keys.add(e.getKey());
        }
        if ((_type & TYPE_NUMBER) != 0) {
            Collections.sort(keys, (a, b) -> Double.compare(number(a), number(b)));
        } else if ((_type & TYPE_TEXT) != 0) {
            Collections.sort(keys);
        }
        Keys out = new Keys();
        out.addAll(keys);
        return out;
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public synchronized void clear() {
        _child.clear();
        _value = "";
    }

    /** Merges src into this node: its value and children overwrite, other children stay. */
    public void copy(TreeNode src) {
        if (src == null || src == this)
            return;
        Map<String, TreeNode> children;
        synchronized (src) {
            _value = src._value;
            children = new LinkedHashMap<>(src._child);
        }
        for (Map.Entry<String, TreeNode> e : children.entrySet())
            child(e.getKey()).copy(e.getValue());
    }

    /** Makes this node an exact copy of src. */
    public void replace(TreeNode src) {
        if (src == this)
            return;
        TreeNode tmp = new TreeNode();
        tmp.copy(src);
        synchronized (this) {
            _child.clear();
            _value = tmp._value;
            _child.putAll(tmp._child);
            if (src != null)
                _type = src._type;
        }
    }

    /** The tree as JSON text: nodes with children are objects, the others strings. */
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        if (size() == 0 && _value.isEmpty())
            return "{}";
        toJson(sb);
        return sb.toString();
    }

    private synchronized void toJson(StringBuilder sb) {
        if (_child.isEmpty()) {
            quote(sb, _value);
            return;
        }
        sb.append('{');
        boolean first = true;
        for (Map.Entry<String, TreeNode> e : _child.entrySet()) {
            if (!first)
                sb.append(',');
            first = false;
            quote(sb, e.getKey());
            sb.append(':');
            e.getValue().toJson(sb);
        }
        sb.append('}');
    }

    static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20)
                        sb.append(String.format("\\u%04x", (int) c));
                    else
                        sb.append(c);
            }
        }
        sb.append('"');
    }

    @Override
    public String toString() {
        return toJson();
    }
}
