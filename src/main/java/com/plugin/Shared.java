package com.plugin;

public class Shared {

    public static String _func_(String CLS) {

        // Prefix built from the class name and the calling method's name
        return ( String.format("%-24s @> ", (String.format("%s->%s", CLS, Thread.currentThread().getStackTrace()[3].getMethodName())) ) );
    }
}
