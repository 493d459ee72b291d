package com.mivenex.View;

import com.mivenex.Utils.Password;
import com.mivenex.Utils.UtilsField;

import java.util.List;

/** Saves the unlock pattern (as its hash) and checks a drawn one against it. */
public class LockPatternUtils {
    public static final int MIN_CELLS = 4;

    /** The cells in the order drawn, each as its index 0-8 (row * 3 + column). */
    public static String patternToString(List<LockPatternView.Cell> pattern) {
        StringBuilder sb = new StringBuilder();
        for (LockPatternView.Cell c : pattern)
            sb.append(c.row * 3 + c.column);
        return sb.toString();
    }

    public void saveLockPattern(String pattern) {
        UtilsField.setPattern(pattern.isEmpty() ? "" : Password.encode(pattern));
    }

    /** 0 when it is the saved pattern, 1 when it is another, 2 when too short or none is saved. */
    public int checkPattern(List<LockPatternView.Cell> pattern) {
        String saved = UtilsField.pattern();
        if (pattern == null || pattern.size() < MIN_CELLS || saved.isEmpty())
            return 2;
        return Password.encode(patternToString(pattern)).equals(saved) ? 0 : 1;
    }
}
