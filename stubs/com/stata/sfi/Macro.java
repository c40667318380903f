// Stand-in for Stata's com.stata.sfi.Macro: Stata's global macros, kept in memory.
package com.stata.sfi;

import java.util.Map;
import java.util.TreeMap;

public final class Macro {
    static final Map<String, String> GLOBALS = new TreeMap<>();

    private Macro() {
    }

    public static void setGlobal(String name, String value) {
        GLOBALS.put(name, value);
    }

    public static String getGlobal(String name) {
        return GLOBALS.get(name);
    }
}
