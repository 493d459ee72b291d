/*
 * Contract each formatter meets: format renders a field value, parser turns text back.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

public interface IFormatter {
    public String type();
    public String format(TreeNode node, TreeNode data, String val);
    public String parser(TreeNode node, TreeNode data, String val);
}
