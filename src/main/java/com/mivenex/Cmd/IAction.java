package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

public interface IAction {

    interface Notify{
        void nofity(int status, TreeNode value);
    }

    /**
     * Callbacks for an action's lifecycle. A nonzero exceptin signals an error.
     */
    interface Delegate{
        //exceptin为不0时说明出现异常，具体错误和处理见错误信息
        void beginExecute(int exceptin, TreeNode value);
        //exceptin为不0时说明出现异常，具体错误和处理见错误信息
        void endExecute(int exceptin, TreeNode value);
        //exceptin为不0时说明出现异常，具体错误和处理见错误信息
        void exceptinExecute(int exceptin, TreeNode value);
        //不调用finishExecute会出现无法在Action中继续和UI交互的问题（正确执行和异常都会进入）。
        void finishExecute(int exceptin, TreeNode value);
    }


    /**
     * Interface fields are implicitly static final, so this is a constant shared by every
     * implementation.
     */
    String _trans = "";

    /**
     * 返回处理指令的类型
     * @return "error"(无处理)  "to"(页面跳转) "respose"(端响应) "request"(后台请求)
     */

    String type();

    /**
     * 执行处理程序
     * @param msg   attribute["value"]支持“@”起始的任意路径数据结构，转换中
     *              attribute["type"]为本节点的执行对象：a,n,u
     *              attribute["allow"]为下个节点的允许执行状态码
     * @param value 正确执行状态码:a,n,u。含有"@"说明该exec节点对应的该状态码中，需要转换
     * @param id    在exec的ID
     * @return      下一个节点id 数字
     */
    int execute( TreeNode msg, TreeNode value, int id, int status );

    /**
     * 在返回错误后，回退到最近的页面
     * @param msg       exec的节点对象
     * @param error     错误的数据
     */
    void finish( TreeNode msg, TreeNode error );
}
