/*
 * A footer for finishing an order that combines a comment field with an action button. The layout
 * is inflated in the constructor. The comment hint, the watcher and the button style are applied
 * only in refreshContent. Each character change in the comment is forwarded to the
 * CommentListener. setEnabled locks the comment field and shows the button's progress state while
 * the view is disabled.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * View завершения заказа
 */
public class FinishOrderCommentAndButtonView extends BaseView {
    private EditText commentEditText;
    private FooterButtonView button;
    private CommentListener listener;

    public FinishOrderCommentAndButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FinishOrderCommentAndButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        View contentView = LayoutInflater.
                from(getContext()).
                inflate(R.layout.layout_finish_order_activity_comment_and_button_view, this, true);

        commentEditText = contentView.findViewById(R.id.finish_order_comment);
        button = contentView.findViewById(R.id.finish_order_button);
    }

    private void setupCommentWatcher() {
        commentEditText.setHint(R.string.finish_order_comment_hint);
        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Called on every change with the full current text. No null check is made, so a
                // listener must be set with setListener before the comment can change.
                listener.onCommentChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void applyButtonStyle() {
        button.setTextColor(R.color.accent_button_text_color);
        button.setBackgroundRes(R.drawable.selector_accent_button);
    }

    //region public API

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling does two things: it blocks comment input and it puts the button into its
        // in-progress state. Enabling reverses both.
        commentEditText.setEnabled(enabled);
        button.setInProgress(!enabled);
    }

    public void setButtonClickListener(OnClickListener clickListener) {
        button.setClickListener(clickListener);
    }

    public void setButtonText(int textResId) {
        button.setText(textResId);
    }

    public void setListener(CommentListener commentListener) {
        listener = commentListener;
    }

    //endregion

    //region BaseView overrides

    @Override
    protected void refreshContent() {
        // The watcher and the style are applied here rather than in initViews. Each run of
        // refreshContent registers another watcher on the comment field.
        setupCommentWatcher();
        applyButtonStyle();
    }

    //endregion

    public interface CommentListener {
        void onCommentChanged(String comment);
    }
}
