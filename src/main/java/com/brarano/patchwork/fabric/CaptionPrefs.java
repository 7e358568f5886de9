package com.brarano.patchwork.fabric;

import android.content.Context;

/** The one caption settings object that the galleries hand to their photo pages. */
public class CaptionPrefs {
    private static CaptionPrefs instance;

    private CaptionPrefs() {
    }

    public static synchronized CaptionPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new CaptionPrefs();
        }
        return instance;
    }
}
