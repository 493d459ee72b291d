package com.mivenex.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class TreeNodeTest {

    @Test
    public void pathsCreateOnNodeAndReadEmptyWhenMissing() {
        TreeNode t = new TreeNode();
        assertEquals("", t.get("a.b"));
        assertFalse(t.has("a"));
        t.set("a.b.c", "1");
        assertTrue(t.has("a.b"));
        assertEquals("1", t.node("a").get("b.c"));
        assertEquals("dflt", t.get("a.x", "dflt"));
        t.erase("a.b");
        assertFalse(t.has("a.b"));
        assertTrue(t.has("a"));
    }

    @Test
    public void numbersReadZeroWhenNoNumber() {
        TreeNode t = new TreeNode();
        t.set("i", "42");
        t.set("f", "2.5");
        t.set("l", "1700000000123");
        t.set("x", "abc");
        assertEquals(42, t.getInt("i"));
        assertEquals(2, t.getInt("f"));
        assertEquals(2.5f, t.getFloat("f"), 0);
        assertEquals(1700000000123L, t.getLong("l"));
        assertEquals(0, t.getInt("x"));
        assertEquals(0.0, t.getDouble("none"), 0);
        assertEquals("1", t.getBoolStr("i"));
        assertEquals("0", t.getBoolStr("x"));
    }

    @Test
    public void enumeratorKeepsOrderAndFiltersEntries() {
        TreeNode t = new TreeNode();
        t.set("b.k", "1");
        t.set("value", "v");
        t.set("a.k", "2");
        assertEquals(Arrays.asList("b", "value", "a"), new ArrayList<>(t.enumerator(-1)));
        assertEquals(Arrays.asList("b", "a"), new ArrayList<>(t.enumerator(-14)));
        // a copy: erasing while walking it is safe
        for (String k : t.enumerator(-1))
            t.erase(k);
        assertEquals(0, t.size());

        TreeNode path = new TreeNode();
        for (String k : new String[] {"10", "9", "100"})
            path.set(k + ".t", k);
        path.setType(18);
        assertEquals(Arrays.asList("9", "10", "100"), new ArrayList<>(path.enumerator(-14)));
        path.setType(34);
        assertEquals(Arrays.asList("10", "100", "9"), new ArrayList<>(path.enumerator(-14)));
    }

    @Test
    public void copyMergesAndReplaceOverwrites() {
        TreeNode dst = new TreeNode();
        dst.set("keep", "1");
        dst.set("x.y", "old");
        TreeNode src = new TreeNode();
        src.set("x.y", "new");
        src.set("x.z", "2");
        dst.copy(src);
        assertEquals("1", dst.get("keep"));
        assertEquals("new", dst.get("x.y"));
        dst.node("x").copy(dst.node("x"));
        assertEquals("2", dst.get("x.z"));

        dst.replace(src);
        assertFalse(dst.has("keep"));
        src.set("x.y", "changed");
        assertEquals("new", dst.get("x.y"));
    }

    @Test
    public void jsonRoundTripWithArrays() {
        TreeNode t = new TreeNode();
        assertTrue(TreeJson.parse(t, "{\"sys_head\":{\"ret_code\":\"000000\"},\"body\":{\"rows\":[{\"tid\":\"7\",\"lat\":22.5},{\"tid\":8}],\"ok\":true,\"none\":null,\"txt\":\"a\\\"b\\u0041\"}}"));
        assertEquals("000000", t.get("sys_head.ret_code"));
        assertEquals(2, t.node("body.rows").size());
        assertEquals("22.5", t.get("body.rows.0.lat"));
        assertEquals("8", t.get("body.rows.1.tid"));
        assertEquals("true", t.get("body.ok"));
        assertEquals("", t.get("body.none"));
        assertEquals("a\"bA", t.get("body.txt"));

        TreeNode back = new TreeNode();
        assertTrue(TreeJson.parse(back, t.toJson()));
        assertEquals(t.toJson(), back.toJson());
        assertEquals("{}", new TreeNode().toJson());

        TreeNode bad = new TreeNode();
        assertFalse(TreeJson.parse(bad, "{\"a\":"));
        assertFalse(TreeJson.parse(bad, "{\"a\":1}trailing"));
    }
}
