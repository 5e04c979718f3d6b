package ru.zenrenix.taxophone.provider.response;

import com.google.gson.annotations.SerializedName;

/**
 * Gson request body carrying crew_id and order_id.
 */
public class CrewOrderRequest {

	@SuppressWarnings("unused")
	// used for Gson serialization	
	public CrewOrderRequest() {

	}

	@SuppressWarnings("unused")
	// used for Gson serialization
	@SerializedName("crew_id")
	public int crewId;

	@SuppressWarnings("unused")
	// used for Gson serialization	
	@SerializedName("order_id")
	public int orderId;
	
	/**
	 * Transient, so Gson never sends it.
	 */
	@SuppressWarnings("unused")
	// not used for Gson serialization
	public transient String note;
}
