/*
 * Fills an already inflated crew view with one crew's details for an ItemAdapter, looking up each
 * child view by id on every bind rather than keeping them in a view holder. It reuses
 * CrewListAdapter.CrewViewHelper with its own CompositeDisposable, so release should be called to
 * stop photo loads that are still running when the views go away. Its photo choices differ from
 * the list adapter's: a stored Base64 value is decoded at once, and a driver photo is fetched only
 * when the crew has no uid.
 */
package ru.zenrenix.taxophone.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.utils.TextFormatter;
import ru.zenrenix.taxophone.view.view.adapter.ItemAdapter;

public class CrewViewBinder implements ItemAdapter<Crew> {

    private CrewListAdapter.CrewViewHelper viewHelper;
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    public CrewViewBinder(Context context) {
        viewHelper = new CrewListAdapter.CrewViewHelper(disposables, context);
    }

    public void release() {
        disposables.clear();
    }

    @Override
    public void bind(View view, Crew crew) {
        ImageView photoView = view.findViewById(R.id.available_crew_photo);
        TextView colorView = view.findViewById(R.id.available_crew_color);
        TextView titleView = view.findViewById(R.id.available_crew_title);
        TextView numberView = view.findViewById(R.id.available_crew_number);
        TextView distanceView = view.findViewById(R.id.available_crew_distance);
        ImageView ratingStarView = view.findViewById(R.id.available_crew_rating_star);
        TextView ratingView = view.findViewById(R.id.available_crew_rating);
        ImageView favoriteView = view.findViewById(R.id.available_crew_favorite_heart);
        ImageView driverPhotoView = view.findViewById(R.id.driver_photo);
        TextView driverNameFirst = view.findViewById(R.id.driver_name_0);
        TextView driverNameSecond = view.findViewById(R.id.driver_name_1);
        TextView driverNameThird = view.findViewById(R.id.driver_name_2);
        TextView waitingTimeView = view.findViewById(R.id.waiting_time);

        // The crew must be non-null here, since it is dereferenced directly and there is no
        // placeholder branch.
        colorView.setText(crew.getCarColor());
        titleView.setText(crew.getCarMarkAndModel());
        numberView.setText(crew.getCarNumber());
        String distance = TextFormatter.formatDistance(crew.getDistance());
        if (!TextUtils.isEmpty(distance)) {
            distanceView.setText(TextFormatter.formatDistance(TextFormatter.convertDistance(distance)));
            distanceView.setVisibility(View.VISIBLE);
            String waitingTimeText = viewHelper.formatWaitingTime(crew);
            waitingTimeView.setText(waitingTimeText);
            waitingTimeView.setVisibility(View.VISIBLE);
        } else {
            distanceView.setVisibility(View.GONE);
            waitingTimeView.setVisibility(View.GONE);
        }
        viewHelper.bindRatingStar(crew, ratingStarView);
        viewHelper.bindRatingText(crew, ratingView);
        viewHelper.bindFavorite(crew, favoriteView);

        final CrewManager crewManager = CrewManager.getInstance();
        if (crewManager.isCrewPhotoEnabled()) {
            // An empty getSourceTime fetches through CrewManager under the tag guard; a non-empty
            // value is decoded as Base64 right away, with no request.
            if (TextUtils.isEmpty(crew.getSourceTime())) {
                viewHelper.loadPhotoFromUrl(crew, photoView);
            } else {
                viewHelper.loadBase64Photo(crew.getSourceTime(), photoView);
            }
        } else {
            viewHelper.showDefaultPhoto(photoView);
        }

        String[] nameParts = crew.getDriverNameParts();
        viewHelper.bindDriverNames(crew, driverNameFirst, driverNameSecond, driverNameThird);
        // Made visible on every bind because an earlier bind of the same view may have hidden it
        // in the last branch below.
        driverPhotoView.setVisibility(View.VISIBLE);

        if (crewManager.isDriverPhotoEnabled()) {
            // An empty uid starts an asynchronous fetch; otherwise the uid itself is decoded as
            // the Base64 photo.
            if (TextUtils.isEmpty(crew.getCrewUid())) {
                viewHelper.loadPhoto(driverPhotoView, crew);
            } else {
                viewHelper.loadDriverPhoto(driverPhotoView, crew.getCrewUid(), crew.getDriverId());
            }
        } else if (nameParts != null) {
            driverPhotoView.setImageDrawable(Crew.getDriverIcon());
        } else {
            driverPhotoView.setImageDrawable(null);
            driverPhotoView.setVisibility(View.GONE);
            viewHelper.clearDriverNames(driverNameFirst, driverNameSecond, driverNameThird);
            // The photo view's parent is passed as the layout to realign; nothing changes unless
            // it is a ConstraintLayout.
            viewHelper.alignColorAndTitle((ViewGroup)photoView.getParent());
        }
    }
}
