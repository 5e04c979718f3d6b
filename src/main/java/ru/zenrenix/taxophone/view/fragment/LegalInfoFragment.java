/*
 * Shows the legal text from LegalProvider inside a child WebFragment, with a progress view that
 * stays up until the page loads or fails. When a text is present, a WebFragment is created,
 * attached to this fragment as its listener and placed in the container. Otherwise the progress
 * view is hidden at once and the container stays empty.
 */
package ru.zenrenix.taxophone.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.legal.LegalProvider;
import ru.zenrenix.taxophone.view.fragment.base.BaseScreenFragment;

/**
 * The legal text of the current company in an inner WebFragment, which takes the text because
 * this fragment is its listener. Without a loaded text nothing is shown.
 */
public class LegalInfoFragment extends BaseScreenFragment implements WebFragment.Listener {

    private View progressView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_legal_info, container, false);
        progressView = view.findViewById(R.id.web_progress);

        if (LegalProvider.getInstance().getLegalText() != null) {
            WebFragment webFragment = new WebFragment();
            // attach is called before the transaction is committed, so the WebFragment has its
            // listener before it is added.
            webFragment.attach(this);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.legal_info_container, webFragment)
                    .commit();
        } else {
            progressView.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onPageLoaded() {
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void onPageFailed() {
        // A failure hides the progress just as a success does. The toast is skipped once the
        // fragment has no context, that is, after it is detached.
        progressView.setVisibility(View.GONE);
        if (getContext() != null) {
            Toast.makeText(getContext(), R.string.activity_web_load_error, Toast.LENGTH_LONG).show();
        }
    }
}
