/*
 * Binds taxi crews into RecyclerView rows: car details, distance, waiting time, rating, favorite
 * mark, driver names and photos, with one placeholder row saying no crews are available when the
 * list is empty. CrewViewHolder decides what each row shows and hands the detail work to
 * CrewViewHelper, which is static so other binders can reuse it. Photo requests go through
 * CrewManager on the io scheduler and finish on the main thread, and every subscription lands in
 * one CompositeDisposable that the adapter owns and shares with the helper, so dispose should be
 * called when the list goes away. Images are decoded from Base64 through Glide with no memory or
 * disk caching.
 */
package ru.zenrenix.taxophone.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.utils.TextFormatter;
import ru.zenrenix.taxophone.view.adapter.base.BaseListAdapter;

public class CrewListAdapter extends BaseListAdapter {

    private List<Crew> crews = new ArrayList<>();
    private Context context;
    private CrewViewHelper viewHelper;
    /**
     * Root view of whichever holder was last bound at position 0; it is reassigned on every bind
     * of that position.
     */
    private View firstRootView;
    /**
     * Created here and handed to the helper, which adds each photo subscription to it; only
     * dispose clears it.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    public CrewListAdapter(Context context) {
        this.context = context;
        this.viewHelper = new CrewViewHelper(disposables, context);
    }

    @Override
    public int getItemCount() {
        // An empty list still reports one item, and position 0 is then bound with a null crew that
        // shows the no-crews message. For example, 0 crews give a count of 1, and 3 crews give 3.
        return crews.isEmpty() ? 1 : crews.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCrewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCrewHolder((CrewViewHolder) holder, position);
    }

    public void setCrews(List<Crew> crews) {
        this.crews = crews;
        notifyDataSetChanged();
    }

    public void bindCrewHolder(CrewViewHolder holder, int position) {
        // Passing null when the list is empty is what sends bind into its placeholder branch.
        holder.bind(crews.isEmpty() ? null : crews.get(position), position);
        if (position == 0) {
            firstRootView = holder.getRootView();
        }
    }

    public CrewViewHolder createCrewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.layout_selected_crew_info_view, parent, false);
        return new CrewViewHolder(view);
    }

    /**
     * clear disposes every pending photo subscription but leaves the container usable, so loads
     * can start again after new data arrives.
     */
    public void dispose() {
        disposables.clear();
    }

    public class CrewViewHolder extends RecyclerView.ViewHolder {

        private Group crewsGroup;
        private ImageView photoView;
        private TextView colorView;
        private TextView titleView;
        private TextView numberView;
        private TextView distanceView;
        private ImageView ratingStarView;
        private TextView ratingView;
        private ImageView favoriteView;
        private ImageView driverPhotoView;
        private TextView noCrewsView;
        private TextView driverNameFirst, driverNameSecond, driverNameThird;
        private ViewGroup rootView;
        private TextView waitingTimeView;

        public CrewViewHolder(View view) {
            super(view);
            // RecyclerView will not put this holder back into its pool for reuse, so changes made
            // to its views, such as the constraints set by alignColorAndTitle, stay with this one
            // holder.
            setIsRecyclable(false);

            crewsGroup = (Group) view.findViewById(R.id.available_crews_group);
            rootView = (ViewGroup) view.findViewById(R.id.item_root_view);
            photoView = (ImageView) view.findViewById(R.id.available_crew_photo);
            colorView = (TextView) view.findViewById(R.id.available_crew_color);
            titleView = (TextView) view.findViewById(R.id.available_crew_title);
            numberView = (TextView) view.findViewById(R.id.available_crew_number);
            distanceView = (TextView) view.findViewById(R.id.available_crew_distance);
            ratingStarView = (ImageView) view.findViewById(R.id.available_crew_rating_star);
            ratingView = (TextView) view.findViewById(R.id.available_crew_rating);
            favoriteView = (ImageView) view.findViewById(R.id.available_crew_favorite_heart);
            noCrewsView = (TextView) view.findViewById(R.id.available_crews_no_available_crews_text);
            driverPhotoView = (ImageView) view.findViewById(R.id.driver_photo);
            driverNameFirst = (TextView) view.findViewById(R.id.driver_name_0);
            driverNameSecond = (TextView) view.findViewById(R.id.driver_name_1);
            driverNameThird = (TextView) view.findViewById(R.id.driver_name_2);
            waitingTimeView = (TextView) view.findViewById(R.id.waiting_time);
        }

        ViewGroup getRootView() {
            return rootView;
        }

        void bind(Crew crew, int position) {
            // Cleared first so the previous photo does not stay visible while an asynchronous load
            // for this crew is still running.
            photoView.setImageDrawable(null);
            if (crew != null) {
                final CrewManager crewManager = CrewManager.getInstance();
                // With crew photos on, a non-empty getSourceTime goes through loadPhotoOrDefault
                // and an empty one through loadPhotoFromUrl; both ask CrewManager first and then
                // check the view's tag. With crew photos off, the tariff icon is shown at once.
                if (crewManager.isCrewPhotoEnabled()) {
                    if (!TextUtils.isEmpty(crew.getSourceTime())) {
                        viewHelper.loadPhotoOrDefault(crew, photoView);
                    } else {
                        viewHelper.loadPhotoFromUrl(crew, photoView);
                    }
                } else {
                    viewHelper.showDefaultPhoto(photoView);
                }

                crewsGroup.setVisibility(View.VISIBLE);
                noCrewsView.setVisibility(View.GONE);
                colorView.setText(crew.getCarColor());
                titleView.setText(crew.getCarMarkAndModel());
                numberView.setText(crew.getCarNumber());
                // The first formatDistance result serves only as an emptiness test. When it is
                // non-empty it is run through convertDistance and formatted again for display, and
                // distance and waiting time are always shown or hidden together.
                String distance = TextFormatter.formatDistance(crew.getDistance());
                if (!TextUtils.isEmpty(distance)) {
                    String formattedDistance = TextFormatter.formatDistance(TextFormatter.convertDistance(distance));
                    distanceView.setText(formattedDistance);
                    waitingTimeView.setText(viewHelper.formatWaitingTime(crew));
                    distanceView.setVisibility(View.VISIBLE);
                    waitingTimeView.setVisibility(View.VISIBLE);
                } else {
                    distanceView.setVisibility(View.GONE);
                    waitingTimeView.setVisibility(View.GONE);
                }

                viewHelper.bindRatingStar(crew, ratingStarView);
                viewHelper.bindRatingText(crew, ratingView);

                viewHelper.bindFavorite(crew, favoriteView);

                // Read here to choose the driver-photo fallback below; bindDriverNames reads the
                // same parts itself.
                String[] nameParts = crew.getDriverNameParts();
                viewHelper.bindDriverNames(crew, driverNameFirst, driverNameSecond, driverNameThird);

                // With driver photos on, the photo loads asynchronously. With them off but name
                // parts present, a generic driver icon is shown. With them off and no name parts,
                // the photo and name views are hidden and the color and title lines are stretched
                // to the parent's end.
                if (crewManager.isDriverPhotoEnabled()) {
                    viewHelper.loadPhoto(driverPhotoView, crew);
                } else if (nameParts != null) {
                    driverPhotoView.setImageDrawable(Crew.getDriverIcon());
                } else {
                    driverPhotoView.setImageDrawable(null);
                    driverPhotoView.setVisibility(View.GONE);
                    viewHelper.clearDriverNames(driverNameFirst, driverNameSecond, driverNameThird);
                    viewHelper.alignColorAndTitle(rootView);
                }
                // Only real crew rows go through setupItemView; the placeholder row does not.
                setupItemView(rootView, position);
            } else {
                // Placeholder row: each crew-specific view is hidden and only the no-crews text
                // stays visible.
                crewsGroup.setVisibility(View.GONE);
                ratingStarView.setVisibility(View.GONE);
                ratingView.setVisibility(View.GONE);
                favoriteView.setVisibility(View.GONE);
                distanceView.setVisibility(View.GONE);
                waitingTimeView.setVisibility(View.GONE);
                noCrewsView.setVisibility(View.VISIBLE);
                viewHelper.clearDriverNames(driverNameFirst, driverNameSecond, driverNameThird);

                noCrewsView.setText(R.string.available_crews_no_available_crews);
            }
        }
    }

    /**
     * Built from a context and a CompositeDisposable owned by the caller, who is also responsible
     * for clearing it. The rating, star and favorite binders return early on a null crew or view
     * and otherwise set both the shown and the hidden state, so reused views start clean.
     */
    public static class CrewViewHelper {

        private Context context;
        private io.reactivex.disposables.CompositeDisposable disposables;

        public CrewViewHelper(io.reactivex.disposables.CompositeDisposable disposables, Context context) {
            this.disposables = disposables;
            this.context = context;
        }

        /**
         * Runs on the main thread with the CrewManager result. An empty uid or the "No driver
         * photo" marker on that result shows the centered driver icon; otherwise the photo is
         * drawn from the uid of the crew that was bound, through loadDriverPhoto.
         */
        private void applyBase64Photo(ImageView photoView, Crew crew, Crew upCrew) throws Exception {
            if (TextUtils.isEmpty(upCrew.getCrewUid()) || upCrew.getCrewUid().equals("No driver photo")) {
                photoView.setScaleType(ImageView.ScaleType.CENTER);
                photoView.setImageDrawable(Crew.getDriverIcon());
            } else {
                photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                loadDriverPhoto(photoView, crew.getCrewUid(), crew.getDriverId());
            }
        }

        /**
         * Glide target that wraps the decoded bitmap in a circular RoundedBitmapDrawable rather
         * than setting the square bitmap directly, so the photo appears round.
         */
        private BitmapImageViewTarget createPhotoTarget(ImageView photoView) {
            return new BitmapImageViewTarget(photoView) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    photoView.setImageDrawable(circularBitmapDrawable);
                }
            };
        }

        public void loadDriverPhoto(final ImageView photoView, String crewUid, final int driverId) {
            final Drawable driverIcon = Crew.getDriverIcon();
            // The uid string is decoded as Base64 image bytes; null or the "No driver photo"
            // marker shows the driver icon centered instead.
            if (crewUid == null || crewUid.equals("No driver photo")) {
                photoView.setScaleType(ImageView.ScaleType.CENTER);
                photoView.setImageDrawable(driverIcon);
            } else {
                photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                // Memory and disk caches are both skipped, so each call decodes the bytes again.
                // The driver icon is passed as the placeholder only when the view has no drawable
                // yet.
                Glide.with(TaxophoneApplication.getInstance())
                        .load(Base64.decode(crewUid, Base64.DEFAULT))
                        .asBitmap()
                        .skipMemoryCache(true)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(photoView.getDrawable() != null ? null : driverIcon).into(createPhotoTarget(photoView));
            }
        }

        public void showDefaultPhoto(ImageView photoView) {
            // Clearing the crew_img tag makes any still-running loadPhotoFromUrl or
            // loadPhotoOrDefault callback for this view drop its result, so the tariff icon is not
            // overwritten later.
            if (photoView != null) {
                photoView.setTag(R.id.crew_img, null);
                photoView.setScaleType(ImageView.ScaleType.CENTER);
                photoView.setImageDrawable(Crew.getCurrentTariffIcon());
            }
        }

        public void loadPhoto(ImageView photoView, final Crew crew) {
            final CrewManager crewManager = CrewManager.getInstance();
            // Fetches the driver photo through CrewManager off the main thread and applies it with
            // applyBase64Photo on the main thread, sending errors to ErrorLogger. The subscription
            // joins the shared disposables so that clearing them stops it.
            io.reactivex.disposables.Disposable disposable = crewManager.loadDriverPhoto(crew).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(upCrew -> applyBase64Photo(photoView, crew, upCrew), ErrorLogger.getInstance()::log);
            disposables.add(disposable);
        }

        public void loadBase64Photo(String base64, ImageView photoView) {
            // Clearing the tag first keeps an earlier asynchronous load on this view from
            // replacing this image when it finishes.
            photoView.setTag(R.id.crew_img, null);
            Glide.with(TaxophoneApplication.getInstance())
                    .load(Base64.decode(base64, Base64.DEFAULT))
                    .asBitmap()
                    .skipMemoryCache(true)
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.NONE).into(photoView);
        }

        public void loadPhotoFromUrl(Crew crew, ImageView photoView) {
            final CrewManager crewManager = CrewManager.getInstance();
            // The crew object is stored as the view's tag before the request starts. The callback
            // compares by identity and applies the result only if the view still holds that same
            // crew, so a late response for a row that was rebound or cleared is dropped.
            photoView.setTag(R.id.crew_img, crew);
            io.reactivex.disposables.Disposable disposable = crewManager.loadCrewPhoto(crew).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(upCrew -> {
                if (photoView.getTag(R.id.crew_img) == crew) applyUrlPhoto(crew, photoView, upCrew);
            }, ErrorLogger.getInstance()::log);
            disposables.add(disposable);
        }

        private void applyUrlPhoto(Crew crew, ImageView photoView, Crew upCrew) throws Exception {
            // An empty getSourceTime shows the tariff icon centered; otherwise loadBase64Photo
            // decodes that value as a Base64 image.
            if (TextUtils.isEmpty(crew.getSourceTime())) {
                photoView.setScaleType(ImageView.ScaleType.CENTER);
                photoView.setImageDrawable(Crew.getCurrentTariffIcon());
            } else {
                photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                loadBase64Photo(crew.getSourceTime(), photoView);
            }
        }

        void loadPhotoOrDefault(Crew crew, ImageView photoView) {
            final CrewManager crewManager = CrewManager.getInstance();
            // Uses the same tag guard as loadPhotoFromUrl; the result goes to
            // applyUrlPhotoOrDefault.
            photoView.setTag(R.id.crew_img, crew);
            io.reactivex.disposables.Disposable disposable = crewManager.loadCrewPhoto(crew).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(upCrew -> {
                if (photoView.getTag(R.id.crew_img) == crew) applyUrlPhotoOrDefault(crew, photoView, upCrew);
            }, ErrorLogger.getInstance()::log);
            disposables.add(disposable);
        }

        private void applyUrlPhotoOrDefault(Crew crew, ImageView photoView, Crew upCrew) throws Exception {
            // Decides the same way as applyUrlPhoto, from the bound crew's getSourceTime rather
            // than from the fetched result.
            if (TextUtils.isEmpty(crew.getSourceTime())) {
                photoView.setScaleType(ImageView.ScaleType.CENTER);
                photoView.setImageDrawable(Crew.getCurrentTariffIcon());
            } else {
                photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                loadBase64Photo(crew.getSourceTime(), photoView);
            }
        }

        public void bindRatingText(Crew crew, TextView ratingView) {
            if (ratingView == null || crew == null) {
                return;
            }
            if (crew.isRatingEnabled()) {
                ratingView.setText(crew.getRatingText());
                ratingView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the rating's space in the layout when the
                // crew's rating is off.
                ratingView.setText(null);
                ratingView.setVisibility(View.INVISIBLE);
            }

            // The threshold is inclusive: a rating of 4.0 gets the accent color and 3.9 the
            // secondary text color. The color is applied even while the text is hidden.
            int color = crew.getRating() >= 4.0
                    ? ContextCompat.getColor(this.context, R.color.accent)
                    : ContextCompat.getColor(this.context, R.color.secondary_text_color);
            ratingView.setTextColor(color);
        }

        public void bindRatingStar(Crew crew, ImageView ratingStarImageView) {
            Drawable ratingStarImage;
            if (ratingStarImageView == null || crew == null) {
                return;
            }
            // Visibility follows the global CrewManager setting, not the crew's own
            // isRatingEnabled flag used for the text. The full star uses the same inclusive 4.0
            // threshold as the text color.
            if (CrewManager.getInstance().isRatingVisible()) {
                ratingStarImageView.setVisibility(View.VISIBLE);

                if (crew.getRating() >= 4.0) {
                    ratingStarImage = DrawableLoader.getDrawable(R.drawable.icon_rating_full);
                } else {
                    ratingStarImage = ContextCompat.getDrawable(context, R.drawable.icon_rating_empty);
                }
                ratingStarImageView.setImageDrawable(ratingStarImage);
            } else {
                ratingStarImageView.setVisibility(View.GONE);
            }
        }

        public void bindFavorite(Crew crew, ImageView favoriteView) {
            if (crew == null || favoriteView == null) {
                return;
            }

            // The tinted heart is set on every bind; only its visibility depends on favorites
            // being enabled and the crew being a favourite.
            favoriteView.setImageDrawable(DrawableLoader.getTintedDrawable(R.drawable.icon_favorite, R.color.enabled_heart_color));
            if (CrewManager.getInstance().isFavoritesEnabled() && crew.isFavourite()) {
                favoriteView.setVisibility(View.VISIBLE);
            } else {
                favoriteView.setVisibility(View.GONE);
            }
        }

        public void bindDriverNames(Crew crew, TextView nameFirst, TextView nameSecond, TextView nameThird) {
            if (crew == null) {
                clearDriverNames(nameFirst, nameSecond, nameThird);
                return;
            }

            String[] nameParts = crew.getDriverNameParts();
            // One to three parts fill that many views in order and hide the rest, so ["A","B"]
            // shows two names and hides the third. Any other length, zero or more than three,
            // clears all three, and a null array leaves the views as they were.
            if (nameParts != null) {
                switch (nameParts.length) {
                    case 1:
                        nameFirst.setText(nameParts[0]);
                        nameSecond.setText(null);
                        nameThird.setText(null);
                        nameFirst.setVisibility(View.VISIBLE);
                        nameSecond.setVisibility(View.GONE);
                        nameThird.setVisibility(View.GONE);
                        break;
                    case 2:
                        nameFirst.setText(nameParts[0]);
                        nameSecond.setText(nameParts[1]);
                        nameThird.setText(null);
                        nameFirst.setVisibility(View.VISIBLE);
                        nameSecond.setVisibility(View.VISIBLE);
                        nameThird.setVisibility(View.GONE);
                        break;
                    case 3:
                        nameFirst.setText(nameParts[0]);
                        nameSecond.setText(nameParts[1]);
                        nameThird.setText(nameParts[2]);
                        nameFirst.setVisibility(View.VISIBLE);
                        nameSecond.setVisibility(View.VISIBLE);
                        nameThird.setVisibility(View.VISIBLE);
                        break;
                    default:
                        clearDriverNames(nameFirst, nameSecond, nameThird);
                        break;
                }
            }
        }

        public void clearDriverNames(TextView nameFirst, TextView nameSecond, TextView nameThird) {
            nameFirst.setText(null);
            nameSecond.setText(null);
            nameThird.setText(null);
            nameFirst.setVisibility(View.GONE);
            nameSecond.setVisibility(View.GONE);
            nameThird.setVisibility(View.GONE);
        }

        // Without driver info, the car color and title stretch to the end of the parent.
        public void alignColorAndTitle(ViewGroup rootView) {
            // Other root types are left untouched. Cloning first keeps every existing constraint
            // so only the two END connections change, and the change stays on the layout until it
            // is set again.
            if (rootView instanceof ConstraintLayout) {
                ConstraintLayout constrainedLayout = (ConstraintLayout) rootView;
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(constrainedLayout);
                constraintSet.connect(R.id.available_crew_color, ConstraintSet.END,
                        constrainedLayout.getId(), ConstraintSet.END, 0);
                constraintSet.connect(R.id.available_crew_title, ConstraintSet.END,
                        constrainedLayout.getId(), ConstraintSet.END, 0);
                constraintSet.applyTo(constrainedLayout);
            }
        }

        String formatWaitingTime(Crew crew) {
            String waitingTime;
            int hours = crew.getSourceHours();
            int minutes = crew.getSourceMinutes();
            // An hours value of 0 selects the minutes-only string, and any other value selects the
            // hours-and-minutes string. For example, 0 h 7 min passes only 7, while 1 h 20 min
            // passes 1 and 20; both results get a leading "~".
            if (hours == 0) {
                waitingTime = "~" + context.getString(R.string.time_minutes_abbr, minutes);
            } else {
                waitingTime = "~" + context.getString(R.string.time_hours_minutes_abbr, hours, minutes);
            }
            return waitingTime;
        }
    }
}
