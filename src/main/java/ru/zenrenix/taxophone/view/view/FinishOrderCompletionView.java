/*
 * Builds the stars in code and keeps the chosen rating and the typed comment in fields. The finish
 * button either calls the listener directly or first sends the rating on an IO thread. updateStars
 * derives every star's picture from the rating field, so setRating is the one place the rating
 * changes. refresh reads the cost from PaymentManager's order state each time it is called. The
 * pending send is held in a CompositeDisposable that is cleared on detach, which stops a late
 * result from calling the listener.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order2.RatingSender;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Last screen of a trip: the cost, a rating of one to five stars with a comment, and the button
 * that leaves the order. A given rating is sent before leaving; without one the order is left at
 * once.
 */
public class FinishOrderCompletionView extends BaseView implements FinishOrderCommentAndButtonView.CommentListener {
    /**
     * The number of stars built in initViews and the highest rating a tap can set.
     */
    private static final int MAX_RATING = 5;

    public interface Listener {
        void onFinishOrder();
    }

    private TextView sumView;
    private LinearLayout ratingView;
    private FinishOrderCommentAndButtonView commentAndButtonView;
    private Listener listener;

    /**
     * 0 means no star was tapped, and onFinishClick then skips sending; taps only set 1 to
     * MAX_RATING.
     */
    private int rating;
    /**
     * Starts empty, so a rating sent without any typing carries an empty comment, not null.
     */
    private String comment = "";

    private final CompositeDisposable disposables = new CompositeDisposable();

    public FinishOrderCompletionView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_completion_view, this, true);
        sumView = findViewById(R.id.finish_order_completion_view_sum);
        ratingView = findViewById(R.id.finish_order_completion_view_rating);
        commentAndButtonView = findViewById(R.id.finish_order_completion_view_comment_and_button);

        int starSize = getResources().getDimensionPixelSize(R.dimen.finish_order_completion_view_star_size);
        // Stars are numbered from 1, so tapping the third sets rating 3, and updateStars fills
        // children 0 to 2.
        for (int i = 1; i <= MAX_RATING; i++) {
            ImageView star = new ImageView(getContext());
            star.setLayoutParams(new LinearLayout.LayoutParams(starSize, starSize));
            // A copy of the loop counter, because the lambda can only capture an effectively final
            // local.
            final int starRating = i;
            star.setOnClickListener(v -> setRating(starRating));
            ratingView.addView(star);
        }
        // Draws every star empty, since rating starts at 0.
        updateStars();

        commentAndButtonView.setListener(this);
        commentAndButtonView.setButtonText(R.string.finish_order_completion_view_finish);
        commentAndButtonView.setButtonClickListener(this::onFinishClick);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void refresh() {
        double sum = PaymentManager.getInstance().getOrderState().getTotalAmount();
        // A zero or negative total hides the line; the text is still set, so it is current if a
        // later refresh shows it.
        sumView.setVisibility(sum > 0 ? VISIBLE : GONE);
        sumView.setText(getContext().getString(R.string.finish_order_completion_view_sum,
                PaymentManager.getInstance().formatCost(sum, getContext())));
    }

    @Override
    public void onCommentChanged(String comment) {
        this.comment = comment;
    }

    @Override
    protected void onDetachedFromWindow() {
        disposables.clear();
        super.onDetachedFromWindow();
    }

    private void setRating(int rating) {
        this.rating = rating;
        updateStars();
    }

    private void updateStars() {
        // Child i stands for star i+1: with rating 2, children 0 and 1 get the full icon and 2 to
        // 4 the empty one.
        for (int i = 0; i < ratingView.getChildCount(); i++) {
            ImageView star = (ImageView) ratingView.getChildAt(i);
            star.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    i < rating ? R.drawable.icon_rating_full : R.drawable.icon_rating_empty));
        }
    }

    /**
     * A rating that fails to send is logged and reported, and the order is left anyway.
     */
    private void onFinishClick(View view) {
        if (rating == 0) {
            finishOrder();
            return;
        }

        // Turned off for the send and not turned back on here, because both the success path and
        // the error path leave the order.
        commentAndButtonView.setEnabled(false);
        // The rating and comment are copied before the background call, so taps or typing during
        // the send do not change what is sent.
        final int sentRating = rating;
        final String sentComment = comment;
        // RatingSender runs on an IO thread; success and error both come back on the main thread,
        // where the listener and the toast are used.
        disposables.add(Completable.fromAction(() -> RatingSender.sendRating(sentRating, sentComment))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::finishOrder, this::onRatingError));
    }

    private void onRatingError(Throwable error) {
        ErrorLogger.getInstance().logError(error);
        Toast.makeText(getContext(), R.string.finish_order_completion_view_rating_error, Toast.LENGTH_SHORT).show();
        // Leaving after the error as well means a failed send never keeps the user on this screen.
        finishOrder();
    }

    private void finishOrder() {
        if (listener != null) listener.onFinishOrder();
    }
}
