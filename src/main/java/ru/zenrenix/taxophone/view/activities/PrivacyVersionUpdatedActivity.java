package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;

/**
 * The updated legal and privacy terms. Accepting stores the terms version, so the main screen
 * stops sending the user here. Back leaves the app without accepting, and the screen comes again
 * on the next start.
 */
public class PrivacyVersionUpdatedActivity extends WebScreenActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, PrivacyVersionUpdatedActivity.class));
    }

    private void onAcceptClicked(View view) {
        AuthProvider.getInstance().saveAttemptMarker();
        finish();
    }

    @Override
    public void onBackPressed() {
        finishAffinity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithTopBar(R.layout.activity_privacy_version_updated, getString(R.string.activity_privacy_version_updated_title));
        findViewById(R.id.privacy_version_accept).setOnClickListener(this::onAcceptClicked);
        showWebFragment(R.id.privacy_version_container);
    }
}
