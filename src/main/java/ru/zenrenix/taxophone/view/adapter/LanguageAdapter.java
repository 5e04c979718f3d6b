/*
 * Shows languages in a list, naming each one in its own language and coloring the title by one of
 * two schemes. Each holder reads AccountProvider's language-mode flag once, when it is created.
 * With the flag on, colors follow the item's mode (default, system or any other). With it off,
 * colors follow whether AccountProvider reports the item as selected. In both schemes, only rows
 * drawn in the primary text color run the base class's item animation.
 */
package ru.zenrenix.taxophone.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.account.AccountProvider;
import ru.zenrenix.taxophone.provider.locale.model.LanguageItem;
import ru.zenrenix.taxophone.view.adapter.base.BaseListAdapter;

public class LanguageAdapter extends BaseListAdapter {

    private List<LanguageItem> items = new ArrayList<>();
    private Context context;

    public LanguageAdapter(Context context) {
        this.context = context;
    }

    /**
     * Builds the label from the item's code as a Locale named in its own language; for example,
     * code "de" gives "Deutsch".
     */
    private String getDisplayName(LanguageItem item) {
        Locale locale = new Locale(item.getCode());
        String displayName = locale.getDisplayName(locale);

        // The code tg gets a fixed name instead of the Locale lookup.
        if (item.getCode().equals("tg"))
            displayName = "тоҷикӣ";

        switch (item.getMode()) {
            case SYSTEM:
                // SYSTEM ignores the language name and shows a string resource. DEFAULT passes the
                // name into a format resource.
                displayName = context.getString(R.string.provider_locale_system_lang);
                break;
            case DEFAULT:
                displayName = context.getString(R.string.provider_locale_default_lang, displayName);
                break;
        }
        // Upper-cases only the first character, so "español" becomes "Español", and the rest keeps
        // its case.
        return displayName.substring(0, 1).toUpperCase() + displayName.substring(1);
    }

    class LanguageViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup rootView;
        private TextView titleView;
        private boolean colorEnabled;

        LanguageViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.item_lang_view);
            titleView = itemView.findViewById(R.id.item_lang_title);
            // The flag is read once here, so a change to it reaches only holders created
            // afterwards.
            colorEnabled = AccountProvider.getInstance().isLanguageModeEnabled();
        }

        private void applyModeColor(LanguageItem item, int position) {
            LanguageItem.LanguageMode mode = item.getMode();
            // DEFAULT gets the accent color and SYSTEM gets the secondary color, and neither is
            // animated. Every other mode gets the primary color and the animation.
            if (mode.equals(LanguageItem.LanguageMode.DEFAULT))
                titleView.setTextColor(ContextCompat.getColor(context, R.color.accent));
            if (mode.equals(LanguageItem.LanguageMode.SYSTEM))
                titleView.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
            if (!mode.equals(LanguageItem.LanguageMode.DEFAULT) && !mode.equals(LanguageItem.LanguageMode.SYSTEM)) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                animateItem(rootView, position);
            }
        }

        private void applyChoiceColor(LanguageItem item, int position) {
            // A selected item is drawn in the accent color without animation; the others get the
            // primary color and animate.
            if (AccountProvider.getInstance().isSelected(item))
                titleView.setTextColor(ContextCompat.getColor(context, R.color.accent));
            else {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                animateItem(rootView, position);
            }
        }

        void bind(LanguageItem item, int position) {
            String title = getDisplayName(item);
            titleView.setText(title);
            if (colorEnabled) applyModeColor(item, position);
            else applyChoiceColor(item, position);
        }
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(final ViewGroup itemView, int position) {
        View view = LayoutInflater.from(itemView.getContext()).inflate(R.layout.list_item_lang, itemView, false);
        return new LanguageViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<LanguageItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((LanguageViewHolder) holder).bind(items.get(position), position);
    }
}
