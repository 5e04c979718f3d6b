/*
 * Turns free-form address text into city, street, house and corpus parts, and finds city or street
 * names inside longer strings. parseAddress first takes the corpus suffix from the raw text. It
 * then normalizes the text in a fixed order: non-alphanumerics become spaces, spaces go around
 * digit runs and ignored words are removed. Finally it splits the text into tokens and classifies
 * each one against house, city and star patterns that are built on every call. The city list and
 * default city come from CityRepository, the priority list comes from SearchSettings and the
 * ignored words come from an application string array, so the results depend on that shared
 * configuration.
 */
package ru.zenrenix.taxophone.provider.address.source;

import android.text.TextUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.address.model.GeocodeTitle;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.city.model.City;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.model.address.OrderAddress;

public class AddressParser {

    /**
     * Orders cities by descending name length: names of length 8 and 5 give -3, so the longer one
     * sorts first.
     */
    private static int compareCityByLength(City one, City two) {
        return two.getName().length() - one.getName().length();
    }

    /**
     * Treats patternString as a regular expression, deletes every match, then deletes any "()"
     * left empty; "Lenina (centre)" with pattern "centre" becomes "Lenina ". An empty or null
     * pattern returns the input unchanged.
     */
    static String removeSubstring(String inputString, String patternString) {
        if (!TextUtils.isEmpty(patternString)) {
            return inputString.replaceAll(patternString, "").replaceAll("\\(\\)", "");
        }
        return inputString;
    }

    /**
     * Joins every city name from the repository into one alternation, so names A and B give "A|B",
     * upper-cased to match the upper-cased tokens in parseAddress. With no cities the pattern is
     * empty and matches only an empty string, so no token is taken as a city.
     */
    private static Pattern buildCityPattern() {
        List<City> cities = CityRepository.getInstance().getCities(true);

        String patternString = "";

        for (City city : cities) {
            patternString = patternString + city.getName() + "|";
        }

        if (!patternString.isEmpty()) {
            patternString = patternString.substring(0, patternString.length() - 1);
        }
        return Pattern.compile(patternString.toUpperCase());
    }

    /**
     * A null title returns an empty GeocodeTitle, with no default city and no logging. Trace for
     * "Lenina 10" with no ignored words and no city match: the tokens are "Lenina" and "10";
     * "Lenina" fails the house pattern and becomes the street, while "10" matches it, becomes the
     * house and ends the loop. For "3 15", splitTokens yields "3*" and "15", so "3 " becomes the
     * street and "15" the house.
     */
    static GeocodeTitle parseAddress(String title) {
        GeocodeTitle result = new GeocodeTitle();

        if (title == null) {
            return result;
        }

        // Runs on the raw title because normalization turns separators into spaces and
        // extractHouseSuffix drops spaces: "Lenina 10/2" gives corpus "/2" here, but after
        // normalization the remaining "2" would no longer count as a corpus.
        result.setCorpus(extractHouseSuffix(title));
        title = replaceNonAlphanumeric(title);
        title = insertSpaceBeforeDigits(title);
        title = insertSpaceAfterDigits(title);
        title = removeIgnoredWords(title);
        String[] tokens = splitTokens(title);

        // The city pattern reflects the repository list at the moment of this call.
        Pattern housePattern = buildHouseNumberPattern();
        Pattern cityPattern = buildCityPattern();
        Pattern starPattern = buildStarHousePattern();

        // сначала проверяем на дом
        for (int i = 0; i < tokens.length; i++) {
            if (!tokens[i].isEmpty()) {
                // House and city matching apply only when there are at least two tokens; a lone
                // token such as "15" skips both and becomes the street.
                if (tokens.length > 1) {
                    // The first house-like token, digits plus at most one letter such as "10A",
                    // ends the scan, so any tokens after it are ignored.
                    if (housePattern.matcher(tokens[i]).matches()) {
                        result.setHouse(tokens[i].replaceAll("[^A-Za-zа-яА-Я0-9]", ""));
                        break;
                    } else if (cityPattern.matcher(tokens[i].toUpperCase()).matches()) {
                        result.setCity(tokens[i].replaceAll("[^A-Za-zа-яА-Я0-9]", ""));
                        // A city token is not appended to the street.
                        continue;
                    }
                }

                // Star tokens come from splitTokens, where a leading number was glued to the next
                // word or number. Such a token replaces the street outright, with the star turned
                // back into a space, so "10*Lenina" gives street "10 Lenina". Any other token is
                // appended to the street so far, after a space.
                if (starPattern.matcher(tokens[i]).matches()) {
                    tokens[i] = tokens[i].replace("*", " ");
                } else {
                    if (!TextUtils.isEmpty(result.getStreet())) {
                        tokens[i] = result.getStreet() + " " + tokens[i];
                    }
                }

                result.setStreet(tokens[i]);
            }
        }

        // When a house was found but no street, as with a city name followed by "10", the house
        // number moves into the street and the house is cleared.
        if (!TextUtils.isEmpty(result.getHouse()) && TextUtils.isEmpty(result.getStreet())) {
            result.setStreet(result.getHouse());
            result.setHouse(null);
        }

        City defaultCity = CityRepository.getInstance().getDefaultCity();
        // The default city fills in only when no token matched a city and the repository has a
        // default.
        if (TextUtils.isEmpty(result.getCity()) && defaultCity != null) {
            result.setCity(defaultCity.getName());
        }

        // Keeps the street non-empty whenever a city is known: if every token was dropped, for
        // instance in a title made only of ignored words, the street becomes the city name.
        if (!TextUtils.isEmpty(result.getCity()) && TextUtils.isEmpty(result.getStreet())) {
            result.setStreet(result.getCity());
        }

        ErrorLogger.getInstance().log(
                AddressParser.class,
                "УМНЫЙ ПОИСК",
                "Строка разобрана по токенам, результат: город " + result.getCity() + ", улица " + result.getStreet() + ", дом " + result.getHouse());

        return result;
    }

    private static int compareByLength(String one, String two) {
        return two.length() - one.length();
    }

    /**
     * Tries repository cities longest name first, so a longer name is tested before any shorter
     * one. Only when none of them matches are the configured priority names tried, also longest
     * first. Returns null when neither list matches. Both lists are sorted in place.
     */
    public static String findCityName(String text) {
        List<City> cities = CityRepository.getInstance().getCities(true);
        Collections.sort(cities, cityLengthComparator());

        for (City city : cities) {
            if (!TextUtils.isEmpty(city.getName()) && OrderAddress.containsWord(text, city.getName())) {
                return city.getName();
            }
        }

        List<String> priorityCities = SearchSettings.getPriorityCityList();
        Collections.sort(priorityCities, descendingLengthComparator());

        for (String cityName : priorityCities) {
            if (!TextUtils.isEmpty(cityName) && OrderAddress.containsWord(text, cityName)) {
                return cityName;
            }
        }

        return null;
    }

    private static Pattern buildHouseNumberPattern() {
        return Pattern.compile("[0-9]+[A-Za-zа-яА-Я]?");
    }

    /**
     * Takes the text after the first comma, normalizes it as parseAddress does but without the
     * space after leading digits, and returns its first space-separated token. "City, Lenina5"
     * gives "Lenina" once removeIgnoredWords has trimmed the leading space; if nothing trims it,
     * the first token is empty. Returns null for null input or for text without a comma.
     */
    public static String extractStreetName(String addressLine) {
        if (addressLine != null) {
            int i = addressLine.indexOf(",");
            if (i != -1) {
                addressLine = addressLine.substring(i + 1, addressLine.length());
                addressLine = replaceNonAlphanumeric(addressLine);
                addressLine = insertSpaceBeforeDigits(addressLine);
                addressLine = removeIgnoredWords(addressLine);
                String[] tokens = addressLine.split(" ");
                return tokens[0].trim();
            }
        }

        return null;
    }

    private static Pattern buildStarHousePattern() {
        return Pattern.compile("[0-9]+\\*[A-Za-zа-яА-Я]*");
    }

    /**
     * Splits on both parentheses and returns the piece after the first one: "Lenina (centre) 5"
     * gives "centre". Without "(", or with nothing after it, as in "abc(", the result is an empty
     * string.
     */
    static String extractParenthesized(String tmpLocationName) {
        String curName = "";
        if (tmpLocationName.contains("(")) {
            String curString = tmpLocationName;
            String[] tmpArr = curString.split("[()]");
            if (tmpArr.length > 1) {
                curName = tmpArr[1];
            }
        }
        return curName;
    }

    private static Comparator<String> descendingLengthComparator() {
        return (String one, String two) -> compareByLength(one, two);
    }

    /**
     * Each ignoredWords entry is used as a regex, with case ignored and an optional trailing dot.
     * An entry starting with "-" is deleted wherever it appears, even inside words. Any other
     * entry is deleted only as a whole word bounded by spaces or the string ends, replaced by one
     * space, and the result is trimmed. A null title comes back null.
     */
    static String removeIgnoredWords(String title) {
        String[] ignoredWords = TaxophoneApplication.getInstance().getResources().getStringArray(R.array.ignoredWords);

        if (ignoredWords.length > 0 && title != null) {
            for (String word : ignoredWords) {
                if (word.startsWith("-")) {
                    title = title.replaceAll("(?i)" + word + "\\.?", "");
                } else {
                    title = title.replaceAll("( |^)(?i)" + word + "\\.?( |$)", " ").trim();
                }
            }
        }

        return title;
    }

    private static Comparator<City> cityLengthComparator() {
        return (City one, City two) -> compareCityByLength(one, two);
    }

    /**
     * Replaces each character that is not a letter or digit with one space, so the length stays
     * the same; "10/2" becomes "10 2".
     */
    private static String replaceNonAlphanumeric(String title) {
        StringBuilder sb = new StringBuilder(title);

        for (int i = 0; i < sb.length(); i++) {
            char charAt = sb.charAt(i);
            if (!Character.isLetterOrDigit(charAt)) {
                sb.replace(i, i + 1, " ");
            }
        }

        title = sb.toString();

        return title;
    }

    /**
     * Inserts a space where a digit follows a character that is neither a space nor a digit, so
     * "Lenina10" becomes "Lenina 10". The insert shifts the digit one place right, where its new
     * predecessor is the space, so no second space is added.
     */
    private static String insertSpaceBeforeDigits(String title) {
        StringBuilder sb = new StringBuilder(title);

        for (int i = 1; i < sb.length(); i++) {
            char charAt = sb.charAt(i);
            if (Character.isDigit(charAt) && (sb.charAt(i - 1) != ' ') && (!Character.isDigit(sb.charAt(i - 1)))) {
                sb.insert(i, ' ');
            }
        }

        title = sb.toString();
        return title;
    }

    /**
     * Acts only on a digit run at the very start: "10A Lenina" becomes "10 A Lenina", while
     * "Lenina 10" is unchanged. For a string of digits only, the flag stays false and is tested
     * before charAt, so nothing is read past the end.
     */
    private static String insertSpaceAfterDigits(String title) {
        boolean hasSpaceAfterDigits = false;
        StringBuilder sb = new StringBuilder(title);
        int i = 0;

        while (!hasSpaceAfterDigits && i < sb.length()) {
            char ch = sb.charAt(i);
            if (!Character.isDigit(ch)) {
                hasSpaceAfterDigits = true;
            } else {
                i++;
            }
        }

        if (i > 0 && hasSpaceAfterDigits && sb.charAt(i) != ' ') {
            sb.insert(i, ' ');
        }

        title = sb.toString();
        return title;
    }

    /**
     * Разбитие строки на токены.
     *
     * @return Массив токенов
     */
    private static String[] splitTokens(String title) {
        String[] tokens;

        // When the text starts with two numbers, as in "3 15" or "3 15 10", the first number gets
        // a star ("3*") so that parseAddress puts it into the street, and the rest is split on
        // spaces.
        Matcher matcher = Pattern.compile("^(\\d+\\s)(\\d+.*)").matcher(title);
        if (matcher.matches()) {
            String housePart = matcher.group(1);
            tokens = matcher.group(2).split(" ");

            String[] tmp = new String[tokens.length + 1];
            tmp[0] = housePart.replaceAll(" ", "*");
            System.arraycopy(tokens, 0, tmp, 1, tokens.length);
            tokens = tmp;
        } else {
            tokens = title.split(" ");

            // Only the first pair of tokens is examined, since the loop breaks after index 0. "10
            // Lenina 5" becomes "10*Lenina" and "5", while a word in first place leaves the split
            // unchanged.
            for (int i = 0; i < tokens.length; i++) {
                if (tokens[i] == null) {
                    continue;
                }
                if (i < tokens.length - 1) {
                    String pairString = tokens[i] + " " + tokens[i + 1];
                    String patternString = "[0-9]+ [A-Za-zа-яА-Я]+";
                    Pattern digitLetterPattern = Pattern.compile(patternString);
                    Matcher digitLetterMatcher = digitLetterPattern.matcher(pairString);
                    if (digitLetterMatcher.matches()) {
                        tokens = title.replace(pairString, pairString.replace(" ", "*")).split(" ");
                    }
                }
                break;
            }
        }

        return tokens;
    }

    private static String extractHouseSuffix(String title) {
        // Finds the first digit run and everything after it. With spaces removed, that remainder
        // counts as a corpus only if it is non-digits followed by digits at the end. "Lenina 10
        // k2" yields "k2", while "Lenina 10" and "Lenina 10 k" both yield "".
        Pattern suffixPattern = Pattern.compile("(\\d+)(.*)$");
        Matcher prefixMatcher = suffixPattern.matcher(title);
        if (prefixMatcher.find() && prefixMatcher.group(2) != null) {
            String suffix = prefixMatcher.group(2).replaceAll(" ", "");
            Pattern pattern = Pattern.compile("[^\\d]+\\d+$");
            if (pattern.matcher(suffix).matches()) {// проверяем, является ли то, что захвачено, корпусом
                return suffix;
            }
        }

        return "";
    }
}
