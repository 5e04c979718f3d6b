/*
 * A FrameLayout that inflates a text view and a spinner into itself and styles itself as a button
 * in initViews. All three constructors call initViews, so a button built in code starts the same
 * as one from XML. The setters forward to the inner text view or to the frame itself, and clicks
 * are handled by the frame, not by the text.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;

/**
 * The big action button at the bottom of a panel. While in progress it shows a spinner instead of
 * its text and ignores taps.
 */
public class FooterButtonView extends FrameLayout {
    private TextView textView;
    private ProgressBar progressBar;

    public FooterButtonView(Context context) {
        super(context);
        initViews();
    }

    public FooterButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FooterButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_footer_button_view, this, true);
        textView = findViewById(R.id.footer_button_view_text);
        progressBar = findViewById(R.id.footer_button_view_progress);

        // Minimum height and background are set after the superclass has applied XML attributes,
        // so values given there for these are replaced.
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.footer_button_view_min_height));
        setBackgroundResource(R.drawable.selector_accent_button);
        // Clickable from the start, so the selector background reacts to presses even before a
        // listener is set.
        setClickable(true);
    }

    public void setText(@StringRes int textResId) {
        textView.setText(textResId);
    }

    public void setTextSize(@DimenRes int sizeResId) {
        // getDimension already returns pixels, so the size is passed as COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(sizeResId));
    }

    public void setTextColor(@ColorRes int colorResId) {
        textView.setTextColor(ContextCompat.getColor(getContext(), colorResId));
    }

    public void setBackgroundRes(@DrawableRes int backgroundResId) {
        setBackgroundResource(backgroundResId);
    }

    public void setInProgress(boolean inProgress) {
        progressBar.setVisibility(inProgress ? VISIBLE : GONE);
        // INVISIBLE rather than GONE keeps the text's space, so the button keeps its size while
        // the spinner shows.
        textView.setVisibility(inProgress ? INVISIBLE : VISIBLE);
        // A disabled view gets no click callbacks, and this is how taps are ignored while in
        // progress.
        setEnabled(!inProgress);
    }

    public void setClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }
}
