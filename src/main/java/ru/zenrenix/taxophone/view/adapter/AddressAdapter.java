/*
 * Feeds a RecyclerView with address suggestions, one AddressView per row. setSuggestions swaps in
 * a new list and redraws every row. Each bind fills the view with the suggestion, marks it with
 * the SUGGESTED display type and runs the base class's per-position item animation.
 */
package ru.zenrenix.taxophone.view.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.zenrenix.taxophone.view.adapter.base.BaseListAdapter;
import ru.zenrenix.taxophone.view.view.AddressView;
import ru.zenrenix.taxophone.view.view.model.AddressItem;
import ru.zenrenix.taxophone.view.view.model.AddressType;

public class AddressAdapter extends BaseListAdapter {

    private ArrayList<AddressItem> suggestions = new ArrayList<>();

    public class AddressViewHolder extends RecyclerView.ViewHolder {

        private AddressView addressView;

        public AddressViewHolder(View itemView) {
            super(itemView);
            // The cast holds because onCreateViewHolder always passes an AddressView.
            addressView = (AddressView) itemView;
        }

        public void bind(AddressItem address, int position) {
            addressView.setSuggestedDisplayingAddress(address);
            addressView.setDisplayingType(AddressType.SUGGESTED);
            animateItem(addressView, position);
        }
    }

    @Override
    public AddressViewHolder onCreateViewHolder(ViewGroup itemView, int position) {
        AddressView addressView = new AddressView(itemView.getContext());
        // The view is built in code rather than inflated against the parent, so it gets its layout
        // params here: full width, and a height taken from its content.
        addressView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new AddressViewHolder(addressView);
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }

    public void setSuggestions(ArrayList<AddressItem> suggestions) {
        this.suggestions = suggestions;
        // Every row is rebound, because no range of changed items is worked out.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((AddressViewHolder) holder).bind(suggestions.get(position), position);
    }
}
