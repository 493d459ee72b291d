package com.mivenex.ViewCreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import com.mivenex.AppHarness;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Widgets that the sample screens do not hold, built and updated as ViewHelper builds a screen. */
@RunWith(RobolectricTestRunner.class)
public class CreatorsTest {
    static void set(TreeNode node, String item, String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2)
            node.set("items." + item + "." + keyValues[i], keyValues[i + 1]);
    }

    @Test
    public void widgetsBuildAndShowTheirValues() {
        MyRelativeLayout layout = new MyRelativeLayout(RuntimeEnvironment.getApplication());
        layout._iw = 360;
        layout._ih = 640;
        layout._vw = 360;
        layout._vh = 640;
        TreeNode screen = new TreeNode();
        // a fresh code field placed by an absolute layout that gives no margins
        set(screen, "a", "type", "absvcode", "left", "0", "top", "0", "width", "300", "height", "40",
                "layout.unit", "absolute", "layout.left", "0", "layout.top", "0",
                "layout.width", "300", "layout.height", "40");
        set(screen, "b", "type", "abslabel", "field", "lloc.temp", "left", "0", "top", "50",
                "width", "300", "height", "40", "visibile.default", "1", "temp.enable", "1",
                "temp.gt", "40", "temp.lt", "0", "temp.gtlevel", "hot", "temp.ltlevel", "cold",
                "temp.deflevel", "mild", "temp.field", "tlevel");
        set(screen, "c", "type", "abslabvar", "field", "plate", "left", "0", "top", "100",
                "width", "300", "height", "40", "visibile.default", "1",
                "databind.type", "swap", "databind.config", "test.plate");
        set(screen, "d", "type", "abslistinfo", "left", "10", "top", "150", "width", "300",
                "height", "200", "visibile.default", "1");
        UtilsApp.gsSwap().set("test.plate", "B 1234");
        int ids = ViewHelper.create(screen, layout, new Rect(0, 0, 360, 640));
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(layout);

        assertNotNull(AppHarness.findText(layout, "B 1234"));
        TreeNode data = new TreeNode();
        data.set("lloc.temp", "-5");
        ViewHelper.updateField(ids, data);
        assertEquals("cold", data.get("tlevel"));
        View list = ViewHelper.getViewList(ids).get(3).getView();
        assertEquals(300, list.getLayoutParams().width);
        assertEquals(200, list.getLayoutParams().height);

        // a form's two sections, each the item's height, stacked: what follows starts below both
        // and the 1 px spacing
        TreeNode form = new TreeNode();
        set(form, "a", "type", "tbform", "height", "40", "sections.s1.title", "one", "sections.s2.title", "two");
        Rect area = new Rect(0, 0, 360, 640);
        ViewHelper.create(form, layout, area);
        assertEquals(2 * 40 + 1, area.bottom);
    }
}
