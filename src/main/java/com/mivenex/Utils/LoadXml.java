package com.mivenex.Utils;

import com.mivenex.export.UtilsVar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the distribution's XML configuration into TreeNodes: the root element becomes the node of
 * its name ("application", "actions", "widget", "dict", "filelist", "fileload"), each element a
 * child node, each attribute a value under its own name and an element's text its node's value.
 * A file that a configuration update saved for the current configuration version takes the place
 * of the asset of that name.
 */
public class LoadXml {

    public static String appname() {
        return "app";
    }

    public static String actname() {
        return "act";
    }

    public static String wndname() {
        return "wnd";
    }

    public static String dictname() {
        return "dict";
    }

    public static String lngname() {
        return "lng";
    }

    public int loadflst(String path, TreeNode root) {
        return load(path, "filelist", root);
    }

    public int loadfload(String path, TreeNode root) {
        return load(path, "fileload", root);
    }

    public int loadapp(String path, TreeNode root) {
        return load(path, appname(), root);
    }

    public int loadact(String path, TreeNode root) {
        return load(path, actname(), root);
    }

    public int loadwnd(String path, TreeNode root) {
        return load(path, wndname(), root);
    }

    public int loaddict(String path, TreeNode root) {
        return load(path, dictname(), root);
    }

    /** The texts of the current language (the language file's child of that code) under "lang". */
    public int loadlang(TreeNode lang) {
        TreeNode all = new TreeNode();
        if (load(Distribute.getLang(), lngname(), all) != 0)
            return -1;
        TreeNode langs = all.node(all.enumerator(-1).iterator().next());
        String code = Distribute.getLanguage();
        if (!langs.has(code))
            code = langs.enumerator(-14).iterator().next();
        lang.node("lang").replace(langs.node(code));
        return 0;
    }

    /** Keeps a configuration file fetched from the server, as name, in the app's storage. */
    public int saveFile(String name, String content) {
        try (FileOutputStream out = new FileOutputStream(new File(UtilsFile.getPath("cfg"), name))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** 0 when the file was read into root, -1 when it is missing or no XML. */
    private int load(String path, String base, TreeNode root) {
        try (InputStream in = open(path, base)) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            Element e = doc.getDocumentElement();
            TreeNode tree = new TreeNode();
            fill(tree, e);
            root.node(name(e)).replace(tree);
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    private InputStream open(String path, String base) throws IOException {
        String ver = UtilsVar.cfgVer();
        if (!ver.isEmpty()) {
            File saved = new File(UtilsFile.getPath("cfg"), base + ver + ".xml");
            if (saved.exists())
                return new FileInputStream(saved);
        }
        return MyApplication.getInstance().getAssets().open(path);
    }

    /** XML names cannot begin with a digit: a leading "_" is left out, so "_303110" is "303110". */
    static String name(Node n) {
        String name = n.getNodeName();
        return name.startsWith("_") ? name.substring(1) : name;
    }

    static void fill(TreeNode node, Element e) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            node.setKey(name(a), a.getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            if (c.getNodeType() == Node.ELEMENT_NODE)
                fill(node.node(name(c)), (Element) c);
            else if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE)
                text.append(c.getNodeValue());
        }
        if (text.toString().trim().length() > 0)
            node.set("", text.toString().trim());
    }
}
