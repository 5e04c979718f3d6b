package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Bottom buttons of the manual crew choice: call the chosen crew, or any crew when none is chosen,
 * and leave the order screen. A shadow strip above them separates them from the crew list.
 */
public class SelectCrewButtonsView extends BaseView {

    public interface SelectCrewButtonsListener {
        void startAutoSearch();

        void startCrewAvailabilityCheck();

        void onOrderScreenClosed();

        void updateNoCrewsText(boolean show);
    }

    private View shadowView;
    private View noAvailableCrewTextView;
    private FooterButtonView callButton;
    private SelectCrewButtonsListener listener;

    public SelectCrewButtonsView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_buttons_view, this, true);
        shadowView = findViewById(R.id.select_crew_buttons_view_shadow);
        noAvailableCrewTextView = findViewById(R.id.select_crew_buttons_view_no_crews);
        callButton = findViewById(R.id.select_crew_buttons_view_call);
        FooterButtonView cancelButton = findViewById(R.id.select_crew_buttons_view_cancel);

        // The shadow's alpha is changed by the caller, so it gets its own drawable state.
        shadowView.getBackground().mutate();

        callButton.setText(R.string.select_crew_buttons_view_call);
        callButton.setClickListener(this::onCallClick);
        cancelButton.setText(R.string.views_close);
        cancelButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.views_panel_background));
        cancelButton.setTextColor(R.color.primary_text_color);
        cancelButton.setClickListener(this::onCloseClick);
    }

    public void setListener(SelectCrewButtonsListener listener) {
        this.listener = listener;
    }

    public View getShadowView() {
        return shadowView;
    }

    public void setCallButtonVisible(boolean visible) {
        callButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setShadowViewVisible(boolean visible) {
        shadowView.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setNoAvailableCrewTextViewVisible(boolean visible) {
        noAvailableCrewTextView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Each time the buttons are shown the listener decides whether the no-crews text applies.
     */
    @Override
    public void onViewReady() {
        if (listener != null) listener.updateNoCrewsText(true);
    }

    private void onCallClick(View view) {
        if (listener == null) return;

        if (OrderRepository.getInstance().getOrderCrew() != null) {
            listener.startCrewAvailabilityCheck();
        } else {
            listener.startAutoSearch();
        }
    }

    private void onCloseClick(View view) {
        if (listener != null) listener.onOrderScreenClosed();
    }
}
