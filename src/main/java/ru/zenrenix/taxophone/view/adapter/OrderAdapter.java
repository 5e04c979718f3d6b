/*
 * Shows a list of taxi orders, each row with a crew photo or tariff icon, a car number or price, a
 * status line and the pickup and destination addresses. setOrders swaps the list and redraws. Each
 * row's OrderViewHolder.bind fills these four areas in turn. Crew photos come from CrewManager on
 * an IO thread and are applied on the main thread. A view tag holding the Crew stops a recycled
 * row from taking a stale photo. Every pending photo load is kept in one CompositeDisposable,
 * which dispose() clears.
 */
package ru.zenrenix.taxophone.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.DateConverter;
import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.provider.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewType;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.BaseAddress;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.provider.order3.OrderSummary;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.view.adapter.base.BaseListAdapter;

public class OrderAdapter extends BaseListAdapter {

    /**
     * Replaced as a whole by setOrders; getItemCount calls size() on it, so it must not be null.
     */
    private List<OrderSummary> orders = new ArrayList<>();
    /**
     * Used for colours, strings and cost formatting in the view holders.
     */
    private Context context;
    /**
     * Holds every photo subscription started by the two load methods until dispose() clears them.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    public OrderAdapter(Context context) {

        this.context = context;
    }

    /**
     * Called by bindCrew when the crew's source time is empty. The photo is fetched off the main
     * thread, and the result goes to applyImageOrPlaceholder.
     */
    private void loadImage(Crew crewInfo, CrewType distance, ImageView imageView) {

        // Tag the view with this exact Crew before loading, so the callback can tell whether the
        // view still shows this crew.
        imageView.setTag(R.id.crew_img, crewInfo);
        io.reactivex.disposables.Disposable disposable = CrewManager.getInstance().loadCrewPhoto(crewInfo)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(crewInf -> {
                    // Reference comparison: if the row was rebound to another crew, or
                    // resetCrewImage cleared the tag, the late result is dropped instead of
                    // overwriting the new content.
                    if (imageView.getTag(R.id.crew_img) == crewInfo) {
                        applyImageOrPlaceholder(crewInfo, distance, imageView, crewInf);
                    }
                }, ErrorLogger.getInstance()::log);
        disposables.add(disposable);
    }

    /**
     * Sets the image only when crewInfo's source time is non-null. It decodes the loaded crewInf's
     * source time as Base64 bytes, and Glide shows the tariff icon as a placeholder. A null source
     * time leaves the view unchanged.
     */
    private static void applyImage(Crew crewInfo, CrewType distance, ImageView imageView, Crew crewInf) throws Exception {
        String time = crewInfo.getSourceTime();
        if (time != null) {
            Glide.with(TaxophoneApplication.getInstance()).load(Base64.decode(crewInf.getSourceTime(), Base64.DEFAULT))
                    .asBitmap()
                    .centerCrop()
                    .placeholder(Crew.getTariffIcon(distance))
                    .into(imageView);
        }
    }

    /**
     * Called by bindCrew when the crew's source time is non-empty. It mirrors loadImage, but the
     * result goes to applyImage.
     */
    private void loadImageOrPlaceholder(Crew crewInfo, CrewType distance, ImageView imageView) {

        imageView.setTag(R.id.crew_img, crewInfo);
        io.reactivex.disposables.Disposable disposable = CrewManager.getInstance().loadCrewPhoto(crewInfo)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(crewInf -> {
                    // Same identity check as in loadImage, so a recycled row ignores photos meant
                    // for an earlier crew.
                    if (imageView.getTag(R.id.crew_img) == crewInfo) {
                        applyImage(crewInfo, distance, imageView, crewInf);
                    }
                }, ErrorLogger.getInstance()::log);
        disposables.add(disposable);
    }

    /**
     * Shows the decoded photo when crewInfo has a non-empty source time. Otherwise it shows the
     * tariff icon directly, so the view is never left with an older image.
     */
    private static void applyImageOrPlaceholder(Crew crewInfo, CrewType distance, ImageView imageView, Crew crewInf) throws Exception {
        if (!TextUtils.isEmpty(crewInfo.getSourceTime())) {
            Glide.with(TaxophoneApplication.getInstance()).load(Base64.decode(crewInf.getSourceTime(), Base64.DEFAULT))
                    .asBitmap()
                    .centerCrop()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT)
                    .placeholder(Crew.getTariffIcon(distance))
                    .into(imageView);
        } else {
            imageView.setImageDrawable(Crew.getTariffIcon(distance));
        }
    }

    @Override
    public int getItemCount() {

        return orders.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createOrderViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindOrder((OrderViewHolder) holder, position);
    }

    /**
     * Keeps the given list reference and redraws every row.
     */
    public void setOrders(List<OrderSummary> orders) {

        this.orders = orders;
        notifyDataSetChanged();
    }

    public void bindOrder(OrderViewHolder holder, int position) {

        holder.bind(orders.get(position), position);
    }

    public OrderViewHolder createOrderViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_orders, parent, false);

        return new OrderViewHolder(view);
    }

    /**
     * Disposes every pending photo load; CompositeDisposable.clear leaves the container usable for
     * later loads.
     */
    public void dispose() {
        disposables.clear();
    }

    /**
     * Binds one order row; the views are looked up once here and reused when RecyclerView recycles
     * the holder.
     */
    class OrderViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup rowView;
        private TextView crewDescription;
        private TextView orderState;
        private TextView orderStateComment;
        private ImageView crewImage;
        private TextView addressFromTitle;
        private TextView addressFromSubtitle;
        private TextView addressToTitle;
        private TextView addressToSubtitle;

        OrderViewHolder(View itemView) {
            super(itemView);

            rowView = (ViewGroup) itemView.findViewById(R.id.item_orders_view);
            crewImage = (ImageView) itemView.findViewById(R.id.crew_img);
            crewDescription = (TextView) itemView.findViewById(R.id.crew_desc);
            orderState = (TextView) itemView.findViewById(R.id.order_state);
            orderStateComment = (TextView) itemView.findViewById(R.id.order_state_comment);
            addressFromTitle = (TextView) itemView.findViewById(R.id.address_from_title);
            addressFromSubtitle = (TextView) itemView.findViewById(R.id.address_from_subtitle);
            addressToTitle = (TextView) itemView.findViewById(R.id.address_to_title);
            addressToSubtitle = (TextView) itemView.findViewById(R.id.address_to_subtitle);
        }

        /**
         * Shows the current tariff icon centred. Clearing the tag makes any photo still loading
         * for this view be ignored.
         */
        private void resetCrewImage() {
            crewImage.setScaleType(ImageView.ScaleType.CENTER);
            crewImage.setTag(R.id.crew_img, null);
            crewImage.setImageDrawable(Crew.getCurrentTariffIcon());
        }

        /**
         * With a crew, the photo path depends on isCrewPhotoEnabled and on whether the source time
         * is empty. The car number is then shown in the primary text colour. When getCrew returns
         * null, the image and description are left as they were.
         */
        private void bindCrew(OrderSummary order) {
            Crew crewInfo = order.getCrew();
            CrewType distance = OrderProvider.getInstance().getCrewType(order.getCrewGroupId());
            if (crewInfo != null) {
                if (CrewManager.getInstance().isCrewPhotoEnabled()) {
                    crewImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    if (!TextUtils.isEmpty(crewInfo.getSourceTime())) {
                        loadImageOrPlaceholder(crewInfo, distance, crewImage);
                    } else {
                        loadImage(crewInfo, distance, crewImage);
                    }
                } else {
                    resetCrewImage();
                }
                crewDescription.setText(crewInfo.getCarNumber());
                crewDescription.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                crewDescription.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Used for orders without a crew. The icon is reset and the price is shown in the accent
         * colour when the crew type's cost is above zero. With no crew type or a cost of 0, the
         * description is cleared and made INVISIBLE, so it still takes up space.
         */
        private void bindDistance(OrderSummary order) {
            CrewType distance = OrderProvider.getInstance().getCrewType(order.getCrewGroupId());
            resetCrewImage();
            if (distance != null && distance.getCost() > 0) {
                this.crewDescription.setText(PaymentManager.getInstance().formatCost(distance.getCost(), context));
                this.crewDescription.setTextColor(ContextCompat.getColor(context, R.color.accent));
                this.crewDescription.setVisibility(View.VISIBLE);
            } else {
                this.crewDescription.setText(null);
                this.crewDescription.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * A "new" order that is not a preorder shows the elapsed-time label. Its comment comes
         * from DateConverter for Order instances and is the arrival text for other summaries.
         * "crew_assigned" shows the same label with the arrival text. Every other state, including
         * a "new" preorder, shows the state description and hides the comment with GONE.
         */
        private void bindStatus(OrderSummary order) {
            String orderStatus = order.getState();
            if ("new".equals(orderStatus) && !order.isPreorder()) {
                orderState.setText(context.getString(R.string.available_crews_status_elapsed_time));
                if (order instanceof Order) {
                    orderStateComment.setText(DateConverter.formatOrderTime((Order) order));
                } else {
                    orderStateComment.setText(order.getArrivalText());
                }
                orderStateComment.setVisibility(View.VISIBLE);
            } else if ("crew_assigned".equals(orderStatus)) {
                orderState.setText(context.getString(R.string.available_crews_status_elapsed_time));
                orderStateComment.setText(order.getArrivalText());
                orderStateComment.setVisibility(View.VISIBLE);
            } else {
                orderState.setText(order.getStateDescription());
                orderStateComment.setVisibility(View.GONE);
            }
        }

        /**
         * Each address's title is its text, or the empty-address string when the address is null
         * or its text is empty. The full-address subtitle is shown only while the order is
         * UNCREATED.
         */
        private void bindAddresses(OrderSummary order) {
            BaseAddress from = order.getStartAddress();
            if (from != null && !TextUtils.isEmpty(from.getText())) {
                addressFromTitle.setText(from.getText());
                if (OrderSummary.OrderStatus.UNCREATED.equals(order.getStatus())) {
                    addressFromSubtitle.setText(from.getAddress());
                    addressFromSubtitle.setVisibility(View.VISIBLE);
                } else {
                    addressFromSubtitle.setVisibility(View.GONE);
                }
            } else {
                addressFromTitle.setText(context.getString(R.string.orders_activity_empty_address));
                addressFromSubtitle.setVisibility(View.GONE);
            }

            BaseAddress to = order.getDestination();
            if (to != null && !TextUtils.isEmpty(to.getText())) {
                addressToTitle.setText(to.getText());
                if (OrderSummary.OrderStatus.UNCREATED.equals(order.getStatus())) {
                    addressToSubtitle.setText(to.getAddress());
                    addressToSubtitle.setVisibility(View.VISIBLE);
                } else {
                    addressToSubtitle.setVisibility(View.GONE);
                }
            } else {
                addressToTitle.setText(context.getString(R.string.orders_activity_empty_address));
                addressToSubtitle.setVisibility(View.GONE);
            }
        }

        /**
         * All four address lines turn accent-coloured when OrderRepository's isOrderAllowed
         * accepts this order, and use the primary text colour otherwise.
         */
        private void bindAddressColors(OrderSummary order) {
            boolean isCurrentOrder = OrderRepository.getInstance().isOrderAllowed(order);
            int colorPrimary = isCurrentOrder ? ContextCompat.getColor(context, R.color.accent)
                    : ContextCompat.getColor(context, R.color.primary_text_color);
            addressFromTitle.setTextColor(colorPrimary);
            addressFromSubtitle.setTextColor(colorPrimary);
            addressToTitle.setTextColor(colorPrimary);
            addressToSubtitle.setTextColor(colorPrimary);
        }

        /**
         * Exactly one of bindCrew and bindDistance runs, chosen by hasCrew. The status and address
         * steps then overwrite their own views. The row view and position go last to the base
         * class's bindItemView.
         */
        void bind(OrderSummary order, int position) {
            if (order.hasCrew()) {
                bindCrew(order);
            } else {
                bindDistance(order);
            }
            bindStatus(order);
            bindAddresses(order);
            bindAddressColors(order);
            bindItemView(rowView, position);
        }
    }
}
