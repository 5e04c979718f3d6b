/*
 * Draws the map pin for a route point, which can expand into a bubble with the address and, for
 * the first point, can show the nearest crew's arrival time in minutes in place of the icon.
 * pointMode selects one of the three icons loaded once in the static block. startCrewsProgress
 * hides the pin behind a spinner and sets waitingForCrews; stopCrewsProgress or updateEta then
 * turn the distance from the nearest crew to the order's first address into etaMinutes and call
 * setPoint, which draws either that number as a bitmap or the plain icon. The address bubble is
 * shown or hidden through ViewAnimations between the pin's own width and three quarters of the
 * measured width, with animating behind isIdle.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.provider.order.settings.OrderSettings;
import ru.zenrenix.taxophone.provider.order3.OrderDraft;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.animation.ViewAnimations;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class PinView extends BaseView {

    /**
     * Shared by all instances and indexed by pointMode, so setPoint can only take values 0 to 2.
     */
    private static final Drawable[] pinIcons = new Drawable[3];

    static {
        pinIcons[0] = DrawableLoader.getDrawable(R.drawable.ic_departure_for_pin);
        pinIcons[1] = DrawableLoader.getDrawable(R.drawable.ic_arrival_for_pin);
        pinIcons[2] = DrawableLoader.getDrawable(R.drawable.ic_stop);
    }

    // Расстояние в метрах, принимаемое за одну минуту пути
    private static final float metersPerPixel = 283.33334F;

    /**
     * Width taken from the last measure spec; it sets the target width of the expanded address
     * bubble.
     */
    private int measuredWidth;

    private ImageView pinPointRound;
    private TextView addressTitle;
    private TextView addressSubtitle;
    private View clickableArea;
    private ImageView editIcon;
    private ConstraintLayout pinRoot;
    private ImageView pinPoint;
    private ProgressBar requestProgress;
    private ProgressBar crewsProgress;
    private View background;

    private boolean geocodeInProgress;
    /**
     * While this is true and pointMode is 0, updateEta(false) returns without changing anything.
     */
    private boolean waitingForCrews;

    /**
     * -1 means no time to show, and setPoint then draws the plain icon.
     */
    private int etaMinutes = -1;
    private int pointMode = 0;

    /**
     * Only showAddressAnimated (true) and setAddressShownWithCallback (false) change this, so
     * isIdle reflects the last of those calls.
     */
    private boolean animating;

    public PinView(Context context) {
        super(context);
        inflateLayout();
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public PinView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout();
    }

    // region Публичные методы

    public boolean isIdle() {
        return !animating;
    }

    public void startCrewsProgress() {
        // The spinner is only used for the first point, and only when time on the marker and crews
        // on the map are both enabled.
        if (pointMode != 0)
            return;

        if (!OrderSettings.isDisplayTimeOnFeedMarker())
            return;
        if (!CrewManager.getInstance().isCrewsOnMapEnabled())
            return;

        // Alpha 0 hides the pin but keeps its space in the layout, so the spinner can take its
        // place without a relayout.
        pinPoint.setAlpha(0.0f);
        crewsProgress.setVisibility(View.VISIBLE);

        etaMinutes = -1;
        waitingForCrews = true;
    }

    public void stopCrewsProgress() {
        waitingForCrews = false;

        // Clearing the flag first means the early return in updateEta cannot skip this call.
        updateEta(false);
    }

    public void updateEta(boolean replace) {
        // replace forces a refresh even while waiting for crews; for other point modes the wait
        // flag never blocks.
        if (waitingForCrews && !replace && pointMode == 0)
            return;

        pinPoint.setAlpha(1.0f);
        crewsProgress.setVisibility(View.GONE);
        waitingForCrews = false;

        // Each early exit below resets etaMinutes to -1 and redraws the current mode, so a stale
        // time is never left on the pin.
        if (!OrderSettings.isDisplayTimeOnFeedMarker() || !CrewManager.getInstance().isCrewsOnMapEnabled()) {
            etaMinutes = -1;
            setPoint(pointMode);
            return;
        }

        Crew bestCrew = CrewManager.getInstance().getNearestCrew();

        if (bestCrew == null) {
            etaMinutes = -1;
            setPoint(pointMode);
            return;
        }

        OrderDraft order = OrderRepository.getInstance().getOrderData();
        if (order == null) {
            etaMinutes = -1;
            setPoint(pointMode);
            return;
        }

        AddressDraft address = order.getFirstAddress();
        if (address == null || !address.hasCoordinates()) {
            etaMinutes = -1;
            setPoint(pointMode);
            return;
        }

        // Location objects with an empty provider are built only so distanceTo can work out the
        // distance in metres.
        Location lastPosition = new Location("");
        lastPosition.setLatitude(bestCrew.getLatitude());
        lastPosition.setLongitude(bestCrew.getLongitude());

        Location addressPosition = new Location("");
        addressPosition.setLatitude(address.getLatitude());
        addressPosition.setLongitude(address.getLongitude());

        // The distance is divided by the metres-per-minute constant and floored at 1: 1000 m gives
        // 3 minutes, 100 m gives 1, and 5000 m gives 17, which the next check turns into -1
        // because only times of 15 minutes or less are shown.
        etaMinutes = (int) Math.max(lastPosition.distanceTo(addressPosition) / metersPerPixel, 1);
        if (etaMinutes > 15)
            etaMinutes = -1;

        setPoint(pointMode);
    }

    public void showProgress() {
        // Alpha is reset because a fade animation may have left the views transparent.
        if (requestProgress.getAlpha() != 1.0f)
            requestProgress.setAlpha(1.0f);

        requestProgress.setVisibility(VISIBLE);
        editIcon.setVisibility(INVISIBLE);
    }

    public void showEditIcon() {
        if (editIcon.getAlpha() != 1.0f)
            editIcon.setAlpha(1.0f);

        requestProgress.setVisibility(INVISIBLE);
        editIcon.setVisibility(VISIBLE);
    }

    /**
     * Delays the switch from spinner to edit icon by 250 ms on the calling thread's looper.
     */
    public void showEditIconDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(this::showEditIcon, 250);
    }

    public void setAddress(AddressDraft address) {
        // A null address clears both lines, while a non-null address with an empty title or
        // subtitle leaves the old text on that line.
        if (address != null) {
            if (!TextUtils.isEmpty(address.getTitle())) {
                addressTitle.setText(address.getTitle());
            }
            if (!TextUtils.isEmpty(address.getAddress())) {
                addressSubtitle.setText(address.getAddress());
            }
        } else {
            addressTitle.setText(null);
            addressSubtitle.setText(null);
        }
    }

    /**
     * The text is always cleared first. Hiding collapses the pin at once to the round point's
     * width, or to a dimension resource when the view is not laid out yet and that width is 0, and
     * does not call the listener. Showing passes the listener to fadeOutAndResize, which animates
     * from three quarters of measuredWidth down to the point's width.
     */
    public void setAddressShownWithCallback(boolean shown, AnimationEndListener listener) {
        animating = false;
        addressTitle.setText(null);
        addressSubtitle.setText(null);

        if (!shown) {
            addressTitle.setVisibility(GONE);
            addressSubtitle.setVisibility(GONE);
            requestProgress.setVisibility(GONE);
            editIcon.setVisibility(GONE);
            background.setVisibility(GONE);

            ViewGroup.LayoutParams lp = pinRoot.getLayoutParams();
            lp.width = (pinPointRound.getWidth() == 0) ? (int) getContext().getResources().getDimension(R.dimen.extra_extra_large_margin) : pinPointRound.getWidth();
            pinRoot.setLayoutParams(lp);
            pinRoot.requestLayout();
        } else {
            ViewAnimations.fadeOutAndResize(background, addressTitle, addressSubtitle, requestProgress, editIcon, pinRoot, (int) (0.75f * measuredWidth), pinPointRound.getWidth(), listener);
        }
    }

    public void showAddressAnimated(AnimationEndListener listener) {
        animating = true;
        addressTitle.setVisibility(VISIBLE);
        addressSubtitle.setVisibility(VISIBLE);
        background.setVisibility(VISIBLE);

        // Animates width from the round point's width up to three quarters of measuredWidth; with
        // measuredWidth 1000 the bubble ends at 750 pixels.
        ViewAnimations.fadeInThenAnimateWidth(background, addressTitle, addressSubtitle, pinRoot, pinPointRound.getWidth(), (int) (0.75 * measuredWidth), listener);
    }

    public void setAddressShown(boolean shown) {
        setAddressShownWithCallback(shown, null);
    }

    public void setGeocodeInProgress(boolean inProgress) {
        this.geocodeInProgress = inProgress;
    }

    public void setPoint(int pointMode) {
        // The time bitmap is used only for mode 0 with a crew, an order and a first address that
        // has coordinates, and a time to show; any other case draws the mode's icon, and the scale
        // type and padding are switched only when they differ from what is already set.
        if (pointMode == 0 && hasActiveRoute() && etaMinutes != -1) {
            this.pointMode = pointMode;
            showCustomPoint();
        } else {
            if (pinPoint.getScaleType() != ImageView.ScaleType.CENTER) {
                pinPoint.setScaleType(ImageView.ScaleType.CENTER);
                int padding = (int) getContext().getResources().getDimension(R.dimen.small_margin);
                pinPoint.setPadding(padding, padding, padding, padding);
            }

            pinPoint.setImageDrawable(pinIcons[pointMode]);
        }

        this.pointMode = pointMode;
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        // Clicks go to the inner clickable area instead of the whole pin.
        clickableArea.setOnClickListener(onClickListener);
    }

    // endregion

    // region Собственные методы класса

    private View createEtaView(int minutes) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view is only rendered to a bitmap and never added to
        // the hierarchy.
        View v = inflater.inflate(R.layout.layout_pin_view_time, null);
        TextView timeValue = (TextView) v.findViewById(R.id.time_value);
        timeValue.setText(String.valueOf(minutes));
        TextView timeUnit = (TextView) v.findViewById(R.id.time_unit);
        timeUnit.setText(R.string.pin_view_minutes_abbr);
        return v;
    }

    /**
     * Repeats the crew, order and coordinates checks from updateEta so setPoint can decide without
     * recomputing the time.
     */
    private boolean hasActiveRoute() {
        Crew bestCrew = CrewManager.getInstance().getNearestCrew();

        if (bestCrew == null) {
            return false;
        }

        OrderDraft order = OrderRepository.getInstance().getOrderData();
        if (order == null) {
            return false;
        }

        AddressDraft address = order.getFirstAddress();
        if (address == null || !address.hasCoordinates()) {
            return false;
        }

        return true;
    }

    private Drawable createEtaDrawable() {
        View view = createEtaView(etaMinutes);
        if (view == null)
            return null;

        // The inflated time layout is drawn into a bitmap so it can be shown as the pin's image.
        Bitmap bitmap = DrawableLoader.viewToBitmap(view);
        return new BitmapDrawable(getContext().getResources(), bitmap);
    }

    private void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Views are bound and the top layer image set before the inflated layout is added as this
        // view's child.
        View view = inflater.inflate(R.layout.layout_pin_view, this, false);
        bindViews(view);
        setImagesToViews(view);
        addView(view);
    }

    private void bindViews(View view) {
        pinPointRound = (ImageView) view.findViewById(R.id.pre_screen_position_pin_point_round);
        pinRoot = (ConstraintLayout) view.findViewById(R.id.pre_screen_position_pin_root);
        pinPoint = (ImageView) view.findViewById(R.id.pre_screen_position_pin_point);
        addressTitle = (TextView) view.findViewById(R.id.pre_screen_position_pin_address_title);
        addressSubtitle = (TextView) view.findViewById(R.id.pre_screen_position_pin_address_subtitle);
        clickableArea = view.findViewById(R.id.clickable_area);
        editIcon = (ImageView) view.findViewById(R.id.pre_screen_position_pin_edit);
        requestProgress = (ProgressBar) view.findViewById(R.id.pre_screen_position_request_progress);
        crewsProgress = (ProgressBar) view.findViewById(R.id.pre_screen_crews_request_in_progress);
        background = view.findViewById(R.id.pre_screen_position_pin_background);

        // Before Lollipop the spinner is tinted by hand with a colour filter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            requestProgress.getIndeterminateDrawable().setColorFilter(
                    ContextCompat.getColor(getContext(), R.color.accent), PorterDuff.Mode.SRC_IN);
        }
    }

    private void setImagesToViews(View view) {
        ImageView upLayerImage = (ImageView) view.findViewById(R.id.pre_screen_position_pin_up_layer);
        upLayerImage.setImageDrawable(DrawableLoader.getDrawable(R.drawable.pre_screen_position_pin_up_layer));
    }

    private void showCustomPoint() {
        if (pointMode != 0)
            return;

        // Fit-center scaling and the larger padding are applied once, when switching from the
        // icon's center scaling.
        if (pinPoint.getScaleType() != ImageView.ScaleType.FIT_CENTER) {
            int padding = (int) getContext().getResources().getDimension(R.dimen.pre_screen_position_pin_padding);
            pinPoint.setPadding(padding, padding, padding, padding);
            pinPoint.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        pinPoint.setImageDrawable(createEtaDrawable());
    }

    // endregion

    // region Реализация BaseView

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Stores the size from the incoming spec, not the size chosen by super.onMeasure.
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
    }

    @Override
    public void onViewReady() {
        // Without an order or first address nothing is filled in and the pin keeps its current
        // state.
        OrderDraft order = OrderRepository.getInstance().getOrderData();
        AddressDraft addressDraft = order != null ? order.getFirstAddress() : null;

        if (addressDraft != null) {
            // While geocoding is in progress the address text is left to whatever the geocoder
            // sets.
            if (!geocodeInProgress) {
                setAddress(addressDraft);
            }

            // Runs after the address is set; it is skipped while crews are still being waited for
            // in mode 0.
            updateEta(false);
            showEditIconDelayed();
        }
    }

    // endregion

    public interface AnimationEndListener {
        void onAnimationEnd();
    }
}
