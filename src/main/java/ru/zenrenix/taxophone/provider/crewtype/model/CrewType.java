/*
 * Maps one get_crew_groups entry onto fields, with marker fields defaulting to 1 when absent. A
 * class-wide cache of marker bitmaps, keyed by size step, is filled on demand from one drawable
 * scaled to the screen density. The four static aliases all lead to getBitmap.
 */
package ru.zenrenix.taxophone.provider.crewtype.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * A crew group of the taxi service (tariff, car class) as get_crew_groups sends it. Text getters
 * never return null. The static methods give the car marker bitmap for a marker size or type.
 */
public class CrewType implements Serializable {

    /**
     * Shared by all callers, never cleared and guarded by getBitmap's class lock; callers get the
     * cached objects, so recycling or drawing into one alters every later use.
     */
    private static final SparseArray<Bitmap> markerBitmaps = new SparseArray<>();

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("cost")
    private double cost;
    @SerializedName("short_description")
    private String shortDescription;
    @SerializedName("description")
    private String fullDescription;
    @SerializedName("image_url")
    private String imageUrl;
    @SerializedName("crew_class")
    private String crewClass;
    /**
     * Set from the server's is_cost_fixed flag.
     */
    @SerializedName("is_cost_fixed")
    private boolean paid;
    /**
     * Field initializers hold for keys the JSON omits, because Gson builds the object through its
     * no-argument constructor.
     */
    @SerializedName("marker_type")
    private int typeId = 1;
    @SerializedName("marker_size")
    private int markerSize = 1;

    /**
     * Boxed; compare ids with equals, as setCrewType in OrderProvider does.
     */
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name != null ? name : "";
    }

    public double getCost() {
        return cost;
    }

    public String getShortDescription() {
        return shortDescription != null ? shortDescription : "";
    }

    public String getFullDescription() {
        return fullDescription != null ? fullDescription : "";
    }

    public String getImageUrl() {
        return imageUrl != null ? imageUrl : "";
    }

    public String getCrewClass() {
        return crewClass != null ? crewClass : "";
    }

    public boolean isPaid() {
        return paid;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getMarkerSize() {
        return markerSize;
    }

    /**
     * The car marker, 24 dp long for size or type 1 plus 8 dp for each step above it. Values
     * below 1 count as 1. Bitmaps are made once per value and reused.
     */
    public static synchronized Bitmap getBitmap(int type) {
        int step = Math.max(1, type);
        Bitmap bitmap = markerBitmaps.get(step);
        if (bitmap == null) {
            Drawable drawable = ContextCompat.getDrawable(TaxophoneApplication.getAppContext(), R.drawable.ic_crew_marker);
            float density = TaxophoneApplication.getAppContext().getResources().getDisplayMetrics().density;
            // Example: type 3 at density 2 gives step 3, height round(40 × 2) = 80 px and width 80
            // × 2 / 3 = 53 px. The floor of 3 px keeps the width at least 2, so createBitmap never
            // gets a zero size.
            int heightPx = Math.max(3, Math.round((16 + 8 * step) * density));
            int widthPx = heightPx * 2 / 3;
            bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, widthPx, heightPx);
            drawable.draw(new Canvas(bitmap));
            // Cached only after drawing, under the class lock, so no caller sees a blank bitmap.
            markerBitmaps.put(step, bitmap);
        }
        return bitmap;
    }

    public static Bitmap loadMarkerBitmap(int size) {
        return getBitmap(size);
    }

    public static Bitmap getIcon(int iconType) {
        return getBitmap(iconType);
    }

    public static Bitmap getImage(int iconType) {
        return getBitmap(iconType);
    }

    public static Bitmap getIconResource(int iconType) {
        return getBitmap(iconType);
    }
}
