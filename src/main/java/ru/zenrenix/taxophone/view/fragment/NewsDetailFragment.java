package ru.zenrenix.taxophone.view.fragment;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.news.NewsStore;
import ru.zenrenix.taxophone.provider.news.model.News;
import ru.zenrenix.taxophone.view.fragment.base.BaseScreenFragment;

/**
 * The selected news: its title goes to the host's top bar, the date and HTML body are shown here.
 * With no selected news (a pushed news not loaded yet) the host is asked for the list instead.
 */
public class NewsDetailFragment extends BaseScreenFragment {

    private Listener listener;

    public interface Listener {
        void onTitleChanged(String title);

        void onShowList();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_detail, container, false);
        News news = NewsStore.getInstance().getSelected();

        if (news == null) {
            // Posted, because the host replaces this fragment and cannot do so inside this
            // fragment's own transaction.
            view.post(() -> {
                if (listener != null) listener.onShowList();
            });
            return view;
        }

        TextView dateView = view.findViewById(R.id.news_detail_date);
        dateView.setText(news.formatDate(getContext()));

        TextView textView = view.findViewById(R.id.news_detail_text);
        textView.setText(HtmlCompat.fromHtml(news.getText() != null ? news.getText() : "", HtmlCompat.FROM_HTML_MODE_LEGACY));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        if (listener != null) {
            listener.onTitleChanged(news.getTitle());
        }
        return view;
    }
}
