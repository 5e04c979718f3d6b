/*
 * Stores an order address as one string plus latitude and longitude, which Gson and Java
 * serialization carry. The entrance sits inside the string after a " *" marker. The AddressDraft
 * constructor builds the string from street, city and entrance. getCleanAddress turns the marker
 * back into ", " and squeezes spaces. getDisplayAddress shortens the clean text for display, using
 * the first city from CityRepository that appears in it, and for DEPARTURE it re-adds the part
 * from '*' on.
 */
package ru.zenrenix.taxophone.provider.order.model.address;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.city.model.City;

public class OrderAddress extends BaseAddress implements Serializable {

	@SerializedName("address") private String address = "";
	@SerializedName("lat") private double latitude;
	@SerializedName("lon") private double longitude;

	public OrderAddress() {
	}

	public OrderAddress(AddressDraft addressDraft) {
		// Either "" or ", " followed by the draft's city.
		String city = TextUtils.isEmpty(addressDraft.getAddress()) ? "" : ", " + addressDraft.getAddress();
		String entrance = addressDraft.getEntrance();

		if (!TextUtils.isEmpty(entrance)) {
			// Formats the entrance with the abbreviation resource, then turns each ", " into " *",
			// so getEntrance and normalizeAddress can find the entrance again.
			entrance = markEntrance(TaxophoneApplication.getInstance().getString(R.string.entrance_abbreviation, entrance));
		} else {
			entrance = "";
		}

		String street = TextUtils.isEmpty(addressDraft.getText()) ? "" : addressDraft.getText();
		address = street + city + entrance;

		longitude = addressDraft.getLongitude();
		latitude = addressDraft.getLatitude();
	}

	private String markEntrance(String addressWithEntrance) {
		return addressWithEntrance.replace(", ", " *");
	}

	/**
	 * Removes , ( ) and /, splits on whitespace and compares each whole token case-insensitively.
	 * For example, "Moscow, Lenina 5" contains "moscow" but not "Mos". A containsText with a space
	 * inside never matches.
	 */
	public static boolean containsWord(String mainText, String containsText) {
		if (TextUtils.isEmpty(mainText) || TextUtils.isEmpty(containsText)) {
			return false;
		}

		mainText = mainText.replaceAll("[,()/]", "");

		StringTokenizer t = new StringTokenizer(mainText);

		while (t.hasMoreElements()) {
			String word = t.nextToken().trim();

			if (word.equalsIgnoreCase(containsText)) {
				return true;
			}
		}

		return false;
	}

	private String normalizeAddress(String address) {
		// For example, "Lenina 5, Moscow *p 2" becomes "Lenina 5, Moscow, p 2".
		return address.replace(" *", ", ").replaceAll("\\s{2,}", " ").trim();
	}

	@Override
	public String getText() {
		return getCleanAddress();
	}

	@Override
	public String getAddress() {
		// Always null, because the city is kept inside the single address string.
		return null;
	}

	public String getCleanAddress() {
		return normalizeAddress(address);
	}

	/**
	 * Returns the raw text after the first " *", or "" when there is no marker.
	 */
	String getEntrance() {
		if (address.contains(" *")) {
			return address.substring(address.indexOf(" *") + 2);
		} else {
			return "";
		}
	}

	public enum AddressType {
		DEPARTURE,
		ARRIVAL,
	}

	public String getDisplayAddress(AddressType addressType) {
		// For DEPARTURE only, this takes the raw text from the first '*' to the end. cleanText
		// later drops the '*' itself.
		String addiction = null;
		if (!TextUtils.isEmpty(address) && addressType == AddressType.DEPARTURE) {
			if (address.contains("*")) {
				int startingIndex = address.indexOf("*");
				if (startingIndex != -1) {
					addiction = address.substring(startingIndex).trim();
				}
			}
		}

		String addr = getCleanAddress();
		if (TextUtils.isEmpty(addr)) {
			// Empty text returns the empty-address placeholder string.
			return TaxophoneApplication.getInstance().getString(R.string.orders_activity_empty_address);
		}

		String city = getMatchingCity();
		if (!TextUtils.isEmpty(city)) {
			String shortAddress = "";
			// The shortening rules are tried in order. With a bracketed part, "Lenina 5 (Moscow),
			// b1" becomes "Lenina 5 , b1", and cleanText later makes it "Lenina 5, b1".
			if (hasBracketedPart(addr)) {
				shortAddress = addr.replaceAll("\\([^()]+\\)", "").trim();
			} else if (isSlashFormat(addr)) {
				// Removes the part between the two slashes and an optional comma after it. For
				// example, "Lenina 5, /Moscow/, b1" ends as "Lenina 5, b1".
				shortAddress = addr.replaceAll("/[^/]+/,?", "").trim();
			} else if (addr.toLowerCase().contains(city.toLowerCase())) {
				// The city appears later in the text, so the text before it is kept. For example,
				// "Lenina 5, Moscow" gives "Lenina 5,", and stripTrailingComma then gives "Lenina
				// 5".
				int cityNameBeginIndex = addr.toLowerCase().indexOf(city.toLowerCase());

				if (cityNameBeginIndex != 0) {
					shortAddress = addr.substring(0, cityNameBeginIndex).trim();
				} else {
					// With the city first, the text between the first and last comma is kept. For
					// example, "Moscow, Lenina 5, b1" gives "Lenina 5". With only one comma, the
					// text after it is kept.
					int separatorIndex = addr.lastIndexOf(",");

					// If there is no comma at all, both indexes are -1, so shortAddress stays "".
					if (separatorIndex != addr.indexOf(",")) {
						shortAddress = addr.substring(addr.indexOf(",") + 1, addr.lastIndexOf(",")).trim();
					} else if (separatorIndex != -1) {
						shortAddress = addr.substring(separatorIndex + 1).trim();
					}
				}
			}
			addr = shortAddress;
		} else {
			// When no known city is found, the clean text is returned as is, with no DEPARTURE
			// suffix and no cleanText.
			return addr;
		}

		if (!TextUtils.isEmpty(addiction)) {
			addr += " " + addiction;
		}

		// Removes one trailing comma; input of length 0 or 1 gives "".
		addr = stripTrailingComma(addr);
		addr = cleanText(addr);

		return addr;
	}

	/**
	 * Keeps only letters and digits of any script, whitespace and . , / - and tightens the spacing
	 * around them. For example, "Lenina 5 , b - 2" becomes "Lenina 5, b-2".
	 */
	private String cleanText(String address) {
		if (TextUtils.isEmpty(address))
			return "";

		return address
			.replaceAll("[^\\p{L}\\p{N}\\s.,/-]", "")
			.replaceAll("\\s{2,}", " ")
			.replaceAll("\\s+,", ",")
			.replaceAll("\\s+\\.", ".")
			.replaceAll("\\s+-\\s+", "-");
	}

	private static boolean hasBracketedPart(String address) {
		// Needs text before "(", non-empty contents without nested brackets, and at least one
		// character after ")". A bracket at the very end does not match.
		return Pattern.compile("[^(]+\\([^()]+?\\).+", Pattern.CASE_INSENSITIVE).matcher(address).matches();
	}

	private static boolean isSlashFormat(String address) {
		// With matches() and [^/]+ in each part, the text must have exactly two slashes with text
		// before, between and after them. "a/b/c" matches; "a/b/c/d" does not.
		return Pattern.compile("^[^/]+/[^/]+?/[^/]+", Pattern.CASE_INSENSITIVE).matcher(address).matches();
	}

	private String stripTrailingComma(String address) {
		if (TextUtils.isEmpty(address) || address.length() == 1)
			return "";

		String comma = ",";

		if (address.trim().endsWith(comma)) {
			address = address.substring(0, address.length() - 1).trim();
		}

		return address;
	}

	@Override
	public double getLatitude() {
		return latitude;
	}

	@Override
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	@Override
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getMatchingCity() {
		// Returns the name of the first city, in repository order, that containsWord finds in the
		// clean text. Returns "" for empty text or when no city matches.
		String addr = getCleanAddress();
		if (TextUtils.isEmpty(addr)) {
			return "";
		}

		for (City city : CityRepository.getInstance().getCities(true)) {
			String cityName = city.getName();

			if (containsWord(addr, cityName)) {
				return cityName;
			}
		}

		return "";
	}


	/**
	 * Удаляем дополнительную (скобочную) часть адреса «пушкина, 1  * (Базовая)» →  «пушкина, 1»
	 */
	public void stripBracketSuffix() {
		// The address is trimmed even when no suffix is removed. The suffix is removed only when
		// the whole string ends with " * (" followed by letters or spaces and ")". replaceAll then
		// drops every such group in the string.
		address = address.trim();
		String baseRussianPatterForBraces = "\\p{L}\\s";

		String patternString = "^.*" + "\\s\\*\\s\\(" + "[" + baseRussianPatterForBraces + "]+" + "\\)" + "$";
		Pattern bracesRegexp = Pattern.compile(patternString, Pattern.UNICODE_CASE);
		Matcher m = bracesRegexp.matcher(address);
		if (m.matches()) address = address.replaceAll("\\s\\*\\s\\(" + "[" + baseRussianPatterForBraces + "]+" + "\\)", "");
	}

	@Override
	public boolean hasCoordinates() {
		// Latitude and longitude both exactly 0 count as "no coordinates".
		return (latitude != 0) || (longitude != 0);
	}
}
