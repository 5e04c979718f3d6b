/*
 * Loads drawables through the application context and turns views and bitmaps into new bitmaps.
 * The load, loadDrawable, loadTinted, getActiveDrawable, toBitmap, viewToBitmap, toRotatedBitmap
 * and loadRotatedBitmap methods and the two-argument load only forward to getDrawable,
 * getTintedDrawable, getBitmapFromView or getRotatedBitmap. Tinting works on a copy from
 * getDrawable. View rendering measures, lays out and draws into a fresh ARGB_8888 bitmap. No state
 * is kept apart from the application context read on each call.
 */
package ru.zenrenix.taxophone.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Drawables and bitmaps made with the application context. Every drawable is a mutated copy, so
 * tinting one does not change the others.
 */
public class DrawableLoader {

    private static Context context() {
        return TaxophoneApplication.getContext();
    }

    public static Drawable getDrawable(@DrawableRes int res) {
        // Drawables from one resource share constant state, and mutate detaches this one so that
        // later tint or bounds changes stay on it.
        return ContextCompat.getDrawable(context(), res).mutate();
    }

    /**
     * Alias of getDrawable, like loadDrawable below.
     */
    public static Drawable load(@DrawableRes int res) {
        return getDrawable(res);
    }

    public static Drawable loadDrawable(@DrawableRes int res) {
        return getDrawable(res);
    }

    public static Drawable getTintedDrawable(@DrawableRes int res, @ColorRes int color) {
        // DrawableCompat.wrap makes setTint take effect on every API level.
        Drawable drawable = DrawableCompat.wrap(getDrawable(res));
        // ContextCompat.getColor turns the colour resource id into an ARGB value, which setTint
        // needs; the raw id would be read as a colour.
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context(), color));
        return drawable;
    }

    public static Drawable load(@DrawableRes int res, @ColorRes int color) {
        return getTintedDrawable(res, color);
    }

    public static Drawable loadTinted(@DrawableRes int res, @ColorRes int color) {
        return getTintedDrawable(res, color);
    }

    /**
     * The icon in the accent colour, as shown for an active item.
     */
    public static Drawable getTintedDrawable(@DrawableRes int res) {
        return getTintedDrawable(res, R.color.accent);
    }

    public static Drawable getActiveDrawable(@DrawableRes int res) {
        return getTintedDrawable(res);
    }

    public static void tint(ImageView imageView, @ColorInt int color) {
        // SRC_IN keeps the image's alpha and fills it with the colour, so every visible pixel
        // takes that one colour. The filter stays on the view until it is cleared.
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Measures and lays out a view that is not attached to a window at its wanted size and draws it.
     */
    public static Bitmap getBitmapFromView(View view) {
        // UNSPECIFIED with size 0 lets the view report the size it wants. layout then gives it
        // those bounds at (0, 0), without which draw would have nothing to paint.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // createBitmap rejects a width or height of 0, so an empty view gives a 1x1 transparent
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap toBitmap(View view) {
        return getBitmapFromView(view);
    }

    public static Bitmap viewToBitmap(View view) {
        return getBitmapFromView(view);
    }

    public static Bitmap getRotatedBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The result is sized to the rotated bounds, e.g. 100x50 turned 90 degrees gives 50x100;
        // true turns on filtering for smooth edges.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap toRotatedBitmap(Bitmap bitmap, float degrees) {
        return getRotatedBitmap(bitmap, degrees);
    }

    public static Bitmap loadRotatedBitmap(Bitmap bitmap, float degrees) {
        return getRotatedBitmap(bitmap, degrees);
    }

    /**
     * Pixels per dp of the screen.
     */
    public static float getScale() {
        // For example 2.0 where one dp is two pixels.
        return context().getResources().getDisplayMetrics().density;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        // 30x20 at 0.5 gives 15x10; at 0.01 each side rounds to 0 and is raised to 1, since a zero
        // size is rejected.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
