/*
 * Builds a vertical list of payment choices inside an inflated container: bonus, cashless, cash,
 * an add-card row and one row per saved card. Selection is read from and written to the order
 * state of the PaymentManager singleton. onInitContent adds the fixed rows, then either rebuilds
 * the card rows or shows a progress row while a card add or delete is still running, then sets
 * highlighting and starts a bonus refresh. Click handlers change the order state and call
 * refreshPaymentState, which saves it, redraws the rows and notifies the listener. Background
 * results arrive on the main thread, and their subscriptions are cleared on detach.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment.model.PaymentMethod;
import ru.zenrenix.taxophone.provider.payment.model.PaymentResult;
import ru.zenrenix.taxophone.provider.payment.model.PaymentRequest;
import ru.zenrenix.taxophone.provider.payment.model.OrderState;
import ru.zenrenix.taxophone.view.dialogs.CardAgreementDialog;
import ru.zenrenix.taxophone.view.dialogs.CardDeleteDialog;
import ru.zenrenix.taxophone.view.view.state.ViewState;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.clienttype.ClientTypeProvider;
import ru.zenrenix.taxophone.provider.clienttype.model.ClientTypeState;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.analytics.Analytics;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;

/**
 * Implements the delete-dialog callback so a confirmed deletion acts on pendingCard, the card
 * whose remove icon was tapped.
 */
public class PaymentOptionsListView extends BaseView implements CardDeleteDialog.DeleteCardListener {

    /** Интерфейс слушателя событий */
    public interface PaymentOptionsListener {
        /**
         * Called after the user accepts the card agreement dialog, or directly when a card request
         * returns a PaymentRequest and no agreement is needed.
         */
        void onCardAgreementRequired();
        /**
         * Called from refreshPaymentState only on the finish-order screen, when the manager
         * reports that the order should finish.
         */
        void onFinish();
        /**
         * Called at the end of every refreshPaymentState, in both of its branches.
         */
        void onPaymentsUpdated();
    }


    /**
     * Must be set before content is initialized, because addBonusItem and the update methods call
     * equals on it. On the main screen the bonus row is clickable; on the finish-order screen the
     * bonus row is hidden.
     */
    private ViewState viewState;
    private LinearLayout container;
    private PaymentOptionsListener listener;

    /**
     * Re-entry guard for rebuildCardItems; it is true only while that method is replacing the card
     * rows.
     */
    private boolean updating;

    /**
     * Stays null when cash and cards are hidden; updateCashItem checks the same flag before using
     * it.
     */
    private PaymentOptionsItemView cashItem;
    private PaymentOptionsItemView bonusItem;
    /**
     * Stays null when card payment is disabled or cash and cards are hidden, which is why
     * updateAddCardItem checks it for null.
     */
    private PaymentOptionsItemView addCardItem;
    private PaymentOptionsItemView cashlessItem;
    /**
     * Progress row shown while a card add or delete completes.
     */
    private PaymentOptionsItemView updatingItem;
    /**
     * Card rows in the same order as cards; updateCardIcons pairs the two lists by index.
     */
    private List<PaymentOptionsItemView> itemViews = new ArrayList<>();

    /**
     * Snapshot of the manager's cards taken at the last rebuild.
     */
    private List<PaymentMethod> cards = new ArrayList<>();
    /**
     * Set before the delete dialog opens and read when deletion is confirmed.
     */
    private PaymentMethod pendingCard;
    /**
     * Payment state at construction; onDetachedFromWindow compares it with the current state to
     * report whether the choice changed.
     */
    private String initialCardsState;

    private CompositeDisposable disposables = new CompositeDisposable();

    public PaymentOptionsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PaymentOptionsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Inflates the layout with attachToRoot true, so the inflated tree becomes a child of this
     * view, and keeps the inner LinearLayout that holds every row. It runs once per constructor
     * call, so each instance records its own starting state and reports one opening.
     */
    private void initViews() {
        LayoutInflater view = LayoutInflater.from(getContext());
        container = view
                .inflate(R.layout.layout_payment_options_list_view, this, true)
                .findViewById(R.id.payment_options_list_layout);

        // Запомним исходное состояние
        initialCardsState = PaymentManager.getInstance().getOrderState().getPaymentState();

        Analytics.getInstance().onPaymentOptionsOpened();
    }

    public void setListener(PaymentOptionsListener l) {
        listener = l;
    }

    public void setViewState(ViewState state) {
        viewState = state;
    }

    @Override
    protected void onDetachedFromWindow() {

        // Надо сообщить аналитике изменился ли выбор аплмента
        String currentState = PaymentManager.getInstance().getOrderState().getPaymentState();
        // Clearing disposes every pending subscription, so no later result touches the detached
        // view. The composite stays usable if the view is attached again.
        Analytics.getInstance().onPaymentOptionsClosed(!currentState.equals(initialCardsState));

        disposables.clear();
        super.onDetachedFromWindow();
    }


    /**
     * Rows are appended in this order, so card rows and the progress row always come after the
     * add-card row. updateAllItems needs the bonus, cashless and cash rows to exist first.
     */
    @Override
    protected void onInitContent() {
        // Removing everything first keeps a repeated call from duplicating rows.
        container.removeAllViews();
        addBonusItem();
        addCashlessItem();
        addCashItem();
        addCardItem();

        refreshCards(); // проверяем и показываем аплоудинг если нужно
        updateAllItems(); // подсветка выбранных, показ сумм бонусов и все такое
        loadBonusAmount();
    }

    private void addBonusItem() {
        bonusItem = new PaymentOptionsItemView(getContext());
        bonusItem.setTitle(R.string.select_payment_options_bonus);
        // On other screens the row has no click handler and only displays the bonus.
        if (viewState.equals(ViewState.MAIN_SCREEN)) {
            bonusItem.setClickListener(this::onBonusClick);
        }
        container.addView(bonusItem);
        bonusItem.setRemoveCardImageVisibility(false);
    }

    private void addCashlessItem() {
        cashlessItem = new PaymentOptionsItemView(getContext());

        ClientTypeProvider ctProvider = ClientTypeProvider.getInstance();
        // The title comes from the client type when one is known; otherwise the format string is
        // used.
        if (ctProvider.hasClientType())
        {
            ClientTypeState ctState = ctProvider.getClientType();
            cashlessItem.setTitle(ctState.getTitle());
        }
        else
        {
            cashlessItem.setTitle(getContext().getString(R.string.select_payment_options_cashless, ""));
        }

        cashlessItem.setClickListener(this::onCashlessClick);
        container.addView(cashlessItem);
        cashlessItem.setRemoveCardImageVisibility(false);
    }

    private void addCashItem() {
        // An early return leaves cashItem null; updateCashItem skips it under the same condition.
        if (PaymentManager.getInstance().isCashAndCardsHidden())
        {
            return;
        }
        cashItem = new PaymentOptionsItemView(getContext());
        cashItem.setTitle(R.string.select_payment_options_cash);
        cashItem.setClickListener(this::onCashClick);
        container.addView(cashItem);
        cashItem.setRemoveCardImageVisibility(false);
    }

    private void addCardItem() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // Same condition as refreshCards, so card rows only appear when the add-card row exists.
        if (paymentManager.isCardPaymentEnabled() && !paymentManager.isCashAndCardsHidden()) {
            // Добавляем кнопку добавления карты

            addCardItem = new PaymentOptionsItemView(getContext());
            updateAddCardItem(true);
            // The lambda captures the manager instance so the click handler can check limits
            // without looking it up again.
            addCardItem.setClickListener(v -> onAddCardClick(paymentManager, v));
            addCardItem.setRemoveCardImageVisibility(false);
            container.addView(addCardItem);
        }
    }

    /**
     * If an add or delete is still in progress, a progress row is shown and the view subscribes to
     * that operation's updates. The completion handlers then call rebuildCardItems, which replaces
     * the progress row with real card rows.
     */
    private void refreshCards() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.isCardPaymentEnabled() && !paymentManager.isCashAndCardsHidden()) {

            if (paymentManager.isAddingCard()) {
                // Если добавляем карту подписываемся на результат, а чтобы он пришел - показываем обновление
                showUpdatingItem();
                getAddingCardUpdates();
            } else if (paymentManager.isDeletingCard()) {
                // Если удаляем карту подписываемся на результат, а чтобы он пришел - показываем обновление
                showUpdatingItem();
                getDeletingCardUpdates();
            } else {
                // Просто обновляем список карт
                rebuildCardItems();
            }
        }
    }

    private void showUpdatingItem() {
        // Clears the old progress row and all card rows first, so at most one progress row is
        // shown and no card rows remain while waiting.
        removeUpdatingItem();
        updatingItem = new PaymentOptionsItemView(getContext());
        updatingItem.setIcon(R.drawable.icon_bank_card_inactive);
        updatingItem.setTitle(R.string.select_payment_options_updating_cards);
        updatingItem.setActiveTitle(false);
        updatingItem.setCardProgress(true);
        updatingItem.setRemoveCardImageVisibility(false);
        container.addView(updatingItem);
    }

    /**
     * Also empties itemViews, so after a rebuild it again holds exactly one row per entry in
     * cards.
     */
    private void removeUpdatingItem() {
        container.removeView(updatingItem);
        // Удаляем все айтемы выбора карты
        for (View itemView : itemViews)
        {
            container.removeView(itemView);
        }
        itemViews.clear();
    }

    /**
     * Reads a fresh card list, replaces the progress and card rows with one row per card, then
     * binds icons. For example, two cards give itemViews of size 2, with index 0 bound to
     * cards.get(0).
     */
    private void rebuildCardItems() {
        if (this.updating) {
            return;
        }

        updating = true;

        PaymentManager paymentManager = PaymentManager.getInstance();
        cards = paymentManager.getCards();

        removeUpdatingItem();

        // Добавляем все карты
        for (PaymentMethod card : cards) {
            addCardView(card);
        }

        updateCardIcons();

        updating = false;
    }

    /**
     * Covers only the fixed rows; card rows are redrawn separately by updateCardIcons.
     */
    private void updateAllItems() {
        updateBonusItem();
        updateCashlessItem();
        updateCashItem();
    }

    /**
     * The row is shown only when a bonus is available. On the main screen its icon, check mark,
     * title and amount follow the bonus selection. On the finish-order screen it is hidden again
     * even when available. In any other state only visibility is set.
     */
    private void updateBonusItem() {
        // Если они есть
        boolean visible = PaymentManager.getInstance().isBonusAvailable();
        // , то отображаем
        bonusItem.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            if (viewState.equals(ViewState.MAIN_SCREEN))
            {
                boolean bonusActive = PaymentManager.getInstance().getOrderState().isBonusSelected();
                bonusItem.setIcon(bonusActive ? DrawableLoader.getActiveDrawable(R.drawable.icon_bonus_active) : ContextCompat.getDrawable(getContext(), R.drawable.icon_bonus_inactive));
                bonusItem.setCheckIcon(bonusActive ? DrawableLoader.getActiveDrawable(R.drawable.icon_chek_active) : ContextCompat.getDrawable(getContext(), R.drawable.icon_chek_inactive));
                bonusItem.setActiveTitle(bonusActive);
                bonusItem.setActiveAmount(bonusActive);
            }
            else if (viewState.equals(ViewState.FINISH_ORDER_SCREEN))
            {
                bonusItem.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The row counts as selected when either the plain cashless or the cashless-account option is
     * selected. Icons are updated even when the row is hidden.
     */
    private void updateCashlessItem() {
        // Если есть безнал
        boolean ageAvailable = PaymentManager.getInstance().isCashlessAvailable();
        boolean cashlessSelected = PaymentManager.getInstance().getOrderState().isCashlessSelected();
        if (!cashlessSelected) {
            cashlessSelected = PaymentManager.getInstance().getOrderState().isCashlessAccountSelected();
        }

        // , то отображаем
        cashlessItem.setVisibility(ageAvailable ? View.VISIBLE : View.GONE);
        cashlessItem.setIcon(cashlessSelected ? DrawableLoader.getActiveDrawable(R.drawable.icon_beznal_active) : ContextCompat.getDrawable(getContext(), R.drawable.icon_beznal_inactive));
        cashlessItem.setActiveTitle(cashlessSelected);
        cashlessItem.setCheckIcon(cashlessSelected ? DrawableLoader.getActiveDrawable(R.drawable.icon_radio_button_active) : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive));
    }

    private void updateCashItem() {
        // Guarded by the same flag as addCashItem, because cashItem is null when cash and cards
        // are hidden.
        if (!PaymentManager.getInstance().isCashAndCardsHidden()) {
            boolean selected = PaymentManager.getInstance().getOrderState().isCashSelected();
            cashItem.setIcon(selected ? DrawableLoader.getActiveDrawable(R.drawable.icon_cash_active) : ContextCompat.getDrawable(getContext(), R.drawable.icon_cash_inactive));
            cashItem.setActiveTitle(selected);
            cashItem.setCheckIcon(selected ? DrawableLoader.getActiveDrawable(R.drawable.icon_radio_button_active) : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive));
        }
    }


    /**
     * Tapping the row body calls onDeleteCardClick, which selects the card; tapping the remove
     * icon opens the delete confirmation. Each lambda captures its own card. The comment text
     * shows the manager's card commission.
     */
    private void addCardView(PaymentMethod card) {
        PaymentOptionsItemView cardItem = new PaymentOptionsItemView(getContext());

        cardItem.setClickListener(v -> onDeleteCardClick(card, v));
        cardItem.setRemoveCardClickListener(v -> onRemoveCardClick(card, v));
        cardItem.setTitle(card.getTitle());
        cardItem.setComment(getContext().getString(R.string.select_payment_options_card_commission, PaymentManager.getInstance().getCardCommission()));
        cardItem.setRemoveCardImageVisibility(true);
        itemViews.add(cardItem);
        container.addView(cardItem);
    }

    /**
     * A limit of 0 means no limit. With a limit of 3 and 3 cards, a toast is shown and nothing
     * else happens; with 2 cards the flow continues. The add button is then made unclickable until
     * a failure path or a successful add re-enables it.
     */
    private void onAddCardClick(PaymentManager paymentManager, @SuppressWarnings("unused") View v) {
        // Не даём добавить карту сверх лимита (0 - без лимита)
        int limit = paymentManager.getCardLimit();
        if (limit != 0 && paymentManager.getCardCount() >= limit) {
            Toast.makeText(getContext(), R.string.activity_add_card_limit, Toast.LENGTH_SHORT).show();
            return;
        }

        updateAddCardItem(false);

        checkAuthAndAddCard();
    }

    /**
     * Selects this card by id in the order state, then saves the state and redraws the rows
     * through refreshPaymentState.
     */
    private void onDeleteCardClick(PaymentMethod card, View view) {
        PaymentManager.getInstance().getOrderState().selectCard(card.getId());
        refreshPaymentState();
    }

    /**
     * The card is stored before the dialog shows so onDeleteCardConfirmed knows which one to
     * delete. The cast requires the context to be a FragmentActivity, otherwise a
     * ClassCastException is thrown.
     */
    private void onRemoveCardClick(PaymentMethod card, View view) {
        pendingCard = card;
        CardDeleteDialog dialog = new CardDeleteDialog();
        dialog.setListener(this);
        dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_DELETE_DIALOG_TAG");
    }

    /**
     * Starts the deletion, then swaps the card rows for a progress row until the delete updates
     * report a result.
     */
    @Override
    public void onDeleteCardConfirmed() {
        PaymentManager.getInstance().deleteCard(pendingCard);
        showUpdatingItem();
        getDeletingCardUpdates();
    }

    private void onCashlessClick(@SuppressWarnings("unused") View v) {
        PaymentManager.getInstance().getOrderState().selectCashless();
        refreshPaymentState();
    }

    private void onCashClick(@SuppressWarnings("unused") View v) {
        PaymentManager.getInstance().getOrderState().selectCash();
        refreshPaymentState();
    }

    /**
     * Toggling the bonus only redraws the bonus row; it does not save the order state or notify
     * the listener.
     */
    private void onBonusClick(@SuppressWarnings("unused") View v) {
        PaymentManager.getInstance().getOrderState().toggleBonus();
        updateBonusItem();
    }



    /**
     * The spinner is turned on before the request and turned off in both the success and error
     * paths. The refresh runs on the io scheduler and results return on the main thread. The
     * subscription is kept in disposables so detaching cancels it.
     */
    private void loadBonusAmount() {
        // Показываем рогрес
        bonusItem.setBonusProgress(true);

        // Запрашиваем обновление списка
        Disposable getStatus = ClientTypeProvider.getInstance()
                .refresh()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onBonusLoaded, err -> {
                    bonusItem.setBonusProgress(false);
                    logError(err);
                });
        disposables.add(getStatus);
    }

    /**
     * The emitted list is ignored. The amount comes from the manager only when a client type is
     * known; otherwise an empty amount is shown.
     */
    private void onBonusLoaded(@SuppressWarnings("unused") List bonuses) {
        bonusItem.setBonusProgress(false);

        String amount = "";

        ClientTypeProvider ctProvider = ClientTypeProvider.getInstance();
        if (ctProvider.hasClientType()) {
            amount = PaymentManager.getInstance().getBonusAmount();
        }

        bonusItem.setAmount(amount);
    }

    /**
     * Relies on itemViews holding one row per card in the same order, as rebuildCardItems leaves
     * it. While the progress row is shown, itemViews is empty and this returns at once.
     */
    private void updateCardIcons() {
        if (cards.size() == 0 || itemViews.size() == 0) {
            return;
        }

        for (int i = 0; i < cards.size(); i++) {
            PaymentMethod card = cards.get(i);
            PaymentOptionsItemView itemView = itemViews.get(i);
            bindCardIcon(card, itemView);
        }
    }

    /**
     * true shows the active icon and plus sign and makes the row clickable. false shows the
     * inactive icon and a plus tinted with the disabled color, and makes the row unclickable so
     * repeated taps are ignored.
     */
    private void updateAddCardItem(boolean state) {
        if (addCardItem == null) {
            return;
        }

        addCardItem.setTitle(R.string.select_payment_options_add_card);

        if (state) {
            addCardItem.setIcon(DrawableLoader.getActiveDrawable(R.drawable.icon_bank_card_active));
        } else {
            addCardItem.setIcon(R.drawable.icon_bank_card_inactive);
        }
        addCardItem.setActiveTitle(state);
        addCardItem.setCheckIcon(state ? DrawableLoader.getActiveDrawable(R.drawable.icon_plus_button_active) : DrawableLoader.getTintedDrawable(R.drawable.icon_plus_button_active, R.color.footer_button_view_disabled_color));
        addCardItem.setClickable(state);
    }

    /**
     * The card brand picks the icon set: Visa, MasterCard or a generic card. Selection picks
     * between the active drawable and the inactive resource. Title emphasis and radio button
     * follow the same selection.
     */
    private void bindCardIcon(PaymentMethod card, PaymentOptionsItemView itemView) {
        boolean selected = PaymentManager.getInstance().getOrderState().isCardSelected(card.getId());
        Drawable icon;
        if (card.isVisa()) {
            if (!selected)
            {
                icon = ContextCompat.getDrawable(getContext(), R.drawable.icon_bank_card_visa_inactive);
            }
            else
            {
                icon = DrawableLoader.getActiveDrawable(R.drawable.icon_bank_card_visa_active);
            }
        } else if (card.isMasterCard()) {
            if (!selected)
            {
                icon = ContextCompat.getDrawable(getContext(), R.drawable.icon_bank_card_mc_inactive);
            }
            else{
                icon = DrawableLoader.getActiveDrawable(R.drawable.icon_bank_card_mc_active);
            }
        } else {
            if (!selected)
            {
                icon = ContextCompat.getDrawable(getContext(), R.drawable.icon_bank_card_inactive);
            }
            else{
                icon = DrawableLoader.getActiveDrawable(R.drawable.icon_bank_card_active);
            }
        }
        itemView.setIcon(icon);
        itemView.setActiveTitle(selected);
        itemView.setCheckIcon(selected ? DrawableLoader.getActiveDrawable(R.drawable.icon_radio_button_active) : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive));
    }

    /**
     * Запускаем проверку авторизации, если это уже было после добавляем карту, если нет показываем
     * сообщение об необходимости авторизации
     */
    private void checkAuthAndAddCard() {
        boolean auth = AuthProvider.getInstance().isAuthorized();

        // Without authorization a toast is shown and the add button is re-enabled, since
        // onAddCardClick disabled it.
        if (!auth) {
            Toast.makeText(getContext(), R.string.auth_required, Toast.LENGTH_SHORT).show();
            updateAddCardItem(true);
            return;
        }

        addNewCard();
    }


    /**
     * The request is sent on the io scheduler. The result goes to onPaymentResult on the main
     * thread; an error shows the agreement dialog and is logged.
     */
    private void addNewCard() {
        PaymentRequest request = new PaymentRequest( "", "", "", "");

        Disposable token = PaymentManager.getInstance().sendCardRequest(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onPaymentResult((PaymentResult) result), this::onCardsUpdateError);

        disposables.add(token);
    }

    private void onCardsUpdateError(Throwable err) throws Exception {
        showCardAgreementDialog();
        ErrorLogger.getInstance().log(err);
    }

    /**
     * A PaymentRequest result opens the agreement dialog if the manager requires it, otherwise the
     * listener is told directly, so the listener must already be set. A PaymentMethod result
     * starts the add-card flow. Any other result type is ignored.
     */
    private void onPaymentResult(PaymentResult result) throws Exception {
        if (result instanceof PaymentRequest)
        {
            if (PaymentManager.getInstance().isCardAgreementNeeded())
            {
                showCardAgreementDialog();
            }
            else
            {
                listener.onCardAgreementRequired();
            }
        }
        else if (result instanceof PaymentMethod)
        {
            addCard();
        }
    }

    /**
     * Marks the add as started in the manager before subscribing to its updates, then shows the
     * progress row and scrolls so it is visible.
     */
    public void addCard() {
        PaymentManager.getInstance().startAddingCard();
        showUpdatingItem();
        getAddingCardUpdates();
        scrollToBottomDelayed();
    }

    /**
     * Works only when the container's direct parent is a ScrollView. The 500 ms delay gives the
     * new progress row time to be laid out before fullScroll(FOCUS_DOWN) runs.
     */
    private void scrollToBottomDelayed(){
        if (container.getParent() instanceof ScrollView) {
            final ScrollView parent = (ScrollView) container.getParent();
            parent.postDelayed(() -> scrollToBottom(parent), 500);
        }
    }

    private static void scrollToBottom(ScrollView scrollView) {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void getAddingCardUpdates() {
        // Completion goes to onAddCardSuccess; failure goes to onAddCardError.
        Disposable getStatus = PaymentManager.getInstance().getAddingCardUpdates()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAddCardSuccess, this::onAddCardError);
        disposables.add(getStatus);
    }

    /**
     * Rebuilding replaces the progress row with the current cards; the add button is re-enabled
     * after the error is reported.
     */
    private void onAddCardError(Throwable err) {
        rebuildCardItems();
        Toast.makeText(getContext(), R.string.activity_add_card_error, Toast.LENGTH_SHORT).show();
        ErrorLogger.getInstance().log(err);
        updateAddCardItem(true);
    }

    /**
     * Card rows are always rebuilt. The success toast and re-enabling the add button happen only
     * when the result is true.
     */
    private void onAddCardSuccess(boolean result) {
        rebuildCardItems();
        if (result) {
            Toast.makeText(getContext(), R.string.activity_add_card_success, Toast.LENGTH_SHORT).show();
            updateAddCardItem(true);
        }
    }

    private void getDeletingCardUpdates() {
        // Completion goes to onDeleteSuccess; failure goes to onDeleteCardError, which rebuilds
        // the rows and shows an error toast.
        Disposable getStatus = PaymentManager.getInstance().getDeletingCardUpdates()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDeleteSuccess, this::onDeleteCardError);
        disposables.add(getStatus);
    }

    private void onDeleteCardError(Throwable err) {
        rebuildCardItems();
        Toast.makeText(getContext(), R.string.activity_delete_card_error, Toast.LENGTH_SHORT).show();
        ErrorLogger.getInstance().log(err);
    }

    private void onDeleteSuccess(@SuppressWarnings("unused") Boolean result) throws Exception {
        onDeleteSuccessFlow();
    }

    /**
     * After a deletion the selection falls back to cash. refreshPaymentState then saves the state,
     * redraws the rows and notifies the listener, which may finish the order on the finish-order
     * screen.
     */
    private void onDeleteSuccessFlow() {
        rebuildCardItems();
        PaymentManager.getInstance().getOrderState().selectCash();
        refreshPaymentState();
        Toast.makeText(getContext(), R.string.activity_delete_card_success, Toast.LENGTH_SHORT).show();
    }

    private void showCardAgreementDialog() {
        CardAgreementDialog agreementDialog = new CardAgreementDialog();
        // Not cancelable, so the dialog closes only through agree or decline. Decline re-enables
        // the add button; agree is forwarded to the listener when one is set.
        agreementDialog.setCancelable(false);
        agreementDialog.setListener(getCardAgreementDialogListener());
        agreementDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), null);
    }

    private CardAgreementDialog.CardAgreementListener getCardAgreementDialogListener() {
        return new CardAgreementDialog.CardAgreementListener() {
            @Override
            public void onAgree() {
                if (listener != null){
                    listener.onCardAgreementRequired();
                }
            }

            @Override
            public void onDecline() {
                updateAddCardItem(true);
            }
        };
    }

    private static void logError(Throwable err) throws Exception {
        ErrorLogger.getInstance().log(err);
    }

    /**
     * An unsaved order state is saved first. On the finish-order screen, when the manager says so,
     * onFinish is called and the rows are not redrawn; otherwise the fixed and card rows are
     * redrawn. onPaymentsUpdated runs in both cases, so the listener must be set.
     */
    private void refreshPaymentState() {
        OrderState state = PaymentManager.getInstance().getOrderState();

        // Сохраняем выбор, если он ещё не сохранён
        if (!state.isSaved())
        {
            state.save();
        }

        if (viewState.equals(ViewState.FINISH_ORDER_SCREEN) && PaymentManager.getInstance().shouldFinishOrder())
        {
            listener.onFinish();
        }
        else
        {
            updateAllItems();
            updateCardIcons();
        }

        listener.onPaymentsUpdated();
    }
}
