package com.xk.android.base.util;

public class Logger {

    public static void log(String tag, String msg){
        // Intentionally a no-op.
    }
}
