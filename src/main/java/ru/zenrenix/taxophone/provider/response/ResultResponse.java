/*
 * The result of a server call read by Gson. A code of 0, including a missing code field, means
 * success.
 */
package ru.zenrenix.taxophone.provider.response;

import com.google.gson.annotations.SerializedName;

public class ResultResponse {

	public boolean isSuccess() {
		return code == 0;
	}

	@SuppressWarnings("unused")
	// used for Gson deserialization	
	public ResultResponse() {

	}

	@SerializedName("code") public int code;

}
