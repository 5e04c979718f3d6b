/*
 * Shows a button with a profile icon, the current client type's name and, when interactive, a
 * settings icon. While the view is attached to a window it subscribes to ClientTypeProvider's
 * observable on the main thread and redraws on each emission. Detaching clears the subscription,
 * so emissions after that are not handled. A tap acts only while interactive is true.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.clienttype.ClientTypeProvider;
import ru.zenrenix.taxophone.provider.clienttype.model.ClientTypeState;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.activities.BalanceActivity;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class ClientTypeButtonView extends BaseView {

    private View rootView;

    private ImageView iconView;
    private TextView titleView;
    private ImageView settingsIconView;

    /**
     * Gates both tap handling and the settings icon; a change from setInteractive shows on screen
     * only after the next updateContent.
     */
    private boolean interactive = true;

    /**
     * clear() rather than dispose() leaves the container usable, so each onAttachedToWindow can
     * add a fresh subscription after an earlier detach.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    Context context;

    public ClientTypeButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public ClientTypeButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    /**
     * Only logs. In RxJava an error ends the stream, so this view gets no further updates until it
     * is attached again.
     */
    private static void reportError(Throwable e) throws Exception {
        ErrorLogger.getInstance().log(e);
    }

    private void onClientTypeChanged(ClientTypeState state) throws Exception {
        updateContent();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        rootView = inflater.inflate(R.layout.layout_client_type_setting_button, this, true);

        iconView = rootView.findViewById(R.id.client_type_icon);
        titleView = rootView.findViewById(R.id.client_type_title);
        settingsIconView = rootView.findViewById(R.id.client_type_settings_icon);

        rootView.setOnClickListener(this::onSettingsClick);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each emission just triggers a full redraw from the provider's current values; the
        // emitted state itself is not read.
        Disposable listener = ClientTypeProvider.getInstance().getClientTypeObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onClientTypeChanged, ClientTypeButtonView::reportError);
        disposables.add(listener);
    }

    @Override
    protected void onDetachedFromWindow() {
        disposables.clear();
        super.onDetachedFromWindow();
    }

    private void onSettingsClick(View view) {
        if (interactive) {
            BalanceActivity.c(1);
            BalanceActivity.a(context);
        }
    }

    public void setInteractive(boolean visible) {
        interactive = visible;
    }

    @Override
    public void updateContent() {
        iconView.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_profile));

        // When no client type is set, the title keeps whatever text it already had.
        if (ClientTypeProvider.getInstance().hasClientType()) {
            titleView.setText(ClientTypeProvider.getInstance().getClientTypeName());
        }

        if (interactive) {
            settingsIconView.setVisibility(VISIBLE);
            settingsIconView.setImageDrawable(DrawableLoader.getDrawable(R.drawable.baseline_settings_black_24));
        } else {
            settingsIconView.setVisibility(GONE);
        }
    }
}
