/*
 * Lists crew types and lets the user select one row, which is drawn in the accent color with the
 * active radio button, a full-opacity image and the active class icon. selectedCrewType records
 * which item is chosen, and selectedHolder records which bound holder shows it. select and
 * deselect keep at most one holder drawn as selected, and bind reapplies that state when holders
 * are recycled. A tap on another row selects it, animates it and reports it through
 * CrewTypeListener, while a tap on the selected row reports a clear instead.
 */
package ru.zenrenix.taxophone.view.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.DimensionUtils;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewType;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.view.adapter.base.SelectableListAdapter;

public class CrewTypeAdapter extends SelectableListAdapter {

    private List<CrewType> items = new ArrayList<>();

    /**
     * The chosen item, matched by id in bind; null means nothing is chosen.
     */
    private CrewType selectedCrewType;
    /**
     * The holder currently drawn as selected, or null. bind releases it when the holder is
     * recycled for an item that is not chosen.
     */
    private CrewTypeViewHolder selectedHolder;
    private CrewTypeListener listener;

    public CrewTypeAdapter() {
        setAnimationDuration(250);
    }

    @Override
    public CrewTypeViewHolder onCreateViewHolder(final ViewGroup itemView, int position) {
        View view = LayoutInflater.from(itemView.getContext()).inflate(R.layout.list_item_crew_type, itemView, false);
        return new CrewTypeViewHolder(view, itemView.getContext());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<CrewType> items) {
        // Only the reference is replaced and no redraw is triggered, so the new list shows on the
        // next bind. The same holds for setSelectedCrewType.
        this.items = items;
    }

    public void setSelectedCrewType(CrewType selectedCrewType) {
        this.selectedCrewType = selectedCrewType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ((CrewTypeViewHolder) holder).bind(items.get(position), position);
    }

    public void setListener(CrewTypeListener listener) {
        this.listener = listener;
    }

    public interface CrewTypeListener {
        void onCrewTypeCleared();
        void onCrewTypeSelected(CrewType crewType);
    }

    class CrewTypeViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup rootView;
        private TextView titleView;
        private TextView subtitleView;
        private ImageView radioButton;
        private ImageView crewIcon;
        private ImageView crewImage;
        private TextView shortDescriptionView;
        private TextView fullDescriptionView;
        private View dividerView;
        private Context context;

        public CrewTypeViewHolder(View itemView, Context context) {
            super(itemView);

            rootView = itemView.findViewById(R.id.list_item_crew_type_root_view);
            titleView = itemView.findViewById(R.id.crew_type_item_title);
            subtitleView = itemView.findViewById(R.id.crew_type_item_subtitle);
            radioButton = itemView.findViewById(R.id.crew_type_item_radio_button);
            crewIcon = itemView.findViewById(R.id.crew_type_item_crew_icon);
            crewImage = itemView.findViewById(R.id.crew_type_item_crew_image);
            shortDescriptionView = itemView.findViewById(R.id.crew_type_item_short_description);
            fullDescriptionView = itemView.findViewById(R.id.crew_type_item_full_description);
            dividerView = itemView.findViewById(R.id.include);

            this.context = context;

            // Clicks on the whole row go to onItemClick, which reads the position at click time
            // rather than at bind time.
            rootView.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View view) {
            // A tap on the already selected row becomes a clear only when a listener exists.
            // Without a listener, it falls through and selects the same row again.
            if (this == selectedHolder && listener != null) {
                listener.onCrewTypeCleared();
                return;
            } else {
                select(this);
                // A tap plays animateSelection, while bind uses showSelection for rows that are
                // restored as selected.
                animateSelection(rootView);
            }
            // Runs after a selection. A non-negative value indexes items. selectedCrewType is
            // stored only when a listener exists, so with no listener a later bind will not see
            // this tap.
            final int position = getLayoutPosition();
            if (position >= 0) {
                if (listener != null) {
                    selectedCrewType = items.get(position);
                    listener.onCrewTypeSelected(selectedCrewType);
                }
            }
        }

        private void bind(CrewType item, int position) {
            titleView.setText(item.getName());

            // A cost of 0 hides the price with INVISIBLE rather than GONE, so the subtitle keeps
            // its layout space.
            if (item.getCost() == 0) {
                subtitleView.setText(null);
                subtitleView.setVisibility(View.INVISIBLE);
            } else {
                subtitleView.setText(PaymentManager.getInstance().formatCost(item.getCost(), context));
                subtitleView.setVisibility(View.VISIBLE);
            }

            // An empty description collapses with GONE, so it takes no space in the row.
            if (item.getShortDescription().isEmpty()) {
                shortDescriptionView.setVisibility(View.GONE);
            } else {
                shortDescriptionView.setVisibility(View.VISIBLE);
                shortDescriptionView.setText(item.getShortDescription());
            }

            if (item.getFullDescription().isEmpty()) {
                fullDescriptionView.setVisibility(View.GONE);
            } else {
                fullDescriptionView.setVisibility(View.VISIBLE);
                fullDescriptionView.setText(item.getFullDescription());
            }

            // Rows with an image are taller, 90 dp against 66 dp without one, and both values are
            // converted to pixels before use.
            if (item.getImageUrl().isEmpty()) {
                crewImage.setVisibility(View.GONE);
                setItemHeight(rootView, DimensionUtils.dpToPx(66));
            } else {
                crewImage.setVisibility(View.VISIBLE);
                Glide.with(rootView.getContext()).load(item.getImageUrl()).into(crewImage);
                setItemHeight(rootView, DimensionUtils.dpToPx(90));
            }

            // Starts from the inactive icon, which the selection branch below replaces with the
            // active one if this item is chosen.
            updateIcon(this, false);

            // Matching is by id, so a new CrewType object with the same id still shows as selected
            // after setItems.
            if (selectedCrewType != null && item.getId().equals(selectedCrewType.getId())) {
                select(this);
                showSelection(rootView);
            } else {
                deselect(this);
                // A recycled holder that showed the old selection is released, so selectedHolder
                // never points at a row drawn for an unchosen item.
                if (selectedHolder == this) {
                    selectedHolder = null;
                }
            }

            // Only the last row hides its divider. With 4 items, position 3 gets INVISIBLE and
            // positions 0 to 2 get VISIBLE.
            int dividerVisibility = position == (getItemCount() - 1) ? View.INVISIBLE : View.VISIBLE;
            dividerView.setVisibility(dividerVisibility);
        }

        private void select(CrewTypeViewHolder holder) {
            holder.titleView.setTextColor(ResourcesCompat.getColor(holder.rootView.getContext().getResources(), R.color.accent, holder.rootView.getContext().getTheme()));
            holder.subtitleView.setTextColor(ResourcesCompat.getColor(holder.rootView.getContext().getResources(), R.color.accent, holder.rootView.getContext().getTheme()));
            holder.radioButton.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_radio_button_active));
            holder.crewImage.setAlpha((float) 1);
            updateIcon(holder, true);
            // Deselects the previous holder so that only one row looks selected; selecting the
            // same holder again skips this step.
            if (selectedHolder != null && selectedHolder != holder) {
                deselect(selectedHolder);
            }
            selectedHolder = holder;
        }

        /**
         * Picks the icon from the item's crew class. "comfort" uses the family icons and "cargo"
         * uses the freight icons. A negative value from getAdapterPosition() leaves the icon unchanged.
         */
        private void updateIcon(CrewTypeViewHolder holder, boolean isSelected) {
            final Drawable iconEquipment;
            final int position = holder.getAdapterPosition();
            if (position >= 0) {
                final CrewType item = items.get(position);
                // The class comparisons are exact and case-sensitive. Inactive icons come from
                // ContextCompat and active ones from DrawableLoader.
                if (item.getCrewClass().equals("economy")) {
                    iconEquipment = !isSelected ? ContextCompat.getDrawable(context, R.drawable.icon_economy_class_inactive) : DrawableLoader.getDrawable(R.drawable.icon_economy_class_active);
                } else if (item.getCrewClass().equals("business")) {
                    iconEquipment = !isSelected ? ContextCompat.getDrawable(context, R.drawable.icon_business_class_inactive) : DrawableLoader.getDrawable(R.drawable.icon_business_class_active);
                } else if (item.getCrewClass().equals("comfort")) {
                    iconEquipment = !isSelected ? ContextCompat.getDrawable(context, R.drawable.icon_family_class_inactive) : DrawableLoader.getDrawable(R.drawable.icon_family_class_active);
                } else if (item.getCrewClass().equals("cargo")) {
                    iconEquipment = !isSelected ? ContextCompat.getDrawable(context, R.drawable.icon_freight_class_inactive) : DrawableLoader.getDrawable(R.drawable.icon_freight_class_active);
                } else {
                    // Any class that matches none of the four names above falls back to the
                    // economy icons.
                    iconEquipment = isSelected ? DrawableLoader.getDrawable(R.drawable.icon_economy_class_active) : ContextCompat.getDrawable(context, R.drawable.icon_economy_class_inactive);
                }
                holder.crewIcon.setImageDrawable(iconEquipment);
            }
        }

        private void deselect(CrewTypeViewHolder holder) {
            holder.titleView.setTextColor(ResourcesCompat.getColor(holder.rootView.getContext().getResources(), R.color.secondary_text_color, holder.rootView.getContext().getTheme()));
            holder.subtitleView.setTextColor(ResourcesCompat.getColor(holder.rootView.getContext().getResources(), R.color.secondary_text_color, holder.rootView.getContext().getTheme()));
            holder.radioButton.setImageResource(R.drawable.icon_radio_button_inactive);
            // Unselected rows dim the crew image to 30% opacity, and select restores it to full.
            holder.crewImage.setAlpha((float) 0.3);
            updateIcon(holder, false);
        }
    }
}
