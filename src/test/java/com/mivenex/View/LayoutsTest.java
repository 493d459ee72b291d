package com.mivenex.View;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivenex.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Every layout inflates, and holds each id that the code inflating it looks up. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    static List<String> refs(String src, String kind) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("(?<![\\w.])R\\." + kind + "\\.(\\w+)").matcher(src);
        while (m.find())
            out.add(m.group(1));
        return out;
    }

    static void ids(View v, TreeSet<Integer> out) {
        out.add(v.getId());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                ids(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void layoutsHoldTheIdsTheirCodeFinds() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        List<String> missing = new ArrayList<>();
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                String src = read(f);
                List<String> layouts = refs(src, "layout");
                if (layouts.isEmpty())
                    continue;
                TreeSet<Integer> found = new TreeSet<>();
                for (String l : layouts) {
                    ViewGroup root = new android.widget.FrameLayout(RuntimeEnvironment.getApplication());
                    ids(inflater.inflate(R.layout.class.getField(l).getInt(null), root, true), found);
                }
                for (String id : refs(src, "id"))
                    if (!found.contains(R.id.class.getField(id).getInt(null)))
                        missing.add(f.getFileName() + ": " + id);
            }
        }
        assertEquals(List.of(), missing);
    }

    static String read(Path f) {
        try {
            return new String(Files.readAllBytes(f));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
