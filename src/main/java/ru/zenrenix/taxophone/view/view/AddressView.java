/*
 * Renders one address row of an order as a departure, a stop, an arrival or a suggested address.
 * Callers set the type, selection, arrival index and suggested item through setters that only
 * store state; refreshViews then combines that state with OrderRepository flags and order data to
 * set the title, icon, dividers, entrance field, add and delete icons, and entrance width. The
 * layout is inflated in every constructor, so the child references exist before any setter runs.
 * The click setters only forward listeners to child areas.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.model.AddressItem;
import ru.zenrenix.taxophone.view.view.model.AddressType;

public class AddressView extends BaseView {

    private TextView titleView;
    private TextView subtitleView;
    private TextView entranceNumberView;
    private ImageView addressIcon;
    private ImageView addIcon;
    private ImageView deleteIcon;
    private View fullAddressDivider;
    private View departureTitleDivider;
    private View departureEntranceDivider;
    private TextView entranceLabel;
    private ProgressBar progressBar;

    private View addressClickArea;
    private View entranceClickArea;

    /**
     * Read only for the SUGGESTED type; null gives a placeholder title and no icon.
     */
    @Nullable
    private AddressItem suggestedAddress;

    /**
     * While this is null, every update method returns without changes.
     */
    @Nullable
    private AddressType displayingType;

    /**
     * Chooses between a tinted and a plain icon in updateIcon; a change shows only after
     * updateIcon or refreshViews runs.
     */
    private boolean selected;

    /**
     * Passed to getNextAddress for STOP and ARRIVAL rows, and compared with the stop count to tell
     * whether this row is the last one.
     */
    private int arrivalIndex = 0;

    public AddressView(Context context) {
        super(context);
        initViews();
    }

    public AddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AddressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Inflates without attaching and then adds the root explicitly, so the layout becomes the
     * single child of this view. The add icon is tinted once here and never changed afterwards.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View root = inflater.inflate(R.layout.layout_address_view, this, false);
        addView(root);

        addressClickArea = root.findViewById(R.id.address_clickable_area);
        entranceClickArea = root.findViewById(R.id.entrance_clickable_area);
        titleView = root.findViewById(R.id.address_title);
        subtitleView = root.findViewById(R.id.address_subtitle);
        entranceNumberView = root.findViewById(R.id.entrance_number);
        addressIcon = root.findViewById(R.id.address_icon);
        fullAddressDivider = root.findViewById(R.id.full_address_divider);
        departureTitleDivider = root.findViewById(R.id.departure_address_title_divider);
        departureEntranceDivider = root.findViewById(R.id.departure_address_entrance_divider);
        entranceLabel = root.findViewById(R.id.entrance_label);
        deleteIcon = root.findViewById(R.id.icon_delete_address);
        progressBar = root.findViewById(R.id.progress_icon);
        addIcon = root.findViewById(R.id.add_address_icon);
        addIcon.setImageDrawable(DrawableLoader.getTintedDrawable(R.drawable.icon_add, R.color.accent));
    }

    public void setSelectedStatus(boolean selected) {
        this.selected = selected;
    }

    /**
     * The progress bar takes the place of the address icon while loading.
     */
    public void setLoadingIndicator(boolean isLoading) {
        if (isLoading) {
            progressBar.setVisibility(VISIBLE);
            addressIcon.setVisibility(GONE);
        } else {
            progressBar.setVisibility(GONE);
            addressIcon.setVisibility(VISIBLE);
        }
    }


    /**
     * Устанавливает слушатель нажатий на основное поле с адресом.
     *
     * @param listener - слушатель нажатий
     */
    public void setOnAddressClickListener(OnClickListener listener) {
        addressClickArea.setOnClickListener(listener);
    }

    public void setOnEntranceClickListener(OnClickListener listener) {
        entranceClickArea.setOnClickListener(listener);
    }

    public void setOnAddAddressClickListener(OnClickListener listener) {
        addIcon.setOnClickListener(listener);
    }

    public void setArrivalAddressIndex(final int index) {
        arrivalIndex = index;
    }

    public void setDeleteAddressClickListener(final OnClickListener listener) {
        deleteIcon.setOnClickListener(listener);
    }

    public void setDisplayingType(AddressType type) {
        displayingType = type;
    }

    public void setSuggestedDisplayingAddress(AddressItem item) {
        suggestedAddress = item;
    }

    /**
     * Chooses the icon and divider visibility for the current type. For DEPARTURE, when the price
     * is visible and comments are enabled, both departure dividers show and the full divider is
     * hidden. When the price is visible and comments are disabled, only the full divider shows and
     * the margins are widened. When the price is hidden, all three dividers are hidden.
     */
    public void updateIcon() {
        if (displayingType == null) {
            return;
        }

        entranceLabel.setText(R.string.address_editable_entrance);
        switch (displayingType) {
            case DEPARTURE:
                // Resets the padding that the SUGGESTED branch adds, since the same view can later
                // show another type.
                addressIcon.setPadding(0, 0, 0, 0);
                addressIcon.setImageDrawable(selected ?
                        DrawableLoader.getTintedDrawable(R.drawable.ic_departure) :
                        ContextCompat.getDrawable(getContext(), R.drawable.ic_departure));

                if (OrderRepository.getInstance().isPriceVisible()) {
                    if (OrderRepository.getInstance().isCommentEnabled()) {
                        departureTitleDivider.setVisibility(VISIBLE);
                        departureEntranceDivider.setVisibility(VISIBLE);
                    } else {
                        departureTitleDivider.setVisibility(GONE);
                        departureEntranceDivider.setVisibility(GONE);
                        fullAddressDivider.setVisibility(VISIBLE);
                        MarginLayoutParams departureTitleViewLayoutParams = (MarginLayoutParams) subtitleView.getLayoutParams();
                        // getDimension returns pixels as a float, which is truncated here; these
                        // margins are not reset anywhere in this class.
                        departureTitleViewLayoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
                        subtitleView.setLayoutParams(departureTitleViewLayoutParams);

                        MarginLayoutParams titleDepartureViewLayoutParams = (MarginLayoutParams) titleView.getLayoutParams();
                        titleDepartureViewLayoutParams.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
                        titleView.setLayoutParams(titleDepartureViewLayoutParams);

                        // Returning here skips the line after the if, so the full divider stays
                        // visible.
                        return;
                    }

                } else {
                    departureTitleDivider.setVisibility(GONE);
                    departureEntranceDivider.setVisibility(GONE);
                }
                fullAddressDivider.setVisibility(GONE);
                break;

            case STOP:
                addressIcon.setPadding(0, 0, 0, 0);
                addressIcon.setImageDrawable(selected ?
                        DrawableLoader.getTintedDrawable(R.drawable.ic_stop) :
                        ContextCompat.getDrawable(getContext(), R.drawable.ic_stop));
                fullAddressDivider.setVisibility(VISIBLE);
                departureTitleDivider.setVisibility(GONE);
                departureEntranceDivider.setVisibility(GONE);
                break;

            case ARRIVAL:
                addressIcon.setPadding(0, 0, 0, 0);
                addressIcon.setImageDrawable(selected ?
                        DrawableLoader.getTintedDrawable(R.drawable.ic_arrival) :
                        ContextCompat.getDrawable(getContext(), R.drawable.ic_arrival));
                fullAddressDivider.setVisibility(GONE);
                departureTitleDivider.setVisibility(GONE);
                departureEntranceDivider.setVisibility(GONE);
                break;

            case SUGGESTED:
                // Converts 8 dp to pixels using the display density. For example, a density of 2
                // gives 2 * 8 = 16 px.
                int padding = Math.round(getResources().getDisplayMetrics().density * 8.0F);
                addressIcon.setPadding(padding, padding, padding, padding);

                // A location type that is none of the three known values hides the dividers and
                // returns, leaving the previously set image in place. A null item or null type
                // clears the image instead.
                if (suggestedAddress != null && suggestedAddress.getLocationType() != null) {
                    if (suggestedAddress.getLocationType().equals(AddressItem.LocationType.HOUSE)) {
                        addressIcon.setImageResource(R.drawable.icon_house);
                    } else if (suggestedAddress.getLocationType().equals(AddressItem.LocationType.STREET)) {
                        addressIcon.setImageResource(R.drawable.icon_street);
                    } else if (suggestedAddress.getLocationType().equals(AddressItem.LocationType.POINT)) {
                        addressIcon.setImageResource(R.drawable.icon_point);
                    } else {
                        fullAddressDivider.setVisibility(GONE);
                        departureTitleDivider.setVisibility(GONE);
                        departureEntranceDivider.setVisibility(GONE);
                        return;
                    }

                } else {
                    addressIcon.setImageDrawable(null);
                }

                fullAddressDivider.setVisibility(GONE);
                departureTitleDivider.setVisibility(GONE);
                departureEntranceDivider.setVisibility(GONE);
                break;
        }
    }

    /**
     * An empty or missing draft shows the placeholder label in the secondary color with the
     * subtitle hidden. Otherwise an AddressItem is built from the draft, and a coordinates-only
     * address gets a fixed title string.
     */
    public void updateTitle() {
        if (displayingType == null) {
            return;
        }

        switch (displayingType) {
            case DEPARTURE:
                // The departure text is read from getFirstAddress().
                AddressDraft departureAddress = OrderRepository.getInstance().getFirstAddress();
                if (departureAddress == null || TextUtils.isEmpty(departureAddress.getText())) {
                    titleView.setText(getContext().getString(R.string.departure_address_label));
                    subtitleView.setVisibility(GONE);
                    titleView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.secondary_text_color, getContext().getTheme()));
                    subtitleView.setSingleLine(true);
                } else {
                    AddressItem item = new AddressItem(departureAddress);

                    if (item.isOnlyCoordinates()) {
                        item.setTitle(getResources().getString(R.string.address_view_only_coordinates));
                    }

                    titleView.setText(item.getTitle());
                    subtitleView.setText(item.getSubtitle());
                    titleView.setVisibility(VISIBLE);
                    subtitleView.setVisibility(VISIBLE);
                    titleView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.primary_text_color, getContext().getTheme()));
                    subtitleView.setSingleLine(true);
                }
                break;

            case STOP:
            case ARRIVAL:
                // STOP and ARRIVAL rows both read the address at arrivalIndex.
                final AddressDraft addressDraft = OrderRepository.getInstance().getOrderData().getNextAddress(arrivalIndex);
                if (addressDraft == null || TextUtils.isEmpty(addressDraft.getText())) {
                    titleView.setText(getContext().getString(R.string.arrival_address_label));
                    subtitleView.setVisibility(GONE);
                    titleView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.secondary_text_color, getContext().getTheme()));
                    subtitleView.setSingleLine(true);
                } else {
                    AddressItem address = new AddressItem(addressDraft);

                    if (address.isOnlyCoordinates()) {
                        address.setTitle(getResources().getString(R.string.address_view_only_coordinates));
                    }

                    titleView.setText(address.getTitle());
                    subtitleView.setText(address.getSubtitle());
                    titleView.setVisibility(VISIBLE);
                    subtitleView.setVisibility(VISIBLE);
                    titleView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.primary_text_color, getContext().getTheme()));
                    subtitleView.setSingleLine(true);
                }
                break;

            case SUGGESTED:
                if (suggestedAddress != null) {
                    titleView.setText(suggestedAddress.getTitle());
                    subtitleView.setText(suggestedAddress.getSubtitle());
                    titleView.setVisibility(VISIBLE);
                    subtitleView.setVisibility(VISIBLE);
                    titleView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.primary_text_color, getContext().getTheme()));
                } else {
                    titleView.setText(getContext().getString(R.string.departure_address_label));
                    subtitleView.setVisibility(GONE);
                    titleView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.secondary_text_color, getContext().getTheme()));
                }
                // Only suggested rows let the subtitle wrap onto several lines; the other types
                // keep it on one line.
                subtitleView.setSingleLine(false);
                break;
        }
    }


    public void updateEntranceVisibility() {
        // The comment flag is checked before the type, so the entrance fields hide even while
        // displayingType is null.
        if (!OrderRepository.getInstance().isCommentEnabled()) {
            entranceNumberView.setVisibility(View.GONE);
            entranceLabel.setVisibility(View.GONE);
            return;
        }

        if (displayingType == null) {
            return;
        }

        switch (displayingType) {
            case DEPARTURE:
                // Only departure rows show an entrance, taken from the first address of the order.
                AddressItem departure = new AddressItem(OrderRepository.getInstance().getFirstAddress());
                entranceNumberView.setText(departure.getEntrance());
                entranceNumberView.setVisibility(VISIBLE);
                entranceLabel.setVisibility(VISIBLE);
                break;

            case STOP:
            case ARRIVAL:
            case SUGGESTED:
                entranceNumberView.setVisibility(GONE);
                entranceLabel.setVisibility(GONE);
                break;
        }
    }

    /**
     * Suggested and departure rows keep the add icon's space but hide it. Stop and arrival rows
     * with calls enabled always show the delete icon, and only the last row changes the add icon.
     */
    public void updateAddIconVisibility() {
        if (displayingType == null) {
            return;
        }

        switch (displayingType) {
            case DEPARTURE:
            case SUGGESTED:
                addIcon.setVisibility(INVISIBLE);
                break;

            case STOP:
            case ARRIVAL:
                if (!OrderRepository.getInstance().isCallEnabled()) {
                    // This return also leaves the delete icon in whatever state it already had.
                    addIcon.setVisibility(INVISIBLE);
                    return;
                }

                int addressesCount = OrderRepository.getInstance().getOrderData().getStopCount();
                deleteIcon.setVisibility(VISIBLE);

                // With a stop count of 3, only the row with arrivalIndex 2 passes; the add icon
                // shows there only if that row already has an address, and other rows keep their
                // current add icon visibility.
                if (arrivalIndex == addressesCount - 1) {
                    AddressDraft address = OrderRepository.getInstance()
                            .getOrderData().getNextAddress(arrivalIndex);
                    addIcon.setVisibility(address != null ? VISIBLE : INVISIBLE);
                }
                break;
        }
    }

    /**
     * Sets the entrance field width by type ordinal. Ordinal 1 follows the same last-row test as
     * updateAddIconVisibility, and its other rows keep their width. Ordinals above 2 change
     * nothing.
     */
    private void adjustEntranceWidth() {
        if (displayingType == null) {
            return;
        }
        // cases follow the declaration order of AddressType
        switch (displayingType.ordinal()) {
            case 0:
                if (!OrderRepository.getInstance().isCommentEnabled()) {
                    setEntranceHalfWidth();
                    return;
                }

                setEntranceFullWidth();
                break;

            case 1:
                if (!OrderRepository.getInstance().isCallEnabled()) {
                    setEntranceHalfWidth();
                    return;
                }

                int addressesCount = OrderRepository.getInstance().getOrderData().getStopCount();
                if (arrivalIndex == addressesCount - 1) {
                    if (OrderRepository.getInstance().getOrderData().getNextAddress(arrivalIndex) != null) {
                        setEntranceFullWidth();
                    } else {
                        setEntranceHalfWidth();
                    }
                }
                break;

            case 2:
                setEntranceHalfWidth();
                break;
        }
    }

    private void setEntranceHalfWidth() {
        // getWidth() is 0 before layout, so this gives 0 px until the view is measured; a 600 px
        // row gives 300 px.
        entranceNumberView.setWidth(getWidth() / 2);
    }

    private void setEntranceFullWidth() {
        // Uses a fixed width in pixels from the dimension resource.
        entranceNumberView.setWidth(getResources().getDimensionPixelSize(R.dimen.suggested_addresses_view_entrance_width));
    }

    /**
     * Does nothing while isViewReady() is false. Otherwise it runs every update step from the
     * current setter state and repository data.
     */
    @Override
    public void refreshViews() {
        if (!isViewReady()) {
            return;
        }

        updateTitle();
        updateIcon();
        updateEntranceVisibility();
        updateAddIconVisibility();
        adjustEntranceWidth();
    }
}
