/*
 * A composite address row for editing one order point: a title field with a subtitle, an optional
 * entrance field, a clear button for each field and a "select on map" button. Callers pick the
 * content with setSuggestedAddress or setSavedAddress, and refreshContent then fills the fields
 * and lays them out for the AddressType. Typed text, done-key submissions and entrance edits are
 * pushed to Rx relays, which callers read through the getters. Text the code sets itself is tagged
 * so the watchers can tell it from user typing. Focus on the entrance field moves a
 * ConstraintLayout guideline with an animated transition, and the end of that transition re-sets
 * both texts.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.Scene;
import androidx.transition.TransitionManager;

import io.reactivex.processors.PublishProcessor;
import io.reactivex.subjects.PublishSubject;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address.source.SearchService;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.view.model.AddressType;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Registers itself on the expand and collapse transitions, so that onTransitionEnd re-sets both
 * texts once the guideline animation finishes.
 */
public class EditAddressView extends BaseView implements Transition.TransitionListener {

    private View progressBar;
    private View addressBottomDivider;
    private ImageView clearTitleImage;
    private ImageView clearEntranceImage;
    private TextView subtitleView;
    private ImageView addressIcon;
    private NonSelectionCustomEditText titleEditText;
    private TextView selectOnMapView;
    private AddressDraft savedAddress;
    private NonSelectionCustomEditText entranceEditText;
    private AddressType addressType;
    private ViewGroup entranceGroup;
    private ViewGroup addressTitleGroup;
    /**
     * Emits the title text as it changes, on user edits and on programmatic sets that match a
     * located suggestion.
     */
    private PublishProcessor<String> addressTitleRelay = PublishProcessor.create();
    /**
     * Emits the address chosen on the title field's done action. See onTitleEditorAction for the
     * order in which it is picked.
     */
    private PublishSubject<Address> addressSubmitRelay = PublishSubject.create();
    private PublishSubject<String> entranceChangeRelay = PublishSubject.create();
    private PublishSubject<String> entranceSubmitRelay = PublishSubject.create();
    private TextView entranceLabel;
    private ConstraintLayout addressGroup;
    private androidx.constraintlayout.widget.ConstraintSet constraintSet;
    private Address suggestedAddress = null;
    private boolean entranceFocusRequested;
    private boolean titleFocusRequested;
    private View entranceBottomDivider;
    private boolean titleEdited;
    /**
     * Set to false only during submitAll's synthetic done actions, so that both editor-action
     * handlers return early and emit nothing.
     */
    private boolean editorListening = true;

    public EditAddressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public EditAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // The layout is inflated without being attached and is then added with addView.
        // findViewById on this further down therefore searches the added content.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.layout_editable_address_view, this, false);
        addView(contentView);

        addressGroup = contentView.findViewById(R.id.address_view_group);
        constraintSet = new androidx.constraintlayout.widget.ConstraintSet();

        addressIcon = contentView.findViewById(R.id.address_icon);
        addressTitleGroup = contentView.findViewById(R.id.address_title_subtitle);
        titleEditText = contentView.findViewById(R.id.address_title_edit_text);
        subtitleView = contentView.findViewById(R.id.address_subtitle);
        addressBottomDivider = contentView.findViewById(R.id.address_bottom_divider);

        entranceEditText = contentView.findViewById(R.id.entrance_edit_text);
        entranceGroup = contentView.findViewById(R.id.address_entrance_view_group);
        entranceLabel = contentView.findViewById(R.id.entrance_label);
        entranceBottomDivider = contentView.findViewById(R.id.entrance_bottom_divider);

        clearTitleImage = contentView.findViewById(R.id.clear_title_image_view);
        clearEntranceImage = contentView.findViewById(R.id.clear_entrance_image_view);

        selectOnMapView = contentView.findViewById(R.id.select_address_from_map_view);
        selectOnMapView.setCompoundDrawablesWithIntrinsicBounds(
                null,
                DrawableLoader.getDrawable(R.drawable.icon_map_active),
                null,
                null
        );

        progressBar = findViewById(R.id.address_updating_progress_bar);

        setupTitleListeners();
        setupEntranceListeners();

        setupClearTitleListener();
        setupClearEntranceListener();
    }

    private void resetEntranceText() {
        // The field is emptied and then given its own text back, both times tagged, so the
        // entrance watcher ignores both sets. After a transition this makes the field display its
        // content again without emitting anything.
        String text = entranceEditText.getText().toString();
        setTextSilently(entranceEditText, "", "TAG_NON_USER_EDITING");
        setTextSilently(entranceEditText, text, "TAG_NON_USER_EDITING");
    }

    private void setupClearEntranceListener() {
        clearEntranceImage.setOnClickListener(this::clearEntrance);
    }

    private void clearEntrance(View clearButton) {
        // Not tagged, so the watcher treats it as user input and emits an empty string to
        // entranceChangeRelay.
        entranceEditText.setText(null);
    }

    private void collapseEntrance() {
        // The guideline is put at 67% of the group's width. TransitionManager.go captures the
        // current layout before applyTo changes it, so the change is animated rather than applied
        // at once.
        constraintSet.clone(addressGroup);
        constraintSet.setGuidelinePercent(R.id.edit_address_guideline, 0.67f);

        AutoTransition transitionSet = new AutoTransition();
        transitionSet.addListener(this);

        TransitionManager.go(new Scene(addressGroup), transitionSet);
        constraintSet.applyTo(addressGroup);

        entranceBottomDivider.setVisibility(View.INVISIBLE);
        addressBottomDivider.setVisibility(View.VISIBLE);

        // With the call center enabled the label becomes the plain entrance text. expandEntrance
        // adds the comment suffix to it.
        if (OrderRepository.getInstance().isCallCenterEnabled()) {
            String address_comment = getContext().getString(R.string.address_editable_entrance);
            entranceLabel.setText(address_comment);
        }
    }

    private void expandEntrance() {
        // The same steps as collapseEntrance, but with the guideline at 33% and the dividers
        // swapped. This gives the entrance field more width while it has focus.
        constraintSet.clone(addressGroup);
        constraintSet.setGuidelinePercent(R.id.edit_address_guideline, 0.33f);

        AutoTransition transitionSet = new AutoTransition();
        transitionSet.addListener(this);

        TransitionManager.go(new Scene(addressGroup), transitionSet);
        constraintSet.applyTo(addressGroup);

        entranceBottomDivider.setVisibility(View.VISIBLE);
        addressBottomDivider.setVisibility(View.INVISIBLE);

        if (OrderRepository.getInstance().isCallCenterEnabled()) {
            String address_label = getContext().getString(R.string.address_editable_entrance);
            String comment = getContext().getString(R.string.address_editable_entrance_comment);
            String address_comment = address_label + ", " + comment;
            entranceLabel.setText(address_comment);
        }
    }

    @Override
    public void onTransitionStart(Transition transition) {

    }

    /**
     * Runs after every expand or collapse animation, because both add this view as the listener.
     */
    @Override
    public void onTransitionEnd(Transition transition) {
        resetTitleText();
        resetEntranceText();
    }

    @Override
    public void onTransitionCancel(Transition transition) {

    }

    @Override
    public void onTransitionPause(Transition transition) {

    }

    @Override
    public void onTransitionResume(Transition transition) {

    }

    private static boolean isTagged(EditText editText, String tag) {
        // Null-safe check. It is true only while setTextSilently holds the tag, because that
        // method clears the tag right after setText.
        return editText != null
                && editText.getTag() != null
                && editText.getTag().equals(tag);
    }

    // The tag marks the change as programmatic so that text watchers can tell it from user input.
    private static void setTextSilently(EditText editText, String text, String tag) {
        // This works because setText calls the TextWatchers synchronously, so afterTextChanged
        // sees the tag before it is cleared. Clearing it afterwards keeps later user edits
        // untagged.
        editText.setTag(tag);
        editText.setText(text);
        editText.setTag(null);
    }

    private void clearFocusFlags() {
        // Focus requests are one-shot. Whichever field is focused clears both flags, so the next
        // refreshContent does not focus it again.
        titleFocusRequested = false;
        entranceFocusRequested = false;
    }

    private void focusTitle() {
        clearFocusFlags();
        titleEditText.requestFocus();
    }

    private void focusEntrance() {
        clearFocusFlags();
        entranceEditText.requestFocus();
    }

    private void onEntranceFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            expandEntrance();
        } else {
            collapseEntrance();
        }
    }

    private void setupEntranceListeners() {
        entranceEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String entrance = s.toString();

                // Only user typing reaches entranceChangeRelay. Tagged sets from resetEntranceText
                // return here.
                boolean textChangedByUser = !isTagged(entranceEditText, "TAG_NON_USER_EDITING");
                if (!textChangedByUser) {
                    return;
                }

                entranceChangeRelay.onNext(entrance);
            }
        });

        // Tapping anywhere in the entrance group focuses the field. Focus changes expand or
        // collapse the layout.
        entranceEditText.setOnEditorActionListener(this::onEntranceEditorAction);

        entranceGroup.setOnClickListener(this::onEntranceLayoutClick);
        entranceEditText.setOnFocusChangeListener(this::onEntranceFocusChanged);
    }

    private boolean onEntranceEditorAction(TextView textView, int action, KeyEvent keyEvent) {
        if (!editorListening) {
            return false;
        }

        // Other IME actions are ignored. The method returns false so the action is not consumed
        // and the default done handling still runs.
        boolean doneActionTriggered = (action == EditorInfo.IME_ACTION_DONE);
        if (doneActionTriggered) {
            entranceSubmitRelay.onNext(textView.getText().toString());
        }

        return false;
    }

    private void onEntranceLayoutClick(View view) {
        focusEntranceLater();
    }

    private void setupTitleListeners() {
        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // titleEdited is set on every change, programmatic ones included. refreshContent
                // resets it to false after its own setAddressTitle call.
                boolean nonUserEditing = isTagged(titleEditText, "TAG_NON_USER_EDITING");
                String text = s.toString();
                titleEdited = true;
                if (!nonUserEditing) {
                    // For a user edit while a DOUBLE_GIS suggestion is shown, the text is emitted
                    // only if it still contains "(" followed by the gis id. The text is split on
                    // that marker and the pieces are joined with a space. For example, with gis id
                    // 7, "Lenina 5(7)" splits into "Lenina 5" and ")" and is emitted as "Lenina 5
                    // )". Without the marker, nothing is emitted.
                    if (suggestedAddress != null && suggestedAddress.getSource().equals(SearchService.SearchSource.DOUBLE_GIS)) {
                        if (text.contains("("+suggestedAddress.getGisId())) {
                            String[] text_parts = text.split("\\("+suggestedAddress.getGisId());
                            text = TextUtils.join(" ", text_parts);
                        } else return;
                    }
                } else {
                    // A programmatic set is emitted only when the text equals the title of a
                    // suggestion that has a location. The emptying step in resetTitleText does not
                    // match and returns here, while the restoring step emits again if the title
                    // matches.
                    boolean textIsGravitySuggestion = suggestedAddress != null
                            && suggestedAddress.hasLocation()
                            && text.equals(suggestedAddress.getTitle());
                    if (!textIsGravitySuggestion) {
                        return;
                    }
                    // For DOUBLE_GIS suggestions the relay receives the suggestion's address text
                    // instead of the title shown in the field.
                    if (suggestedAddress.getSource().equals(SearchService.SearchSource.DOUBLE_GIS)) {
                        addressTitleRelay.onNext(suggestedAddress.getAddressText());
                        return;
                    }
                }

                addressTitleRelay.onNext(text);
            }
        });

        titleEditText.setOnEditorActionListener(this::onTitleEditorAction);

        addressTitleGroup.setOnClickListener(this::onTitleLayoutClick);
    }

    private boolean onTitleEditorAction(TextView textView, int action, KeyEvent keyEvent) {
        if (!editorListening) {
            return false;
        }

        boolean doneActionTriggered = (action == EditorInfo.IME_ACTION_DONE);
        if (doneActionTriggered) {
            Address address;
            // Precedence: the saved draft wrapped in a new Address, then the suggestion object
            // itself, and otherwise an Address built from the typed text.
            if (savedAddress != null) {
                address = new Address(savedAddress);
            } else if (suggestedAddress != null) {
                address = suggestedAddress;
            } else {
                address = new Address(textView.getText().toString());
            }
            addressSubmitRelay.onNext(address);
        }

        return false;
    }

    private void onTitleLayoutClick(View view) {
        focusTitleLater();
    }

    private void setAddressTitle(String addressTitle) {
        setTextSilently(titleEditText, addressTitle, "TAG_NON_USER_EDITING");
    }

    private void moveGuidelineToEnd() {
        // Sets the guideline at 100% with no animation. It is used when the entrance group is
        // gone, so the title area can take the full width.
        constraintSet.clone(addressGroup);
        constraintSet.setGuidelinePercent(R.id.edit_address_guideline, 1.0f);
        constraintSet.applyTo(addressGroup);
    }

    private void resetTitleText() {
        String text = titleEditText.getText().toString();
        setTextSilently(titleEditText, "", "TAG_NON_USER_EDITING");
        setTextSilently(titleEditText, text, "TAG_NON_USER_EDITING");
    }

    private void moveGuidelineToMiddle() {
        constraintSet.clone(addressGroup);
        constraintSet.setGuidelinePercent(R.id.edit_address_guideline, 0.67f);
        constraintSet.applyTo(addressGroup);
    }

    private void setupClearTitleListener() {
        clearTitleImage.setOnClickListener(this::clearTitle);
    }

    private void clearTitle(View clearButton) {
        // Untagged, so the title watcher handles it as a user edit, with the DOUBLE_GIS marker
        // rule described above.
        titleEditText.setText(null);
    }

    @Override
    protected void refreshContent() {
        // The suggestion takes precedence over the saved draft, although the two setters already
        // keep only one of them non-null. The suggestion's subtitle is set directly, while the
        // saved subtitle goes through setSubtitle and its isReady check.
        selectOnMapView.setText(R.string.select_address_from_map_label);
        if (suggestedAddress != null) {
            setAddressTitle(suggestedAddress.getTitle());
            subtitleView.setText(suggestedAddress.getSubtitle());
        } else if (savedAddress != null) {
            setAddressTitle(savedAddress.getText());
            setSubtitle(savedAddress.getAddress());
            // This set is not tagged, so the entrance watcher emits the saved entrance to
            // entranceChangeRelay. The cursor is then moved to the end of the text.
            entranceEditText.setText(savedAddress.getEntrance());
            entranceEditText.setSelection(entranceEditText.getText().length());
        } else {
            setAddressTitle("");
            setSubtitle("");
            entranceEditText.setText("");
        }

        entranceLabel.setText(R.string.address_editable_entrance);


        // addressType must have been set through one of the two setters first, because a switch on
        // a null enum throws a NullPointerException.
        switch (addressType) {
            case DEPARTURE:
                addressIcon.setImageDrawable(DrawableLoader.getDrawable(R.drawable.ic_departure));
                selectOnMapView.setVisibility(View.GONE);

                if (OrderRepository.getInstance().isCommentEnabled()) {
                    entranceGroup.setVisibility(View.VISIBLE);
                    // When entrance focus is pending, the guideline is left alone, so the expanded
                    // 33% position from the coming focus is not overridden.
                    if (!entranceFocusRequested) {
                        moveGuidelineToMiddle();
                    }
                } else {
                    entranceGroup.setVisibility(View.GONE);
                    moveGuidelineToEnd();
                }

                break;

            case ARRIVAL:
                addressIcon.setImageDrawable(DrawableLoader.getDrawable(R.drawable.ic_arrival));
                entranceGroup.setVisibility(View.GONE);
                selectOnMapView.setVisibility(View.VISIBLE);
                moveGuidelineToMiddle();
                break;

            case STOP:
                addressIcon.setImageDrawable(DrawableLoader.getDrawable(R.drawable.ic_stop));
                entranceGroup.setVisibility(View.GONE);
                selectOnMapView.setVisibility(View.VISIBLE);
                moveGuidelineToMiddle();
                break;
        }

        // Entrance focus wins over title focus. Focus is posted, and the dividers are set now to
        // match the field that will be active.
        if (entranceFocusRequested) {
            focusEntranceLater();
            entranceBottomDivider.setVisibility(View.VISIBLE);
            addressBottomDivider.setVisibility(View.INVISIBLE);
        }else if(titleFocusRequested){
            focusTitleLater();
            entranceBottomDivider.setVisibility(View.INVISIBLE);
            addressBottomDivider.setVisibility(View.VISIBLE);
        }

        titleEdited = false;
    }

    public void setSuggestedAddress(Address suggestedAddress, AddressType addressType) {
        this.suggestedAddress = suggestedAddress;
        this.addressType = addressType;
        // The suggestion and the saved draft are mutually exclusive. Neither setter redraws the
        // view, and the new content appears on the next refreshContent.
        savedAddress = null;
    }

    public void setSavedAddress(AddressDraft savedAddress, AddressType addressType) {
        this.savedAddress = savedAddress;
        this.addressType = addressType;
        this.suggestedAddress = null;
    }

    public void setTitleFocusRequested(boolean titleFocusRequested) {
        this.titleFocusRequested = titleFocusRequested;
    }

    public void setIconAndProgressVisible(boolean loading, boolean isSameTitleLocated) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        addressIcon.setVisibility(isSameTitleLocated ? View.VISIBLE : View.GONE);
    }

    public void setEntranceFocusRequested(boolean entranceFocusRequested) {
        this.entranceFocusRequested = entranceFocusRequested;
    }

    public boolean hasEntranceFocus() {
        return entranceEditText.hasFocus();
    }

    /**
     * Posting defers focus to the field's message queue, after the current layout pass and any
     * pending updates.
     */
    void focusEntranceLater() {
        if (entranceEditText == null) {
            return;
        }
        entranceEditText.post(this::focusEntrance);
    }

    private void focusTitleLater() {
        if (titleEditText == null) {
            return;
        }
        titleEditText.post(this::focusTitle);
    }

    // Fires the done action on both fields while the submit relays are muted.
    public void submitAll() {
        // Each post runs on the main thread. The flag is restored straight after onEditorAction,
        // which calls the listener synchronously.
        titleEditText.post(this::submitTitleSilently);
        entranceEditText.post(this::submitEntranceSilently);
    }

    private void submitTitleSilently() {
        editorListening = false;
        titleEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        editorListening = true;
    }

    private void submitEntranceSilently() {
        editorListening = false;
        entranceEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        editorListening = true;
    }

    public boolean isTitleEdited() {
        return titleEdited;
    }

    public PublishSubject<Address> getAddressSubmitObservable() {
        return addressSubmitRelay;
    }

    public String getAddressTitle() {
        if (titleEditText.getText() != null) {
            return titleEditText.getText().toString();
        }
        return "";
    }

    public PublishProcessor<String> getAddressTitleObservable() {
        return addressTitleRelay;
    }

    public CharSequence getEditAddressText() {
        // Returns the live Editable of the field, not a copy, so it reflects later edits.
        return titleEditText.getText();
    }

    public PublishSubject<String> getEntranceChangeObservable() {
        return entranceChangeRelay;
    }

    public PublishSubject<String> getEntranceSubmitObservable() {
        return entranceSubmitRelay;
    }

    public void setListenerToSelectOnMapButton(OnClickListener listenerToSelectOnMapButton) {
        this.selectOnMapView.setOnClickListener(listenerToSelectOnMapButton);
    }

    public void setSubtitle(String title) {
        // The subtitle is ignored until BaseView reports it is ready.
        if (isReady()) {
            subtitleView.setText(title);
        }
    }
}
