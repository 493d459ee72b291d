/*
 * Holds the server domains, URLs, ports and timeout that other code reads through static getters,
 * starting from built-in defaults. init overwrites them from a configuration TreeNode, so anything
 * read before init runs sees the defaults. getHelp and getWxMinAuth build URLs from the current
 * domain plus Distribute.getDistribute(). All values are public, static and unsynchronized, so
 * every caller shares one mutable set.
 */
package com.mivenex.Utils;

public class Server {
    public static String _domain = "s1.service-a.example";
    public static String _domain2 = "s1.service-b.example";
    public static String _domain3 = "s1.service-c.example";
    public static String _ip = "203.0.113.10";

    public static String _update = "https://www.service-a.example/";
    public static String _srv = "www.service-a.example";
    public static String _urlcmd = "https://www.service-a.example/mobiinv/do.aspx";
    public static String _urlhelp = "https://www.service-a.example/app/";
    public static int _portst = 3010;
    public static int _portcmd = 3050;
    public static int _portfile = 7311;
    public static int _portecho = 7777;
    public static int _timeout = 15000;
    public static String _urllog = "https://www.service-a.example/log/android";
    static String gsSrvConfig = "https://www.service-a.example/app/";
    public static boolean _checked = false;

    public static long lgtime = 0;

    /**
     * An empty domain first resets the domains, ip, update URL and both ports to fixed defaults,
     * and the non-empty keys that follow still override them. A non-empty domain also becomes
     * _srv, and an empty domain2 or domain3 is cleared to "" instead of keeping its old value.
     * node.get must return a non-null string for every key, since isEmpty is called on each
     * result.
     */
    public static void init(TreeNode node) {
        if (!node.get("domain").isEmpty()) {
            _domain = node.get("domain");
            _srv = _domain;
            if (!node.get("domain2").isEmpty()) {
                _domain2 = node.get("domain2");
            } else {
                _domain2 = "";
            }
            if (!node.get("domain3").isEmpty()) {
                _domain3 = node.get("domain3");
            } else {
                _domain3 = "";
            }
        } else {
            _domain = "www.service-a.example";
            _domain2 = "www.service-b.example";
            _domain3 = "www.service-d.example";
            _ip = "203.0.113.10";
            _srv = "www.service-a.example";
            _update = "https://www.service-a.example/";
            _portst = 3010;
            _portcmd = 3050;
        }
        if (!node.get("ip").isEmpty()) {
            _ip = node.get("ip");
        }
        if (!node.get("update").isEmpty()) {
            _update = node.get("update");
        }
        if (!node.get("urlcmd").isEmpty()) {
            _urlcmd = node.get("urlcmd");
        }
        if (!node.get("portcmd").isEmpty()) {
            // Numeric keys are checked as strings first and only then read with getInt.
            _portcmd = node.getInt("portcmd");
        }
        if (!node.get("portst").isEmpty()) {
            _portst = node.getInt("portst");
        }
        if (!node.get("timeout").isEmpty()) {
            _timeout = node.getInt("timeout");
        }
        if (!node.get("config").isEmpty()) {
            gsSrvConfig = node.get("config");
        }
        if (!node.get("urllog").isEmpty()) {
            _urllog = node.get("urllog");
        }
    }

    public static String getIp() {
        return _ip;
    }

    public static String getDomain() {
        return _domain;
    }

    public static String getDomain2() {
        return _domain2;
    }

    public static String getDomain3() {
        return _domain3;
    }

    public static String getUrl() {
        return _urlcmd;
    }

    public static String getHelp() {
        String help = "https://" + getDomain() + "/app/" + Distribute.getDistribute() + "/";
        return help;
    }

    public static String getUpdate() {
        return _update;
    }

    public static boolean checkDomain() {
        return true;
    }

    public static int getPortCmd() {
        return _portcmd;
    }

    public static int getPortStatus() {
        return _portst;
    }

    /**
     * Returns the log URL, not a port number.
     */
    public static String getPortLog() {
        return _urllog;
    }

    public static int getPortFile() {
        return _portfile;
    }

    public static int getTimeout() {
        return _timeout;
    }

    public static String getConfig() {
        return gsSrvConfig;
    }

    public static String getWxMinAuth() {
        return "https://" + getDomain() + "/wxauth/" + Distribute.getDistribute() + "/";
    }
}
