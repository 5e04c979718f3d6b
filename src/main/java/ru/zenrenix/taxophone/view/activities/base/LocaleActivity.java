/*
 * Keeps the activity's language in step with the account's preferred language. The base context is
 * wrapped by AccountProvider, the preferred language is recorded in onCreate, and onResume
 * recreates the activity when that preference has changed since then.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import ru.zenrenix.taxophone.provider.account.AccountProvider;

@SuppressLint("Registered")
class LocaleActivity extends BaseActivity
{

    private String locale;

    @Override
    protected void attachBaseContext(Context context)
    {
        super.attachBaseContext(AccountProvider.getInstance().wrapContext(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        locale = AccountProvider.getInstance().getPreferredLanguage();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A null recorded value never triggers recreation. recreate runs onCreate again, which
        // records the new language.
        if(locale != null && !locale.equals(AccountProvider.getInstance().getPreferredLanguage()))
        {
            recreate();
        }
    }
}
