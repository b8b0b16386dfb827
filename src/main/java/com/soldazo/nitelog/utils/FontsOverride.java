/*
 * Loads a font from the app's assets and writes it into the named static field of Typeface through
 * reflection, so later reads of that field return the asset font. Any failure is only logged.
 */
package com.soldazo.nitelog.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static default faces (e.g. MONOSPACE) with a font from the assets.
 */
public final class FontsOverride {

    private static final String TAG = "FontsOverride";

    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        try {
            Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            // Needed before set, since Typeface's default faces are final static fields.
            staticField.setAccessible(true);
            staticField.set(null, regular);
        } catch (Exception e) {
            Log.e(TAG, "Could not set " + staticTypefaceFieldName + " to " + fontAssetName, e);
        }
    }
}
