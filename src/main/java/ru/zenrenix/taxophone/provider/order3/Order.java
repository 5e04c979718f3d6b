/*
 * An order as the client app shows it, copied field by field from a server OrderData. It
 * implements OrderSummary for display and Comparable for sorting. Times are server strings in the
 * form yyyyMMddHHmmss; they are converted to local time through TimeZoneManager. The state string
 * selects the description text and feeds the isFinished-style checks. The first address is the
 * start, and the last address is the destination only when there are at least two. timeZoneInfo
 * and cancelReason are set only through their setters.
 */
package ru.zenrenix.taxophone.provider.order3;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.cancel.model.CancelReason;
import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.provider.crew.model.CrewResponse;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.order.model.address.BaseAddress;
import ru.zenrenix.taxophone.provider.order.model.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order.model.order.data.OrderData;
import ru.zenrenix.taxophone.provider.order.model.order.data.OrderState;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.timezone.model.TimeZoneInfo;
import ru.zenrenix.taxophone.utils.DateConverter;

public class Order implements Comparable, OrderSummary {

	public Order() {
	}

	public Order(OrderData orderData) {
		this();
		this.id = orderData.getId();
		this.sourceTime = orderData.getSourceTime();
		this.createdTime = orderData.getCreatedTime();
		// orderTime starts as the source time; setOrderTime can change it later.
		this.orderTime = orderData.getSourceTime();
		this.preorder = orderData.isPreorder();
		this.active = orderData.isActive();
		this.note = orderData.getNote();
		this.addresses = orderData.getAddresses();
		this.stateId = orderData.getStateInfo().getStateId();
		this.price = orderData.getStateInfo().getPrice();
		this.contactName = orderData.getContactName();
		this.state = orderData.getState();
		this.tariffInfo = orderData.getTariffInfo();
		// A null crew stays null; otherwise a new Crew is built from the data.
		this.crew = orderData.getCrew() == null ? null : new Crew(orderData.getCrew());
		this.paymentType = orderData.getPaymentType();
		this.preorderMinutes = orderData.getPreorderMinutes();
		this.cancelComment = orderData.getCancelComment();
		this.orderState = orderData.getOrderState();
		this.extraIds = orderData.getExtraIds();
		this.tariffName = orderData.getTariffName();
		this.extraInfo = orderData.getExtraInfo();
		this.orderLimit = orderData.getOrderLimit();
		this.crewResponse = orderData.getCrewResponse();
		this.clientTypeId = orderData.getClientTypeId();
		this.durationSeconds = orderData.getDurationSeconds();
		this.distance = orderData.getDistance();

	}

	private long id;
	private String sourceTime;
	private String createdTime;
	private String orderTime;
	private boolean preorder;
	private boolean active;
	private String note;
	private List<OrderAddress> addresses = new ArrayList<>();
	private long stateId;
	private double price;
	private String contactName;
	private String state;
	private String tariffInfo;
	private Crew crew;
	private int paymentType;
	private int preorderMinutes;
	private CancelReason cancelReason;
	private String cancelComment;
	private List<Integer> extraIds;
	private String tariffName;
	private String extraInfo;
	private int orderLimit;
	private CrewResponse crewResponse;
	private int clientTypeId;
	private long durationSeconds;
	private double distance;

	private TimeZoneInfo timeZoneInfo;
	private OrderState orderState;

	/**
	 * Each call builds a new unmodifiable list. "crew_at_place" and "driver_refused" are also in
	 * getActiveStates.
	 */
	public static List<String> getInProgressStates() {
		return Collections.unmodifiableList(new ArrayList<String>() {
			{
				add("crew_at_place");
				add("client_inside");
				add("calc_completed");
				add("pay_type_defined");
				add("finished");
				add("aborted");
				add("driver_refused");
			}
		});
	}

	public static List<String> getActiveStates() {
		return Collections.unmodifiableList(new ArrayList<String>() {
			{
				add("new");
				add("in_queue");
				add("crew_assigned");
				add("crew_at_place");
				add("waiting_confirm");
				add("driver_refused");
			}
		});
	}

	public CancelReason getCancelReason() {
		return cancelReason;
	}


	/**
	 * True once the current time is past the order time minus preorderMinutes. For example, an
	 * order at 14:00 local with preorderMinutes 30 is overdue from 13:30. Non-preorders, and order
	 * times that fail to parse, give false.
	 */
	public boolean isPreorderOverdue() {
		if (!preorder)
			return false;

		try {
			// A formatter is made per call, so no SimpleDateFormat instance is shared between
			// threads. Locale.US keeps the digit parsing fixed.
			SimpleDateFormat sdfServer = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			Date dateOrder = TimeZoneManager.getInstance().toLocalTime(sdfServer.parse(getOrderTime()));

			Calendar calB = Calendar.getInstance();
			calB.setTime(dateOrder);
			calB.add(Calendar.MINUTE, preorderMinutes * -1);

			Calendar calA = Calendar.getInstance();
			return calA.after(calB);
		} catch (ParseException ex) {
			ex.printStackTrace();
		}

		return false;
	}


	public String getTariffName() {
		return tariffName;
	}

	public int getOrderLimit() {
		return orderLimit;
	}

	public CrewResponse getCrewResponse() {
		return crewResponse;
	}

	/**
	 * The crew group of the order's crew track; the default group while no track has come.
	 */
	@Override
	public int getCrewGroupId() {
		// A crew group id of 0 in the crew response also falls back to the default group.
		return crewResponse != null && crewResponse.getCrewGroupId() != 0 ? crewResponse.getCrewGroupId()
				: OrderProvider.getInstance().getDefaultCrewGroupId();
	}

	public String getCancelComment() {
		return cancelComment;
	}

	public int getClientTypeId() {
		return clientTypeId;
	}

	public long getDurationSeconds() {
		return durationSeconds;
	}

	public double getDistance() {
		return distance;
	}

	public TimeZoneInfo getTimeZoneInfo() {
		return timeZoneInfo;
	}

	@Override
	public BaseAddress getStartAddress() {
		return getFirstAddress();
	}

	@Override
	public BaseAddress getDestination() {
		return getLastAddress();
	}

	/**
	 * Non-preorders sort before preorders. Two non-preorders sort by created time, ascending. Two
	 * preorders sort by order time, ascending. If either time fails to parse, the two orders
	 * compare as equal (0).
	 */
	public int compareOrders(Order another) {
		if (!preorder && another.preorder) {
			return -1;
		} else if (preorder && !another.preorder) {
			return 1;
		}

		SimpleDateFormat sdfServer = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

		try {
			if (!preorder && !another.preorder) {
				long createSeconds = sdfServer.parse(createdTime).compareTo(sdfServer.parse(another.getCreatedTime()));
				return createSeconds < 0L ? -1 : (createSeconds == 0L ? 0 : 1);

			} else if (preorder && another.preorder) {
				return sdfServer.parse(orderTime).compareTo(sdfServer.parse(another.getOrderTime()));
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public String getSourceTime() {
		return sourceTime;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setCancelReason(CancelReason cancelReason) {
		this.cancelReason = cancelReason;
	}


	public void setCrew(Crew crew) {
		this.crew = crew;
	}

	public void setTimeZoneInfo(TimeZoneInfo timeZoneInfo) {
		this.timeZoneInfo = timeZoneInfo;
	}

	@Override
	public long getId() {
		return id;
	}

	public List<OrderAddress> getAddresses() {
		return addresses;
	}

	@Override
	public int compareTo(Object another) {
		// An argument that is not an Order throws ClassCastException.
		return compareOrders((Order) another);
	}

	public OrderAddress getFirstAddress() {
		if (addresses != null && addresses.size() > 0) {
			return addresses.get(0);
		}
		return null;
	}

	public OrderAddress getLastAddress() {
		// Needs at least two addresses, so an order with only one address has no destination.
		if (addresses != null && addresses.size() > 1) {
			return addresses.get(addresses.size() - 1);
		}
		return null;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public String getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}

	@Override
	public String getFormattedDate() {
		// Parses the order time, converts it to local time and formats it with the device's date
		// and time formats. A parse failure returns null.
		SimpleDateFormat sdfServer = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		Date date;
		try {
			date = TimeZoneManager.getInstance().toLocalTime(sdfServer.parse(orderTime));
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}

		String d = DateFormat.getDateFormat(TaxophoneApplication.getInstance()).format(date);
		String t = DateFormat.getTimeFormat(TaxophoneApplication.getInstance()).format(date);

		// The date and time are joined by ", " and a line break, so the date line ends with a
		// comma.
		return d + ", " + "\n" + t;
	}

	@Override
	public String getArrivalText() {
		if (!TextUtils.isEmpty(sourceTime)) {

			// Now is shifted to server time, so it can be compared with sourceTime on the same
			// clock.
			Date date = TimeZoneManager.getInstance().toServerTime(new Date());
			long currentDateUtc = date.getTime();
			Date dateArr = DateConverter.parse(sourceTime);

			long arrDate = dateArr.getTime();
			long timeDiff = arrDate - currentDateUtc;

			// Integer division rounds down: 150 s ahead shows 2 minutes. A gap of exactly 60 s or
			// less, or a time already passed, shows the "now" text.
			if (timeDiff > DateUtils.MINUTE_IN_MILLIS) {
				long minutes = timeDiff / DateUtils.MINUTE_IN_MILLIS;
				return TaxophoneApplication.getInstance().getString(R.string.time_minutes_abbr, minutes);

			} else {
				return TaxophoneApplication.getInstance().getString(R.string.available_crews_time_to_arrive_now);
			}
		} else {
			return null;
		}
	}

	@Override
	public boolean isPreorder() {
		return preorder;
	}

	public boolean isActive() {
		return active;
	}

	public long getStateId() {
		return stateId;
	}

	public double getPrice() {
		return price;
	}

	@Override
	public String getState() {
		return state;
	}

	@Override
	public String getStateDescription() {
		int stringId;
		// Switching on a null state throws NullPointerException. Any state not listed gets the
		// "new" description.
		switch (state) {
			case "finished":
				stringId = R.string.order_state_finished_desc;
				break;
			case "calc_completed":
			case "pay_type_defined":
				stringId = R.string.order_state_pay_type_defined_desc;
				break;
            case "aborted":
                stringId = R.string.finish_order_cancelled_warning_msg;
                break;
			case "driver_refused":
				stringId = R.string.order_state_driver_refused_desc;
				break;
			case "in_queue":
				stringId = R.string.order_in_queue;
				break;
			case "waiting_confirm":
				stringId = R.string.available_crews_status_checking_availability;
				break;
			case "crew_assigned":
				stringId = R.string.available_crews_time_to_arrive_now;
				break;
			case "crew_at_place":
				stringId = R.string.available_crews_status_crew_arrived_to_departure_address;
				break;
			case "client_inside":
				stringId = R.string.available_crews_status_on_the_way;
				break;
			case "new":
			default:
				stringId = R.string.order_state_new_desc;
		}
		return TaxophoneApplication.getInstance().getString(stringId);
	}

	public boolean isPayTypeDefined() {
		return "pay_type_defined".equals(state);
	}

	public boolean isFinished() {
		return "finished".equals(state);
	}

	public boolean isAborted() {
		return "aborted".equals(state);
	}

	public boolean isCalculated() {
		// True for calc_completed, pay_type_defined and finished.
		return "calc_completed".equals(state) || "pay_type_defined".equals(state) || "finished".equals(state);
	}

	public String getTariffInfo() {
		return tariffInfo;
	}

	@Override
	public Crew getCrew() {
		return crew;
	}

	@Override
	public boolean hasCrew() {
		return crew != null;
	}

	@Override
	public OrderStatus getStatus() {
		// An Order always reports CREATED.
		return OrderStatus.CREATED;
	}

	@Override
	public int getPaymentType() {
		return paymentType;
	}

	public int getPreorderMinutes()
	{
		return preorderMinutes;
	}
}
