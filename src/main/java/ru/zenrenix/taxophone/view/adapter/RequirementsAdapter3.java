/*
 * Lists requirements with check icons and ends the list with a single phone input row. setItems
 * appends a placeholder Requirement with id 0. getItemViewType maps id 0 to view type 1, which
 * onCreateViewHolder fills with the one PhoneToDialView built in the constructor; all other ids
 * map to type 0 and get an inflated row. The adapter listens to that view's phone changes to
 * scroll the list to the phone row. It also passes the view's edit flag, saved-number restore and
 * change events through to callers.
 */
package ru.zenrenix.taxophone.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.acceleration.AccelerationRepository;
import ru.zenrenix.taxophone.provider.requirements.model.Requirement;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.adapter.base.BaseListAdapter;
import ru.zenrenix.taxophone.view.view.PhoneToDialView;

public class RequirementsAdapter3 extends BaseListAdapter implements PhoneToDialView.PhoneChangeListener {

    private List<Requirement> items = new ArrayList<>();
    private Context context;
    private RecyclerView recyclerView;
    /**
     * Created once, so every type-1 holder wraps this same view.
     */
    private PhoneToDialView phoneView;

    class RequirementViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup rootView;
        private TextView titleView;
        private ImageView iconView;

        private RequirementViewHolder(View itemView, int viewType) {
            super(itemView);
            // Type-1 holders wrap the phone view and look nothing up, so their title and icon
            // fields stay null.
            if (viewType == 0) {
                rootView = itemView.findViewById(R.id.item_requirements_view);
                titleView = itemView.findViewById(R.id.item_requirements_title);
                iconView = itemView.findViewById(R.id.item_requirements_icon);
            }
        }

        void bind(Requirement item, int position) {
            // Skips the id 0 phone row, whose views were never looked up.
            if (items.get(position).getId() != 0) {
                titleView.setText(item.getName());
                // The checked state comes from AccelerationRepository, not from the Requirement
                // itself.
                if (AccelerationRepository.getInstance().isSelected(item)) {
                    iconView.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_chek_active));
                    titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                } else {
                    iconView.setImageResource(R.drawable.icon_chek_inactive);
                    titleView.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
                }
                animateItem(rootView, position);
            }
        }
    }

    public RequirementsAdapter3(Context context) {
        this.context = context;
        this.phoneView = new PhoneToDialView(this.context);
        this.phoneView.setListener(this);
        this.phoneView.initPhoneInput();
    }

    // The requirement with id 0 stands for the phone input row at the end of the list.
    private void addEmptyItem() {
        // A null list from setItems is replaced by an empty one, which leaves only the phone row.
        if (items == null) {
            items = new ArrayList<>();
        }
        Requirement phoneNumber = new Requirement();
        // contains relies on Requirement.equals to find an earlier placeholder. The row is
        // appended to the list passed to setItems itself.
        if (!items.contains(phoneNumber)) {
            items.add(phoneNumber);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, ids [5, 7, 0] give view types 0, 0 and 1.
        if (items.get(position).getId() != 0L) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public RequirementViewHolder onCreateViewHolder(final ViewGroup itemView, int position) {

        View view;
        // The second argument is the view type from getItemViewType, despite its name: 0 inflates
        // a requirement row, and 1 uses the shared phone view.
        if (position == 0) {
            view = LayoutInflater.from(itemView.getContext()).inflate(R.layout.list_item_requirements, itemView, false);
        } else {
            // The phone view is built in code, so it gets full-width, content-height layout params
            // here.
            phoneView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view = phoneView;
        }

        return new RequirementViewHolder(view, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for onPhoneChanged, which scrolls this list. Until the adapter is attached it stays
        // null and no scrolling happens.
        this.recyclerView = recyclerView;
    }

    public void setItems(List<Requirement> items) {
        this.items = items;
        addEmptyItem();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((RequirementViewHolder) holder).bind(items.get(position), position);
    }

    public void setPhoneEditRequired(boolean required) {
        if (phoneView != null) phoneView.setNeedToEditPhoneNumber(required);
    }

    public boolean isPhoneNumberValid() {
        // Returns the phone view's need-to-edit flag, and false when there is no phone view.
        return phoneView != null && phoneView.isNeedToEditPhoneNumber();
    }

    public void resetPhoneNumber() {
        if (phoneView != null) {
            phoneView.restoreSavedNumber();
            phoneView.requestPhoneFocus();
        }
    }

    @Override
    public void onPhoneChanged() {
        if (recyclerView != null) {
            if (recyclerView.canScrollVertically(1)) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (linearLayoutManager != null && recyclerView.canScrollVertically(1)) {
                    // Brings the last item, the phone row, to the top with no offset; with 6 items
                    // this is position 5. It runs only while the list can still scroll down.
                    linearLayoutManager.scrollToPositionWithOffset(items.size() - 1, 0);
                }
            }
        }
    }

    public io.reactivex.subjects.BehaviorSubject<Boolean> getPhoneNumberChangeEvent() {
        if (phoneView != null) {
            return phoneView.getPhoneNumberChangeEvent();
        } else {
            return null;
        }
    }
}
