// Stand-in for Stata's javacall command: calls a plug-in's public static int METHOD(String[]),
// then lists the globals it set, as Stata's macro list does, and its return code.
package com.stata.sfi;

import java.util.Arrays;
import java.util.Map;

public final class Javacall {
    private Javacall() {
    }

    public static void main(String[] args) throws Exception {
        Object code = Class.forName(args[0]).getMethod(args[1], String[].class)
            .invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
        for (Map.Entry<String, String> global : Macro.GLOBALS.entrySet()) {
            System.out.println(global.getKey() + ": " + global.getValue());
        }
        System.out.println("r(" + code + ")");
    }
}
