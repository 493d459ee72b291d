package com.mivenex.Cmd;

import static org.junit.Assert.assertEquals;

import com.mivenex.AppHarness;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Chains of the action file as CmdHelper runs them. */
@RunWith(RobolectricTestRunner.class)
public class CmdHelperTest {
    static final List<String> log = new ArrayList<>();

    /** A step that logs its name and answers its slot with its code, later when "later" is set. */
    public static class Step implements IAction {
        public String type() { return "step"; }

        public int execute(final TreeNode cfg, TreeNode msg, final int slot, int vid) {
            log.add(cfg.get("n") + msg.get("x"));
            final TreeNode answer = new TreeNode();
            answer.set("x", cfg.get("x"));
            answer.set("sys_head.ret_code", "000000");
            Runnable send = () -> CmdHelper.sendMessage(slot, cfg.getInt("code"), cfg.getInt("code") == 0 ? answer : null);
            if (cfg.get("later").isEmpty())
                send.run();
            else
                new Thread(send).start();
            return 0;
        }

        public void finish(TreeNode cfg, TreeNode msg) {
            log.add("finish " + cfg.get("n") + msg.get("x"));
        }
    }

    static class Delegate implements IAction.Delegate {
        public void beginExecute(int code, TreeNode info) { }
        public void exceptinExecute(int code, TreeNode info) { log.add("failed " + code); }
        public void endExecute(int code, TreeNode info) { log.add("ended"); }
        public void finishExecute(int code, TreeNode info) { }
    }

    @Before
    public void register() {
        CmdHelper.init();
        CmdHelper._action.put("step", Step.class);
        log.clear();
    }

    static void step(String chain, String name, String code) {
        TreeNode s = UtilsApp.gsAppCfg().node("actions.test." + chain + "." + name);
        s.set("type", "step");
        s.set("n", name);
        s.set("code", code);
    }

    @Test
    public void stepsRunInOrderAndAFailedStatusStops() {
        step("fails", "s1", "0");
        step("fails", "s2", "5");
        step("fails", "s3", "0");
        CmdHelper.ctrlAction("actions.test.fails", new Delegate(), 0, "");
        AppHarness.idle(100);
        assertEquals(List.of("s1", "finish s1", "s2", "failed 5"), log);
    }

    @Test
    public void aSlotsAnswerReachesTheWaitingStep() {
        step("later", "s1", "0");
        UtilsApp.gsAppCfg().set("actions.test.later.s1.later", "1");
        UtilsApp.gsAppCfg().set("actions.test.later.s1.x", "42");
        step("later", "s2", "0");
        CmdHelper.ctrlAction("actions.test.later", new Delegate(), 0, "");
        AppHarness.waitFor(() -> log.contains("ended"));
        assertEquals(List.of("s1", "finish s142", "s242", "finish s2", "ended"), log);
    }

    @Test
    public void aConfirmWithNothingToAskLetsTheChainGoOn() {
        TreeNode s1 = UtilsApp.gsAppCfg().node("actions.test.confirm.s1");
        s1.set("type", "dialogconfirm");
        s1.set("mode", "btpke");
        s1.set("msg", "field");
        step("confirm", "s2", "0");
        UtilsApp.gsSwap().set("alert_msg", "The car unlocks when you are near");
        UtilsApp.gsRuntime().set("config.btpke", "0");
        UtilsApp.gsRuntime().set("config.bleshake", "0");
        CmdHelper.ctrlAction("actions.test.confirm", new Delegate(), 0, "");
        AppHarness.waitFor(() -> log.contains("ended"));
        assertEquals(List.of("s2", "finish s2", "ended"), log);
    }
}
