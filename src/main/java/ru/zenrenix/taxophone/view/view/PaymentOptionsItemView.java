/*
 * Inflates one row layout into itself and offers a setter for each element. It keeps no state of
 * its own, so each element keeps whatever was last set on it until it is set again. The two
 * progress setters swap a spinner with the view it stands in for, and the remove button and the
 * whole row take separate click listeners.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;

/**
 * One row of the payment options: icon, title with an optional comment, an amount, a check mark
 * and, for saved cards, a remove button. The amount and the check mark can each give way to a
 * spinner.
 */
public class PaymentOptionsItemView extends FrameLayout {
    private ImageView iconView;
    private TextView titleView;
    private TextView commentView;
    private TextView amountView;
    private ProgressBar amountProgress;
    private ImageView checkView;
    private ProgressBar cardProgress;
    private ImageView removeView;

    public PaymentOptionsItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_payment_options_item_view, this, true);
        iconView = findViewById(R.id.payment_options_item_view_icon);
        titleView = findViewById(R.id.payment_options_item_view_title);
        commentView = findViewById(R.id.payment_options_item_view_comment);
        amountView = findViewById(R.id.payment_options_item_view_amount);
        amountProgress = findViewById(R.id.payment_options_item_view_amount_progress);
        checkView = findViewById(R.id.payment_options_item_view_check);
        cardProgress = findViewById(R.id.payment_options_item_view_card_progress);
        removeView = findViewById(R.id.payment_options_item_view_remove);
    }

    public void setTitle(@StringRes int titleResId) {
        titleView.setText(titleResId);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setActiveTitle(boolean active) {
        // The accent color marks the chosen option's title; otherwise the normal text color is
        // used.
        titleView.setTextColor(ContextCompat.getColor(getContext(), active ? R.color.accent : R.color.primary_text_color));
    }

    public void setComment(String comment) {
        commentView.setText(comment);
        // An empty or null comment hides the line rather than showing empty text.
        commentView.setVisibility(TextUtils.isEmpty(comment) ? GONE : VISIBLE);
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    public void setIcon(@DrawableRes int iconResId) {
        // Both setIcon forms write to the same view, so the later call replaces the earlier one.
        iconView.setImageResource(iconResId);
    }

    public void setCheckIcon(Drawable icon) {
        checkView.setImageDrawable(icon);
    }

    /**
     * Takes ready-made text, so formatting the cost is left to the caller.
     */
    public void setAmount(String amount) {
        amountView.setText(amount);
    }

    public void setActiveAmount(boolean active) {
        // Unlike the title, the inactive amount uses the secondary text color.
        amountView.setTextColor(ContextCompat.getColor(getContext(), active ? R.color.accent : R.color.secondary_text_color));
    }

    public void setBonusProgress(boolean inProgress) {
        amountProgress.setVisibility(inProgress ? VISIBLE : GONE);
        // INVISIBLE keeps the amount's space, so the row does not shift when the spinner takes its
        // place.
        amountView.setVisibility(inProgress ? INVISIBLE : VISIBLE);
    }

    public void setCardProgress(boolean inProgress) {
        cardProgress.setVisibility(inProgress ? VISIBLE : GONE);
        // The same swap for the check mark; the check view is made visible again when progress
        // ends, even if no check icon was set.
        checkView.setVisibility(inProgress ? INVISIBLE : VISIBLE);
    }

    public void setRemoveCardImageVisibility(boolean visible) {
        // GONE when hidden, so rows without a remove button keep no space for it.
        removeView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setRemoveCardClickListener(OnClickListener listener) {
        // The remove button has its own listener, separate from the row's click listener.
        removeView.setOnClickListener(listener);
    }

    public void setClickListener(OnClickListener listener) {
        // The listener covers the whole row.
        setOnClickListener(listener);
    }
}
