// Stand-in for com.andrognito:patternlockview (not served here): pattern -> string of dot ids.
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;
import java.util.List;

public final class PatternLockUtils {
    private PatternLockUtils() {}

    /** The dots' ids (row * 3 + column) in order, e.g. "0125". */
    public static String patternToString(PatternLockView view, List<PatternLockView.Dot> pattern) {
        StringBuilder sb = new StringBuilder();
        for (PatternLockView.Dot d : pattern) sb.append(d.getId());
        return sb.toString();
    }
}
