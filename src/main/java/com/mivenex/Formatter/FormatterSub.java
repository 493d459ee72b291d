/*
 * Computes the difference of two operands named by format.opr1 and format.opr2 and returns it as
 * text, or an empty string when either fails to parse. The operands come from the data node, or,
 * when databind.type is set, from the runtime store (config) or the current device node (dev).
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

public class FormatterSub implements IFormatter {

    @Override
    public String type() {
        return null;
    }

    public String format(TreeNode node, TreeNode data, String val) {
        String op1 = node.get("format.opr1");
        String op2 = node.get("format.opr2");
        String type = node.get("format.type");

        String v1;
        String v2;
        String r = "";

        // A set databind.type with no databind.config yields an empty result; an unrecognised bind
        // type or no current device gives empty operands, which then fail to parse.
        if (!node.get("databind.type").isEmpty()) {
            if (node.get("databind.config").isEmpty()) {
                return "";
            } else {
                String bind = node.get("databind.type");
                if (bind.equals("config")) {
                    v1 = UtilsApp.gsRuntime().get(op1);
                    v2 = UtilsApp.gsRuntime().get(op2);
                } else if (bind.equals("dev")) {
                    TreeNode dev = UtilsField.curdev();
                    if (dev != null) {
                        v1 = dev.get(op1);
                        v2 = dev.get(op2);
                    } else {
                        v1 = "";
                        v2 = "";
                    }
                } else {
                    v1 = "";
                    v2 = "";
                }
            }
        } else {
            v1 = data.get(op1);
            v2 = data.get(op2);
        }

        try {
            // These compare the type value, so the double and long branches are taken only
            // when format.type names them.
            if ("double".equals(type))
            r = "" + (Float.parseFloat(v1) - Float.parseFloat(v2));
            else if ("long".equals(type)) {
                r = "" + (Long.parseLong(v1) - Long.parseLong(v2));
            } else {
                // The default integer branch: operands 10 and 3 give "7".
                r = "" + (Integer.parseInt(v1) - Integer.parseInt(v2));
            }
        } catch (NumberFormatException e) {

        } catch (Exception e) {
            // Any other failure is printed and also returns the empty string.
            e.printStackTrace();
        }

        return r;
    }

    public String parser(TreeNode node, TreeNode data, String val) {
        return null;
    }

}
