/*
 * Lets the user type the phone number to dial for an order, in a masked field with a clear button
 * and a contacts picker. Every constructor runs initViews to inflate and bind the child views.
 * initPhoneInput installs the mask and restores the number kept in OrderRepository, and
 * onViewReady wires the buttons and focus handling. Each formatted change is checked through
 * AuthProvider, shown as helper or error text, stored back as the shared link and reported to
 * PhoneChangeListener, while focus changes are pushed into phoneNumberChangeSubject. Contact
 * picking first asks the host PermissionsActivity for READ_CONTACTS and repeats the pick once
 * access is granted.
 */
package ru.zenrenix.taxophone.view.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.auth.internal.PhoneFormatter;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.activities.base.PermissionsActivity;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;
import ru.tinkoff.decoro.MaskImpl;

/**
 * Кастомное вью для ввода номера телефона, на который нужно позвонить для оформления заказа
 */
public class PhoneToDialView extends BaseView {

    /**
     * Receives the helper or error text chosen by showEmptyHint, showCorrectHint and
     * showInvalidNumberError.
     */
    private TextInputLayout numberLayout;
    private TextInputEditText phoneEditText;
    private TextView descriptionView;
    private ImageButton clearButton;
    private ImageButton contactsButton;
    private PhoneChangeListener listener;
    /**
     * Null until initPhoneInput runs; onFocusChanged installs it again whenever it reports that it
     * is not installed.
     */
    private ru.tinkoff.decoro.watchers.FormatWatcher maskListener;
    /**
     * Subscription of the pending contacts permission request, kept so that detaching from the
     * window can cancel it.
     */
    private Disposable permissionDisposable;
    /**
     * One-shot flag: onViewReady and requestPhoneFocus set it back to false when they move focus
     * into the field.
     */
    private boolean needToEditPhoneNumber;

    private Context context;
    /**
     * Emits true or false on every focus change of the field and replays the latest value to each
     * new subscriber.
     */
    private io.reactivex.subjects.BehaviorSubject<Boolean> phoneNumberChangeSubject = io.reactivex.subjects.BehaviorSubject.create();

    public PhoneToDialView(Context context) {
        super(context);
        // Inflating here means the child views exist before any public method or onViewReady
        // touches them.
        initViews();
    }

    public PhoneToDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PhoneToDialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The Handler is bound to the calling thread's looper and delays disposal by one second,
        // so a permission result that arrives in that window is still handled.
        Handler handler = new Handler();
        handler.postDelayed(this::disposePermissionRequest, 1000);
    }

    // region Публичные методы

    public void initPhoneInput() {
        // The mask goes in before the number is restored, so the restored text is formatted and
        // passes through the formatting callback, which stores it again.
        maskListener = createPhoneFormatter();
        maskListener.installOn(phoneEditText);
        restoreSavedNumber();
    }

    public boolean isNeedToEditPhoneNumber() {
        return needToEditPhoneNumber;
    }

    public void requestPhoneFocus() {
        TextInputEditText editText = phoneEditText;

        if (editText != null) {
            needToEditPhoneNumber = false;
            editText.requestFocus();
        }
    }

    public io.reactivex.subjects.BehaviorSubject<Boolean> getPhoneNumberChangeEvent() {
        return phoneNumberChangeSubject;
    }

    public void setListener(PhoneChangeListener listener) {
        this.listener = listener;
    }

    public void setNeedToEditPhoneNumber(boolean needToEditPhoneNumber) {
        this.needToEditPhoneNumber = needToEditPhoneNumber;
    }

    // endregion

    // region Реализация BaseView

    @Override
    public void onViewReady() {
        // The contacts icon is set up before the focus handling so that setupFocusListener can
        // replace the icon-only focus listener set by setupContactsButton.
        descriptionView.setText(R.string.menu_select_other_phone_desc);
        clearButton.setOnClickListener(this::onClearClick);
        contactsButton.setOnClickListener(this::onContactsClick);
        setupContactsButton(phoneEditText, contactsButton);

        // Focus is requested before setupFocusListener runs, so this first focus gain does not
        // reach phoneNumberChangeSubject or the delayed listener notification.
        if (needToEditPhoneNumber) {
            needToEditPhoneNumber = false;
            phoneEditText.requestFocus();
        }

        setupFocusListener();
    }

    // endregion

    // region Собственные методы класса

    private void onFocusChanged(View v, boolean hasFocus) {
        // Emitted on both gain and loss of focus, before the gain-only steps below.
        phoneNumberChangeSubject.onNext(hasFocus);

        // Only gaining focus does anything here. The window switches to pan mode and the listener
        // is notified one second later. The mask is attached again when maskListener.isInstalled() is false.
        // Before initPhoneInput, maskListener is null and the mask step is skipped.
        if (hasFocus) {
            setSoftInputAdjust();
            Handler handler = new Handler();
            PhoneToDialView view = this;
            // The listener hears about the change one second after focus is gained, giving the pan
            // adjustment time to apply.
            handler.postDelayed(view::notifyListener, 1000);

            if (maskListener != null && !maskListener.isInstalled()) {
                TextInputEditText editText = phoneEditText;

                if (editText != null) {
                    maskListener.installOn(editText);
                }
            }
        }
    }

    /**
     * Sets the base icon and a focus listener that only retints it; the EditText keeps a single
     * focus listener, so the one set later by setupFocusListener replaces this one.
     */
    private void setupContactsButton(EditText editText, ImageButton imageButton) {
        if (editText != null && imageButton != null) {
            imageButton.setImageResource(R.drawable.ic_contacts_phone);
            editText.setOnFocusChangeListener((v, hasFocus) ->
                    updateContactsIcon(imageButton, v, hasFocus));
        }
    }

    /**
     * The icon takes the accent colour while the field has focus and the disabled text colour when
     * it does not; the view argument is not used.
     */
    private static void updateContactsIcon(ImageButton contactsButton, View v, boolean hasFocus) {
        @ColorRes int iconColor;

        if (!hasFocus) {
            iconColor = R.color.accent_button_disabled_text_color;
        } else {
            iconColor = R.color.accent;
        }

        contactsButton.setImageDrawable(DrawableLoader.getTintedDrawable(R.drawable.ic_contacts_phone, iconColor));
    }

    private void setupFocusListener() {
        PhoneToDialView view = this;
        // One listener does both jobs because a second setOnFocusChangeListener call would drop
        // the first.
        phoneEditText.setOnFocusChangeListener((v, hasFocus) -> {
            updateContactsIcon(contactsButton, v, hasFocus);
            view.onFocusChanged(v, hasFocus);
        });
    }

    /**
     * A non-empty shared link is written into the field, where the installed mask reformats it; a
     * null or empty link falls back to the bare mask prefix instead.
     */
    public void restoreSavedNumber() {
        String savedNumber = OrderRepository.getInstance().getSharedLink();

        if (!TextUtils.isEmpty(savedNumber)) {
            phoneEditText.setText(savedNumber);
        } else {
            showSavedNumberHint();
        }
    }

    private void showSavedNumberHint() {
        if (phoneEditText != null) {
            // With no prefix from AuthProvider the field is left untouched.
            String truncatedPhone = AuthProvider.getInstance().getPhoneMaskPrefix();

            if (truncatedPhone != null) {
                // Оставляем только часть номера до открывающей скобки включительно
                String number = truncatedPhone.replaceAll("\\(.*", "\\(");

                TextInputEditText editText = phoneEditText;
                if (editText != null) {
                    editText.setText(number);
                    // The hint colour is forced to black so the prefixed field does not look
                    // disabled.
                    editText.setHintTextColor(ContextCompat.getColor(getContext(), R.color.black));
                }
            }
        }
    }

    private void setSoftInputAdjust() {
        // Only an AppCompatActivity host gets pan mode, in which the keyboard shifts the window
        // instead of resizing it; other contexts keep their mode.
        if (context instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) context;
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    private void onClearClick(View v) {
        clearSavedNumber();
    }

    private void clearSavedNumber() {
        // The stored number is dropped first; showSavedNumberHint then refills the field with the
        // prefix, which passes through the mask callback again.
        OrderRepository.getInstance().setSharedLink(null);

        if (phoneEditText != null) {
            showSavedNumberHint();
        }
    }

    private void onContactsClick(View v) {
        pickContact();
    }

    private void pickContact() {
        // Without permission a PermissionRequester is started, and its granted result calls this
        // method again, which then takes the picking branch.
        if (!hasContactsPermission()) {
            PermissionRequester permissionRequester = new PermissionRequester();
            permissionRequester.request();
        } else {
            Intent pickContactIntent = new Intent(Intent.ACTION_PICK);
            pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

            ((AppCompatActivity) context).startActivityForResult(pickContactIntent, 422);
        }
    }

    private boolean hasContactsPermission() {
        // Below API 23 permissions are granted at install time, so the runtime check is skipped.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    private void disposePermissionRequest() {
        Disposable dsp = permissionDisposable;

        if (dsp != null && !dsp.isDisposed()) {
            dsp.dispose();
        }
    }

    private void notifyListener() {
        PhoneChangeListener phoneChangeListener = listener;
        if (phoneChangeListener != null) {
            phoneChangeListener.onPhoneChanged();
        }
    }

    private void initViews() {
        // Inflated without attaching, then added by hand as the single child of this view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_phone_to_dial_view, this, false);
        addView(view);
        // Cached for the casts and string lookups used later; it is the context the view was
        // created with.
        context = getContext();
        descriptionView = (TextView) view.findViewById(R.id.other_number_desc);
        numberLayout = (TextInputLayout) view.findViewById(R.id.other_number_layout);
        phoneEditText = (TextInputEditText) view.findViewById(R.id.requirements_other_number);
        clearButton = (ImageButton) view.findViewById(R.id.clear_phone);
        contactsButton = (ImageButton) view.findViewById(R.id.choose_contacts_phone);
    }

    private MaskFormatWatcher createPhoneFormatter() {
        AuthProvider provider = AuthProvider.getInstance();
        String mask = provider.getPhoneMask();
        // With no mask from AuthProvider the library's predefined Russian phone slots are used;
        // otherwise the mask character is swapped for the placeholder that the underscore parser
        // reads as a digit slot.
        ru.tinkoff.decoro.slots.Slot[] termSlots = mask == null ? ru.tinkoff.decoro.slots.PredefinedSlots.RUS_PHONE_NUMBER
                : new ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser().parseSlots(mask.replace
                (PhoneFormatter.MASK_CHAR, PhoneFormatter.PLACEHOLDER));

        // A terminated mask accepts no characters beyond its last slot.
        MaskFormatWatcher formatter = new MaskFormatWatcher(MaskImpl.createTerminated(termSlots));
        formatter.setCallback(createValueListener());
        return formatter;
    }

    private ru.tinkoff.decoro.FormattedTextChangeListener createValueListener() {
        OrderRepository orderRepository = OrderRepository.getInstance();
        AuthProvider authProvider = AuthProvider.getInstance();

        return new ru.tinkoff.decoro.FormattedTextChangeListener() {
            @Override
            public void onTextFormatted(ru.tinkoff.decoro.watchers.FormatWatcher formatWatcher, String value) {
                // Surrounding spaces are trimmed before the number is normalised for validation
                // and storage.
                String finalValue = value.trim();
                String finalPhoneNumber = authProvider.normalizePhone(finalValue);
                String truncatedPhone = authProvider.getPhoneMaskPrefix();
                String phoneMask = authProvider.getPhoneMask();

                // The hint or error is only updated when both the value and the mask are
                // non-empty: the bare prefix shows the empty hint, a number accepted by
                // isValidCode shows the success hint, and anything else shows the error.
                if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(phoneMask)) {
                    if (value.equals(truncatedPhone)) {
                        showEmptyHint();
                    } else if (authProvider.isValidCode(finalPhoneNumber)) {
                        showCorrectHint();
                    } else {
                        showInvalidNumberError(value);
                    }
                }

                // Storage runs even when the hint block above was skipped: a value equal to the
                // prefix clears the shared link, and any other value stores the normalised number.
                if (value.equals(AuthProvider.getInstance().getPhoneMaskPrefix())) {
                    orderRepository.setSharedLink(null);
                } else {
                    orderRepository.setSharedLink(finalPhoneNumber);
                }
            }

            @Override
            public boolean beforeFormatting(String oldValue, String newValue) {
                // Returning false lets every change go on to be formatted.
                return false;
            }
        };
    }

    /**
     * Shows the neutral hint for a field that holds only the prefix and tells the listener at
     * once, without the one-second delay used on focus.
     */
    private void showEmptyHint() {
        TextInputLayout layout = numberLayout;
        if (layout != null) {
            layout.setHelperTextEnabled(true);
            layout.setHelperText(context.getString(R.string.phone_to_dial_empty_hint));
            layout.setHelperTextColor(context.getResources().getColorStateList(R.color.secondary_accent_color));

            PhoneChangeListener phoneChangeListener = listener;
            if (phoneChangeListener != null) {
                phoneChangeListener.onPhoneChanged();
            }
        }
    }

    private void showInvalidNumberError(String currentNumber) {
        TextInputLayout layout = numberLayout;
        if (layout != null) {
            layout.setHelperTextEnabled(false);
            layout.setHelperText(null);
            layout.setErrorEnabled(true);

            // AuthProvider counts how many digits the current value differs from a full number,
            // and that count is inserted into the error message.
            int difference = AuthProvider.getInstance().getDigitsDifference(currentNumber);
            layout.setError(context.getString(R.string.phone_to_dial_error_hint, difference));

            PhoneChangeListener phoneChangeListener = listener;
            if (phoneChangeListener != null) {
                phoneChangeListener.onPhoneChanged();
            }
        }
    }

    private void showCorrectHint() {
        TextInputLayout layout = numberLayout;
        if (layout != null) {
            layout.setErrorEnabled(false);
            layout.setError(null);
            layout.setHelperTextEnabled(true);
            layout.setHelperText(context.getString(R.string.phone_to_dial_number_correct_hint));
            layout.setHelperTextColor(context.getResources().getColorStateList(R.color.accent));

            PhoneChangeListener phoneChangeListener = listener;
            if (phoneChangeListener != null) {
                phoneChangeListener.onPhoneChanged();
            }
        }
    }

    // endregion

    public interface PhoneChangeListener {

        void onPhoneChanged();
    }

    /**
     * Inner class so that it can write the outer permissionDisposable and call back into
     * pickContact.
     */
    private class PermissionRequester {

        private void request() {
            PermissionsActivity activity = getHostActivity();

            if (activity == null) {
                return;
            }

            PermissionRequester permissionRequester = this;
            // The request runs on the io scheduler and its result is delivered on the main thread;
            // the disposable is stored so that onDetachedFromWindow can cancel it.
            permissionDisposable = activity.requestContactsPermission()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(granted -> permissionRequester.onPermissionResult(granted),
                            error -> onPermissionError(error));
        }

        private void onPermissionResult(Boolean granted) throws Exception {
            if (granted) {
                // Only a grant retries the pick, and the permission check inside pickContact then
                // passes; a denial does nothing.
                PhoneToDialView.this.pickContact();
            }
        }

        private void onPermissionError(Throwable error) throws Exception {
            ErrorLogger.getInstance().logError(error);
        }

        private PermissionsActivity getHostActivity() {
            // Hosts that are not a PermissionsActivity give null, so request returns without
            // asking.
            if (context instanceof PermissionsActivity) {
                return (PermissionsActivity) context;
            } else {
                return null;
            }
        }
    }
}
