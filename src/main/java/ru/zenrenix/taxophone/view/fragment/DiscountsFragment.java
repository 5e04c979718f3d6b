/*
 * Builds discount cards from the list DiscountsManager holds when the view is created. newInstance
 * stores a position argument and yields at most one card, the discount at that index. getInstance
 * leaves the arguments unset and yields one card per discount. Each card is inflated from a layout
 * and filled with title and text. It then either gets its image through Glide or has its image
 * view hidden.
 */
package ru.zenrenix.taxophone.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.discounts.DiscountsManager;
import ru.zenrenix.taxophone.provider.discounts.model.Discount;
import ru.zenrenix.taxophone.view.fragment.base.BaseScreenFragment;

/**
 * Discount cards (image, title, text) of DiscountsManager: one card for a page of the guides
 * pager, or every card for the discounts screen.
 */
public class DiscountsFragment extends BaseScreenFragment {

    private static final String ARG_POSITION = "position";

    public static DiscountsFragment newInstance(int position) {
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_POSITION, position);
        DiscountsFragment fragment = new DiscountsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public static DiscountsFragment getInstance() {
        return new DiscountsFragment();
    }

    /**
     * The card is inflated with attachToRoot false and then added by hand. It still takes the
     * container's layout params, and each call appends one card after the previous ones.
     */
    private void addCard(LayoutInflater inflater, ViewGroup container, Discount discount) {
        View card = inflater.inflate(R.layout.list_item_discount, container, false);
        ((TextView) card.findViewById(R.id.item_discount_title)).setText(discount.getTitle());
        ((TextView) card.findViewById(R.id.item_discount_text)).setText(discount.getText());
        ImageView imageView = card.findViewById(R.id.item_discount_image);
        // A null image URL hides the image view, so the card shows only its texts.
        if (discount.getImageUrl() != null) {
            Glide.with(getContext()).load(discount.getImageUrl()).fitCenter().into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }
        container.addView(card);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discounts, container, false);
        ViewGroup cards = view.findViewById(R.id.discounts_cards);
        List<Discount> discounts = DiscountsManager.getInstance().getDiscounts();

        Bundle arguments = getArguments();
        if (arguments != null) {
            int position = arguments.getInt(ARG_POSITION);
            // An index at or past the end adds no card and leaves the page empty rather than
            // throwing. For example, position 3 with a list of 3 discounts gives no card.
            if (position < discounts.size()) {
                addCard(inflater, cards, discounts.get(position));
            }
        } else {
            // An empty discount list gives an empty screen.
            for (Discount discount : discounts) {
                addCard(inflater, cards, discount);
            }
        }
        return view;
    }
}
