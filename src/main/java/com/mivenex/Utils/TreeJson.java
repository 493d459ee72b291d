package com.mivenex.Utils;

/**
 * Reads JSON text into a TreeNode: an object's members become children, an array's items
 * children named "0", "1", ..., and every other value the node's text (numbers as written,
 * null as ""). What the node held before is kept unless the text overwrites it.
 */
public class TreeJson {
    private final String _s;
    private int _pos;

    private TreeJson(String s) {
        _s = s;
    }

    /** Returns false, leaving a partly filled node, when the text is not JSON. */
    public static boolean parse(TreeNode node, String text) {
        if (node == null || text == null)
            return false;
        TreeJson p = new TreeJson(text);
        try {
            p.value(node);
            p.space();
            return p._pos == text.length();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void space() {
        while (_pos < _s.length() && Character.isWhitespace(_s.charAt(_pos)))
            _pos++;
    }

    private char next() {
        space();
        if (_pos >= _s.length())
            throw new IllegalArgumentException("end of text");
        return _s.charAt(_pos);
    }

    private void expect(char c) {
        if (next() != c)
            throw new IllegalArgumentException("expected " + c + " at " + _pos);
        _pos++;
    }

    private void value(TreeNode node) {
        char c = next();
        if (c == '{') {
            _pos++;
            if (next() == '}') {
                _pos++;
                return;
            }
            do {
                String key = string();
                expect(':');
                value(node.node(key));
            } while (more('}'));
        } else if (c == '[') {
            _pos++;
            if (next() == ']') {
                _pos++;
                return;
            }
            int i = 0;
            do {
                value(node.node(String.valueOf(i++)));
            } while (more(']'));
        } else if (c == '"') {
            node.set("", string());
        } else {
            int start = _pos;
            while (_pos < _s.length() && ",}] \t\r\n".indexOf(_s.charAt(_pos)) < 0)
                _pos++;
            String word = _s.substring(start, _pos);
            if (word.equals("null"))
                word = "";
            else if (!word.equals("true") && !word.equals("false"))
                Double.parseDouble(word);
            node.set("", word);
        }
    }

    /** After a member: true when a comma follows, false at the closing bracket. */
    private boolean more(char close) {
        char c = next();
        _pos++;
        if (c == ',')
            return true;
        if (c == close)
            return false;
        throw new IllegalArgumentException("expected , or " + close + " at " + _pos);
    }

    private String string() {
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = _s.charAt(_pos++);
            if (c == '"')
                return sb.toString();
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            c = _s.charAt(_pos++);
            switch (c) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    sb.append((char) Integer.parseInt(_s.substring(_pos, _pos + 4), 16));
                    _pos += 4;
                    break;
                default: sb.append(c);
            }
        }
    }
}
