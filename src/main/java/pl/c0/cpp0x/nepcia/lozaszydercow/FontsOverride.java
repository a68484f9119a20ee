package pl.c0.cpp0x.nepcia.lozaszydercow;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static default typefaces (DEFAULT, MONOSPACE, SERIF, SANS_SERIF)
 * with a font loaded from the assets.
 */
public final class FontsOverride {

    public static void setDefaultFont(Context context, String typefaceFieldName, String assetPath) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
        try {
            Field field = Typeface.class.getDeclaredField(typefaceFieldName);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e("FontsOverride", "Cannot set " + typefaceFieldName, e);
        }
    }
}
