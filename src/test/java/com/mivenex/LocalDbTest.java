package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.DbUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the app keeps in its database is there for a fresh read after login. */
@RunWith(RobolectricTestRunner.class)
public class LocalDbTest {
    @After
    public void stop() {
        AppHarness.stopServer();
    }

    @Test
    public void theLoginIsKept() throws Exception {
        AppHarness.startServer();
        MainActivity main = AppHarness.launchLoggedIn();
        View root = main.getWindow().getDecorView();

        TreeNode kept = new TreeNode();
        UtilsField.load(kept);
        assertEquals("u1001", kept.get("runtime.uid"));
        assertEquals("demo", kept.get("runtime.lname"));
        boolean car = false;
        for (String k : kept.node("device").enumerator(-1))
            car |= kept.get("device." + k + ".tid").equals("T1001");
        assertTrue(car);

        // a second connection to the same file reads the same values
        DbUtil other = new DbUtil(MyApplication.getInstance());
        assertEquals(DbUtil.getInstance().getString("sys_var"), other.getString("sys_var"));
        other.setString("test.key", "kept");
        assertEquals("kept", DbUtil.getInstance().getString("test.key"));
    }
}
