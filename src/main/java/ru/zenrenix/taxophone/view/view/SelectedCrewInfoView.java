/*
 * Shows one crew as an info card: car details, distance, rating, favourite mark, car photo and
 * driver. setAvailableCrew stores the crew and calls refresh(), which fills the children; most of
 * the binding and image loading is handed to a CrewListAdapter.CrewViewHelper. That helper is
 * built with this view's CompositeDisposable, which is cleared when the view is detached.
 * displayType and the repository's completed flag decide what is hidden.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.utils.TextFormatter;
import ru.zenrenix.taxophone.view.adapter.CrewListAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class SelectedCrewInfoView extends BaseView {

    /**
     * Only USUAL can show the distance. HISTORY and INVOICE also make the divider transparent.
     */
    public enum DisplayType {
        HISTORY, USUAL, INVOICE
    }

    private CrewListAdapter.CrewViewHelper crewInfoBinder;

    private ImageView photoView;
    private TextView colorView;
    private TextView titleView;
    private TextView numberView;
    private TextView distanceView;
    private ImageView ratingStarView;
    private TextView ratingView;
    private ImageView favoriteHeartView;
    private ImageView driverPhotoView;
    private TextView driverNameView0;
    private TextView driverNameView1;
    private TextView driverNameView2;
    private TextView waitingTimeView;
    private View dividerView;

    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private Crew crew;

    private DisplayType displayType = DisplayType.USUAL;

    /**
     * Both constructors inflate at once, so the children exist before setDisplayType or
     * setAvailableCrew is called.
     */
    public SelectedCrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SelectedCrewInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        crewInfoBinder = new CrewListAdapter.CrewViewHelper(disposables, getContext());

        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_selected_crew_info_view, this, true);
        photoView = (ImageView) rootView.findViewById(R.id.available_crew_photo);
        colorView = (TextView) rootView.findViewById(R.id.available_crew_color);
        titleView = (TextView) rootView.findViewById(R.id.available_crew_title);
        numberView = (TextView) rootView.findViewById(R.id.available_crew_number);
        distanceView = (TextView) rootView.findViewById(R.id.available_crew_distance);
        ratingStarView = (ImageView) rootView.findViewById(R.id.available_crew_rating_star);
        ratingView = (TextView) rootView.findViewById(R.id.available_crew_rating);
        favoriteHeartView = (ImageView) rootView.findViewById(R.id.available_crew_favorite_heart);
        driverPhotoView = (ImageView) rootView.findViewById(R.id.driver_photo);
        driverNameView0 = (TextView) rootView.findViewById(R.id.driver_name_0);
        driverNameView1 = (TextView) rootView.findViewById(R.id.driver_name_1);
        driverNameView2 = (TextView) rootView.findViewById(R.id.driver_name_2);
        waitingTimeView = (TextView) rootView.findViewById(R.id.waiting_time);
        dividerView = rootView.findViewById(R.id.divider);
    }

    /**
     * Clears the composite that was handed to crewInfoBinder. The composite can be reused
     * afterwards, so a later refresh can start new loads.
     */
    public void dispose() {
        disposables.clear();
    }

    @Override
    protected void onDetachedFromWindow() {
        dispose();
        super.onDetachedFromWindow();
    }

    public void setAvailableCrew(Crew crew) {
        this.crew = crew;
        refresh();
    }

    /**
     * Does not redraw. Call it before setAvailableCrew, or call refresh() afterwards.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * With no crew set, this returns early and leaves whatever was drawn before.
     */
    @Override
    public void refresh() {
        final Crew crew = this.crew;

        if (crew == null) {
            return;
        }

        colorView.setText(crew.getCarColor());
        titleView.setText(crew.getCarMarkAndModel());
        numberView.setText(crew.getCarNumber());

        final String formattedCrewDistance = TextFormatter.formatDistance(crew.getDistance());

        // The distance is hidden for non-USUAL cards, for an empty formatted value, or when the
        // repository reports the order as completed.
        if (displayType != DisplayType.USUAL || TextUtils.isEmpty(formattedCrewDistance) || OrderRepository.getInstance().isInCompletedSet()) {
            distanceView.setVisibility(GONE);
        } else {
            // The formatted text is parsed and formatted again before display.
            final String distance = TextFormatter.formatDistance(TextFormatter.parseDistance(formattedCrewDistance));
            distanceView.setText(distance);
            distanceView.setVisibility(VISIBLE);
        }


        // The waiting time is cleared but left visible on every refresh.
        waitingTimeView.setText(null);
        waitingTimeView.setVisibility(VISIBLE);

        crewInfoBinder.bindRatingStar(crew, ratingStarView);
        crewInfoBinder.bindRatingText(crew, ratingView);
        crewInfoBinder.bindFavorite(crew, favoriteHeartView);

        // When getSourceTime() returns text, it is loaded as Base64 image data; otherwise the
        // photo is fetched by URL. With photos disabled, the default image is shown.
        if (CrewManager.getInstance().isPhotoEnabled()) {
            String photo = crew.getSourceTime();
            if (TextUtils.isEmpty(photo)) {
                crewInfoBinder.loadPhotoFromUrl(crew, photoView);
            } else {
                crewInfoBinder.loadBase64Photo(photo, photoView);
            }
        } else {
            crewInfoBinder.showDefaultPhoto(photoView);
        }

        final String[] driverNameParts = crew.getDriverNameParts();
        crewInfoBinder.bindDriverNames(crew, driverNameView0, driverNameView1, driverNameView2);
        driverPhotoView.setVisibility(VISIBLE);

        // A crew without a crew UID is loaded by loadPhoto. Otherwise the UID and the driver ID
        // are passed to loadDriverPhoto.
        if (CrewManager.getInstance().isDriverPhotoEnabled()) {
            final String crewId = crew.getCrewUid();

            if (TextUtils.isEmpty(crewId)) {
                crewInfoBinder.loadPhoto(driverPhotoView, crew);
            } else {
                crewInfoBinder.loadDriverPhoto(driverPhotoView, crewId, crew.getDriverId());
            }
        } else {
            // если получаем имя водителя, показываем стандартную иконку,
            // иначе полностью скрываем фотку водителя
            if (driverNameParts != null) {
                driverPhotoView.setImageDrawable(Crew.getDriverIcon());
            } else {
                driverPhotoView.setImageDrawable(null);
                driverPhotoView.setVisibility(GONE);
                crewInfoBinder.clearDriverNames(driverNameView0, driverNameView1, driverNameView2);
                crewInfoBinder.alignColorAndTitle((ViewGroup) photoView.getParent());
            }
        }

        // Alpha 0 keeps the divider's space in the layout while making it invisible.
        dividerView.setAlpha(displayType == DisplayType.HISTORY || displayType == DisplayType.INVOICE ? 0 : 1);
    }
}
