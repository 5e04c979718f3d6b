/*
 * Keeps the order the user is still composing, as an ordered list of address slots plus tariff,
 * time, comment, flags and payment choice, and presents it through OrderSummary as an order that
 * does not exist yet. Slot 0 is the pickup, the last slot is the destination, and the slots
 * between are stops, so the stop methods shift the caller's index by one. Payment type, crew
 * group, route limit and whether destinations are used are not stored here; they are read from
 * singletons on each call. OrderRequest reads the draft once, skipping null slots, to build the
 * request body.
 */
package ru.zenrenix.taxophone.provider.order3;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewType;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.provider.order.model.address.BaseAddress;
import ru.zenrenix.taxophone.provider.order.settings.OrderSettings;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.timezone.model.TimeZoneInfo;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;

public class OrderDraft implements OrderSummary {
    private boolean editable = true;

    private List<AddressDraft> addresses = new ArrayList<>();
    private Crew tariff;
    /**
     * Defaults to the moment the draft is created. setDate stores TimeZoneManager's converted
     * value, not the argument itself.
     */
    private Date date = new Date();
    private String comment;
    private String type = "new";
    private boolean preorder;
    private TimeZoneInfo paymentMethod;
    /**
     * Set to true only by setFirstAddress; the other address setters leave it alone, and only
     * setChanged clears it.
     */
    private boolean changed;
    private String extraInfo;
    private boolean autoSearch;

    public String getFormattedDate() {
        // Formats in the JVM default time zone as 14 digits, from year down to seconds, with no
        // separators.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
    }

    @Override
    public long getId() {
        // Always 0, and getStatus is always UNCREATED, so a draft reports no id and the uncreated
        // state through OrderSummary.
        return 0;
    }

    @Override
    public OrderStatus getStatus() {
        return OrderStatus.UNCREATED;
    }

    @Override
    public Crew getCrew() {
        return null;
    }

    @Override
    public BaseAddress getStartAddress() {
        return getFirstAddress();
    }

    @Override
    public BaseAddress getDestination() {
        return getLastAddress();
    }

    @Override
    public boolean hasCrew() {
        return false;
    }

    public Crew getTariff() {
        return tariff;
    }

    public boolean isEditable() {
        return editable;
    }

    public Date getDate() {
        return date;
    }

    public List<AddressDraft> getAddresses() {
        return addresses;
    }

    @Override
    public String getArrivalText() {
        return null;
    }

    public String getSubtitle() {
        return null;
    }

    public boolean isReadOnly() {
        return !editable;
    }

    public AddressDraft getFirstAddress() {
        if (addresses.size() > 0) {
            return addresses.get(0);
        }
        return null;
    }

    public AddressDraft getLastAddress() {
        // With a single address there is no destination, so this returns null rather than the
        // pickup.
        if (addresses.size() > 1) {
            return addresses.get(addresses.size() - 1);
        }
        return null;
    }

    public AddressDraft getNextAddress(int index) {
        // slot 0 holds the first address, stop indices start after it
        final int realIndex = index + 1;
        if (addresses.size() > 1 && realIndex < addresses.size()) {
            return addresses.get(realIndex);
        }
        return null;
    }

    public int getStopCount() {
        // Returns 0 when destinations are off. Otherwise it returns size minus one, floored at 1:
        // 3 slots give 2, while 1 or 0 slots give 1.
        if (!OrderSettings.isUseDestination()){
            return 0;
        }
        final int stopCount = addresses.size() - 1;
        return (stopCount < 1 ? 1 : stopCount);
    }

    private boolean hasMultipleStops() {
        return ((getStopCount() >= 2) || (getLastAddress() != null && !TextUtils.isEmpty(getLastAddress().getText())));
    }

    public int getAddressCount() {
        // Counts the pickup plus the stops, and the stops count only when hasMultipleStops holds.
        // [A, B] with B text gives 1 + 1 = 2, [A] alone gives 0 + 1 = 1, and [A, B] with empty B
        // text gives 1, since a single stop with a blank destination is not counted.
        int result = 0;

        if (hasMultipleStops()) {
            result = getStopCount();
        }

        if (getFirstAddress() != null) {
            result++;
        }

        return result;
    }

    @Override
    public String getState() {
        return type;
    }

    public int getOrderLimit() {
        return OrderRepository.getInstance().getRouteLimit();
    }

    @Override
    public String getStateDescription() {
        return TaxophoneApplication.getInstance().getString(R.string.order_state_null_desc);
    }

    public String getComment() {

        // Never returns null, so OrderRequest always gets at least an empty string.
        return (comment == null ? "" : comment);
    }

    @Override
    public int getPaymentType() {
        return PaymentManager.getInstance().getPaymentSettings().getPaymentType();
    }

    /**
     * True while the draft is in auto search, so set_crew goes with crew id 0.
     */
    public boolean isAnyCrew() {
        return autoSearch;
    }

    public TimeZoneInfo getPaymentMethod() {
        return paymentMethod;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public boolean isChanged() {
        return changed;
    }

    public void putAddress(int index, AddressDraft address) {
        // An index outside the list, including a negative one, appends instead of replacing.
        if (index < 0 || index >= addresses.size()) {
            addresses.add(address);
        } else {
            addresses.set(index, address);
        }
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDate(Date date) {
        this.date = TimeZoneManager.getInstance().convertDate(date);
    }

    public void setAddresses(List<AddressDraft> addresses) {
        this.addresses = addresses;
    }

    public void setTariff(Crew tariff) {
        this.tariff = tariff;
    }

    public void setPaymentMethod(TimeZoneInfo paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setFirstAddress(AddressDraft address) {
        // The entrance is carried over only when both texts are non-null and exactly equal, the
        // old entrance is non-empty and the new one is empty.
        final AddressDraft first = getFirstAddress();
        //восстанавливаем подъезд, если он не был задан
        if (address != null && address.getText() != null && first != null && first.getText() != null
                && address.getText().equals(first.getText())
                && !TextUtils.isEmpty(first.getEntrance())
                && TextUtils.isEmpty(address.getEntrance())) {
            address.setEntrance(first.getEntrance());
        }
        // Slot 0 is replaced rather than shifted, so stops keep their positions, and the draft is
        // then marked changed.
        if (addresses.size() == 0) {
            addresses.add(0, address);
        } else {
            addresses.set(0, address);
        }
        changed = true;
    }

    public void insertAddress(AddressDraft address, int index) {
        final int realIndex = index + 1;
        // Replaces rather than inserts when the slot already exists. A slot past the end is
        // reached by padding with nulls: with 1 slot and index 2, realIndex is 3, so slots 1 to 3
        // are added as null and slot 3 is then set.
        if (realIndex == addresses.size()) {
            addresses.add(address);
        } else {
            while (realIndex >= addresses.size()) {
                addresses.add(null);
            }
            addresses.set(realIndex, address);
        }
    }

    public void setPreorder(boolean preorder) {
        this.preorder = preorder;
    }

    /**
     * A draft whose time is not "now" (the pre-order switch makes it read-only) is a pre-order.
     */
    public boolean isPreorder() {
        return preorder || !editable;
    }

    public void removeAddress(int index) {
        final int realIndex = index + 1;
        // Only index -1 on a one-slot list gets here, and the pickup slot is nulled so the list
        // keeps its size. Index -1 on a longer list removes the pickup, and an index past the last
        // stop does nothing.
        if (realIndex == 0 && realIndex == addresses.size() - 1) {
            addresses.set(realIndex, null);
        } else {
            if (realIndex < addresses.size()) {
                addresses.remove(realIndex);
            }
        }
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setLastAddress(AddressDraft address) {
        // An empty list first gets a blank placeholder pickup, so the result is [blank, address].
        // One slot gives [pickup, address], and two or more slots replace the last one.
        if (addresses.size() == 0) {
            addresses.add(new AddressDraft());
        } else if (addresses.size() != 1) {
            addresses.set(addresses.size() - 1, address);
            return;
        }
        addresses.add(address);
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void addAddress(AddressDraft address) {
        addresses.add(address);
    }

    public void setAutoSearch(boolean autoSearch) {
        this.autoSearch = autoSearch;
    }

    /**
     * A draft has no crew group of its own; the crew type chosen for it is used.
     */
    @Override
    public int getCrewGroupId() {
        CrewType crewType = OrderProvider.getInstance().getSelectedCrewType();
        return crewType != null ? crewType.getId() : 0;
    }
}
