/*
 * Lists the languages from AccountProvider in a RecyclerView and, on a tap, stores the chosen one
 * off the main thread and then closes the screen. The list read in onCreate is kept in a field so
 * the click handler can map the tapped position back to its item. Each pending store is held in
 * one CompositeDisposable, which is cleared when the activity is destroyed.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.account.AccountProvider;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.locale.model.LanguageItem;
import ru.zenrenix.taxophone.view.adapter.LanguageAdapter;

/**
 * The app languages. A tap stores the language and closes the screen; the screens below recreate
 * themselves in the new language when they resume.
 */
public class SelectLangActivity extends TopBarActivity {

    private final CompositeDisposable disposables = new CompositeDisposable();
    private List<LanguageItem> languages;

    public static void start(Context context) {
        context.startActivity(new Intent(context, SelectLangActivity.class));
    }

    /**
     * The position indexes the list handed to the adapter in onCreate. The store runs on the io
     * scheduler and its completion comes back on the main thread, where finish is called. A
     * failure is only logged, and the screen stays open.
     */
    private void onLanguageClicked(int position) {
        disposables.add(AccountProvider.getInstance()
                .setLanguage(languages.get(position))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::finish, ErrorLogger.getInstance()::logError));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithTopBar(R.layout.activity_select_lang, getString(R.string.menu_item_lang));

        languages = AccountProvider.getInstance().getLanguages();

        LanguageAdapter adapter = new LanguageAdapter(this);
        adapter.setItems(languages);
        adapter.setOnItemClickListener(this::onLanguageClicked);

        RecyclerView list = findViewById(R.id.select_lang_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }
}
