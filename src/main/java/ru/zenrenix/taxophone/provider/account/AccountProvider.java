package ru.zenrenix.taxophone.provider.account;

import android.content.Context;
import android.content.res.Configuration;

import io.reactivex.Completable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.locale.model.LanguageItem;
import ru.zenrenix.taxophone.provider.preferences.SettingsStore;

/**
 * The app language and the price formats that depend on it. The languages the app has are
 * R.array.account_languages, the first being the default. A stored choice wins; without one the
 * device language is used when the app has it, else the default.
 */
public class AccountProvider {

    private static final String KEY_LANGUAGE = "account_language";
    private static final String KEY_LANGUAGE_MODE = "account_language_mode";

    private static volatile AccountProvider instance;

    private AccountProvider() {
    }

    public static AccountProvider getInstance() {
        if (instance == null) {
            synchronized (AccountProvider.class) {
                if (instance == null) {
                    instance = new AccountProvider();
                }
            }
        }
        return instance;
    }

    private static List<String> getSupportedLanguages() {
        return Arrays.asList(TaxophoneApplication.getAppContext().getResources().getStringArray(R.array.account_languages));
    }

    public void clear() {
        SettingsStore.remove(KEY_LANGUAGE);
        SettingsStore.remove(KEY_LANGUAGE_MODE);
    }

    public String getSystemLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public boolean isLanguageSupported(String language) {
        return getSupportedLanguages().contains(language);
    }

    private LanguageItem.LanguageMode getLanguageMode() {
        String mode = SettingsStore.getString(KEY_LANGUAGE_MODE);
        if (mode != null) {
            return LanguageItem.LanguageMode.valueOf(mode);
        }
        return isLanguageSupported(getSystemLanguage(TaxophoneApplication.getAppContext()))
                ? LanguageItem.LanguageMode.SYSTEM
                : LanguageItem.LanguageMode.DEFAULT;
    }

    /**
     * Stores the language. The device language (SYSTEM) does not replace one the user picked.
     */
    public Completable setLanguage(LanguageItem language) {
        return Completable.fromAction(() -> {
            if (language.getMode() == LanguageItem.LanguageMode.SYSTEM
                    && getLanguageMode() == LanguageItem.LanguageMode.USER) {
                return;
            }
            SettingsStore.putString(KEY_LANGUAGE, language.getCode());
            SettingsStore.putString(KEY_LANGUAGE_MODE, language.getMode().name());
        });
    }

    // The language code the app shows its texts in, e.g. "ru".
    public String getPreferredLanguage() {
        String language = SettingsStore.getString(KEY_LANGUAGE);
        if (language != null) {
            return language;
        }
        String system = getSystemLanguage(TaxophoneApplication.getAppContext());
        return isLanguageSupported(system) ? system : getSupportedLanguages().get(0);
    }

    /**
     * The system row, the default row, then a row for each language the app has.
     */
    public List<LanguageItem> getLanguages() {
        List<LanguageItem> languages = new ArrayList<>();
        String system = getSystemLanguage(TaxophoneApplication.getAppContext());
        if (isLanguageSupported(system)) {
            languages.add(new LanguageItem(system, LanguageItem.LanguageMode.SYSTEM));
        }
        languages.add(new LanguageItem(getSupportedLanguages().get(0), LanguageItem.LanguageMode.DEFAULT));
        for (String code : getSupportedLanguages()) {
            languages.add(new LanguageItem(code, LanguageItem.LanguageMode.USER));
        }
        return languages;
    }

    public boolean isSelected(LanguageItem item) {
        return item.getMode() == getLanguageMode() && item.getCode().equals(getPreferredLanguage());
    }

    // The list is coloured by mode while the language follows a mode rather than a user's pick.
    public boolean isLanguageModeEnabled() {
        return getLanguageMode() != LanguageItem.LanguageMode.USER;
    }

    public Context wrapContext(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(getPreferredLanguage()));
        return context.createConfigurationContext(configuration);
    }

    /**
     * Format with the currency symbol as argument 1 and the cost as argument 2, in the app
     * language.
     */
    public String getCostFormat() {
        return wrapContext(TaxophoneApplication.getAppContext()).getString(R.string.account_cost_format);
    }
}
