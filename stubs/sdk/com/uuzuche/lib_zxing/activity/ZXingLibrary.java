/*
 * Stand-in for the lib_zxing library's setup (com.uuzuche:lib_zxing, not served here): the
 * stand-in scanner screen needs no display setup, so there is nothing to record.
 */
package com.uuzuche.lib_zxing.activity;

import android.content.Context;

public class ZXingLibrary {

    private ZXingLibrary() {
    }

    /**
     * The library stores screen size and density here; this stub ignores context.
     */
    public static void initDisplayOpinion(Context context) {
    }
}
