/*
 * Maps a raw value to display text through Lang keys built as format.dict + "." + value, so dict
 * status and value 1 look up status.1.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

public class FormatterDict implements IFormatter {

    @Override
    public String type() {
        return null;
    }

    public String format(TreeNode node, TreeNode data, String val) {
        String dict = node.get("format.dict");
        String d = Lang.get(dict + "." + val);
        // On a miss, an empty value tries the empty key first; any other miss uses the default
        // key, which may itself be empty.
        if (d.isEmpty()) {
            if (val.isEmpty()) { //--如果为空
                String dd = Lang.get(dict + "." + "empty"); //根据切换语言获取数据
                if (!dd.isEmpty())
                    return dd;
            }
            d = Lang.get(dict + "." + "default"); //获取默认格式
        }
        return d;
    }

    public String parser(TreeNode node, TreeNode data, String val) {
        return null;
    }

}
