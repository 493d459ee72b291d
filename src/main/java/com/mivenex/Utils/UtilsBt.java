/*
 * Key-value store for Bluetooth settings, held in the gsBt tree and saved as JSON under key
 * "bt.cfg" through DbUtil. Accessors call checkLoad first, which loads from storage until a parse
 * succeeds and sets sys_load_bt to "1". setString writes through to storage on each call, while
 * putString changes memory only until flush or a later save. The password helpers turn user input
 * into a 28-character stored form.
 */
package com.mivenex.Utils;

public class UtilsBt {
    public static final String gsFile="bt.cfg";
    public static TreeNode gsBt= new TreeNode();
    public static int gsLoad;
    public static boolean gsEnable=false;

    /**
     * The flag is set only after a successful parse, so after a failed one every access reloads
     * and clears the tree, dropping values added with putString.
     */
    public static void checkLoad(){
        if (gsBt.get("sys_load_bt").equals("1"))
            return;
        load();
    }public static void save(){
        // Skipped until a load has succeeded, so an unloaded tree never overwrites the stored
        // JSON.
        if (!gsBt.get("sys_load_bt").equals("1"))
            return;
        String j = gsBt.toJson();
        DbUtil.getInstance().setString(gsFile, j);
    }
    /**
     * The tree is cleared before parsing; on a parse exception it keeps whatever parse left and
     * the flag stays unset, yet gsLoad still becomes 1.
     */
    public static void load(){
        String data =DbUtil.getInstance().getString(gsFile);

        gsBt.clear();
        try{
            TreeJson.parse(gsBt, data);
            gsBt.set("sys_load_bt","1");
        }catch (Exception e){
        }
        gsLoad=1;
    }

    public static void setString(String key, String val){
        checkLoad();
        gsBt.set(key,val);
        save();
    }
    public static void putString(String key, String val){
        checkLoad();
        gsBt.set(key,val);
    }
    public static void flush(){
        save();
    }
    public static String getString(String key){
        checkLoad();
        return(gsBt.get(key));
    }
    public static int getInt(String key){
        checkLoad();
        return(gsBt.getInt(key));
    }
    public static long getLong(String key){
        checkLoad();
        return(gsBt.getLong(key));
    }
    public static void setBTRand(String m){
        setString("bt.rand",m);
    }
    public static String getBTRand(){
        return(getString("bt.rand"));
    }

    public static void setBTMac(String m){
        setString("bt.mac",m);
    }
    public static String getBTMac(){
        return(getString("bt.mac"));
    }
    public static void setBTName(String m){
        setString("bt.name",m);
    }
    public static String getBTName(){
        return(getString("bt.name"));
    }
    public static String getBlePaswd(){
        return(getString("bt.paswd"));
    }
    /**
     * Empty input is stored as is; "000000" maps to a fixed 28-character constant; a 40-character
     * value keeps its first 28 characters; a 28-character value is kept; anything else is encoded
     * with Password.encode and cut to 28, which needs encode to return at least 28 characters.
     */
    public static void setPaswd(String p){
        String _p = p;
        if (!_p.isEmpty()){
            if (_p.equals("000000")){
                _p = "3030303030303030303030303030";
            }else if (_p.length()==40){
                _p=_p.substring(0,28);
            }else if (_p.length()==28){
            }else {
                _p = Password.encode(_p);
                _p = _p.substring(0, 28);
            }
        }
        setString("bt.paswd", _p);
    }
    /**
     * Same mapping as setPaswd but without the 40 and 28 length cases, so an already-28-character
     * value is encoded again; the result is returned, not stored.
     */
    public static String getPaswd(String p){
        if (!p.isEmpty()){
            if (p.equals("000000")){
                p = "3030303030303030303030303030";
            }else {
                p = Password.encode(p);
                p = p.substring(0, 28);
            }
        }
        return(p);
    }
    /**
     * Empties only the "bt" and "device" keys, then saves once; other keys are kept.
     */
    public static void clear(){
        putString("bt","");
        putString("device","");
        save();
    }

    /**
     * Refreshes the devs.curdev child on each call with the Bluetooth name and the dtype from app
     * config, which can trigger config init through gsAppCfg(); nothing is saved.
     */
    public static TreeNode curdev(){
        TreeNode i = gsBt.node("devs").node("curdev");
        i.set("tid",getBTName());
        i.set("dtype", UtilsApp.gsAppCfg().get("application.btble.OF.dtype"));
        i.set("lloc.tid", getBTName());
        return(i);
    }
    public static TreeNode devices(){
        return(gsBt.node("devs"));
    }

    public static void setThName(String m){setString("th.name",m);}
    public static String getThName(){ return(getString("th.name"));}
    public static void setThPaswd(String m){setString("th.paswd",m);}
    public static String getThPaswd(){ return(getString("th.paswd"));}
    /**
     * Uses putString, so the address is kept in memory only until flush or the next setString
     * saves the tree.
     */
    public static void setOBDAddr(String a){putString("obd.ble",a);}
    public static String getOBDAddr(){return(getString("obd.ble"));}

}
