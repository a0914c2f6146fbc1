/*
 * Wraps the server's HTTP API: each public method builds a parameter map, passes it to request(),
 * and turns the JSON reply into model objects, a raw JSONObject or JSONArray, or a primitive.
 * request() sends the map as a GET query when no POST map is given, and otherwise sends a
 * form-encoded POST. Signed calls add api_user and an MD5 signature that signRequest builds from
 * the user, the key, the action and the parameters as sorted by toQueryString. The OkHttpClient
 * and the Context are static fields, so all instances share one client and use the Context given
 * to the most recently constructed ApiClient. Failures inside the request methods reach callers as
 * ApiException, typed NETWORK, UNAUTHORISED, NOTFOUND or ERROR.
 */
package com.beldavex.mobile.api;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.MainActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.ApiException.ApiType;
import com.beldavex.mobile.model.Article;
import com.beldavex.mobile.model.Availability;
import com.beldavex.mobile.model.Booking;
import com.beldavex.mobile.model.Country;
import com.beldavex.mobile.model.Country2;
import com.beldavex.mobile.model.District;
import com.beldavex.mobile.model.Extra;
import com.beldavex.mobile.model.Filter;
import com.beldavex.mobile.model.Salon;
import com.beldavex.mobile.model.SearchQuery;
import com.beldavex.mobile.model.Service;
import com.beldavex.mobile.model.Voucher;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.util.UriComponentsBuilder;

public class ApiClient {

    protected static int apiVersion;
    
    /**
     * Static, so each constructor call replaces it for every instance; request() reads it as
     * ApiClient.context, so all calls use the Context of the latest ApiClient built.
     */
    protected static Context context;
    /**
     * Created by the first constructor and then shared by all instances; executePost works on a
     * clone when it needs a different timeout, so this client's settings stay as they are.
     */
    protected static OkHttpClient httpClient;
    /**
     * Per-instance credentials; isConfigured needs both, and signRequest folds them into every
     * signed call.
     */
    protected String apiUser = null;
    protected String apiKey = null;
    
    /**
     * Null until the first ApiClient has been constructed.
     */
    public static OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Stores the Context statically and creates the shared client only when none exists yet, so
     * later constructions reuse the first client and its socket setup.
     */
    public ApiClient(Context context) {
        
        this.context = context;
        
        if (httpClient == null) {
            httpClient = new OkHttpClient();
            // On API levels up to LOLLIPOP the shared client gets TlsSocketFactory installed;
            // newer levels use the client as created.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                TlsSocketFactory.install(httpClient);
            }
        }
    }

    /**
     * Chains to the base constructor first so the static client exists, then sets the credentials
     * through the fluent setters.
     */
    public ApiClient(Context context, String apiUser, String apiKey) {
        this(context);
        setApiUser(apiUser);
        setApiKey(apiKey);
    }

    /**
     * Empty in this class; a subclass may override it to react to an ApiException.
     */
    public void onError(ApiException error) {
    }

    /**
     * Builds the same URL that executeGet requests, without sending anything. The caller's params
     * are copied, so the map passed in is never modified. When signed, api_user and api_sig are
     * added to the copy, and the signature is computed from urlParams alone, so those two keys are
     * not part of what gets signed.
     */
    protected URL buildUrl(Context context, String action, Map<String, String> urlParams, boolean signed) throws ApiException {

        try {

            URL url = null;
            Map<String, String> params = new HashMap<String, String>();

            if (urlParams != null) {
                params.putAll(urlParams);
            }

            if (signed) {
                params.put("api_user", apiUser);
                params.put("api_sig", signRequest(context, action, urlParams));
            }

            // An absolute path resolves against the server base URL, and no '?' is appended when
            // there are no params; for a signed /profile/get the query reads
            // api_sig=...&api_user=... because toQueryString sorts the keys.
            url = new URL(AppUtils.getApiServer(), "/version/" + 9 + action + (params.isEmpty() ? "" : "?" + toQueryString(params)));

            return url;

        } catch (ApiException e) {
            throw e;
        } catch (IOException e) {
            throw new ApiException(e.getMessage(), ApiType.NETWORK, null);
        } catch (Exception e) {
            // Other failures are reported with the localized unexpected_error text instead of the
            // original message, unlike in executeGet and executePost.
            throw new ApiException(context.getString(R.string.unexpected_error), ApiType.ERROR, null);
        }
    }

    /**
     * True only when both credentials are non-null; empty strings still count as configured.
     */
    public boolean isConfigured() {
        return this.apiUser != null && this.apiKey != null;
    }

    /**
     * Both setters return this so they can be chained, as the three-argument constructor does.
     */
    public ApiClient setApiUser(String apiUser) {
        this.apiUser = apiUser;
        return this;
    }

    public ApiClient setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    /**
     * Sends urlParams as a form-encoded body and puts only api_user and api_sig in the URL query,
     * so the signature covers the body fields. request() calls this only with a non-null map,
     * which toQueryString needs; an empty map still posts, with an empty body.
     */
    protected String executePost(Context context, String action, Map<String, String> urlParams, boolean signed) throws ApiException {

        URL url = null;

        try {

            Map<String, String> params = null;
            
            if (signed) {
                params = new HashMap<String, String>();
                params.put("api_user", apiUser);
                params.put("api_sig", signRequest(context, action, urlParams));
            }
            
            // Unsigned posts go to a bare URL with no query string.
            url = new URL(AppUtils.getApiServer(), "/version/" + 9 + action + (params == null ? "" : "?" + toQueryString(params)));

            // Build request
            Request.Builder request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), toQueryString(urlParams)));

            // Execute
            OkHttpClient httpClient = this.httpClient;
            
            // Special cases
            if (action.equals("/cart/purchase")) {
                // Purchases get a cloned client with a 60 second read timeout, so the shared
                // client keeps its own timeout for every other call.
                httpClient =  this.httpClient.clone();
                httpClient.setReadTimeout(60, TimeUnit.SECONDS);
            }
            
            Response res = httpClient.newCall(request.build()).execute();
            
            // 401 and 404 close the body and raise typed exceptions with localized text. Any other
            // failing status expects a JSON body with a message field; a non-JSON body makes
            // JSONObject throw, and the generic catch turns that into ERROR with the parser's
            // message.
            if (!res.isSuccessful()) {
                if (res.code() == 401) {
                    res.body().close();
                    throw new ApiException(context.getString(R.string.incorrect_credentials), ApiType.UNAUTHORISED, url);
                } else if (res.code() == 404) {
                    res.body().close();
                    throw new ApiException(context.getString(R.string.not_found), ApiType.NOTFOUND, url);
                } else {
                    JSONObject json = new JSONObject(res.body().string());
                    throw new ApiException(json.getString("message"), ApiType.ERROR, url);
                }
            }

            // The body is returned unparsed; each caller builds a JSONObject or JSONArray
            // depending on the endpoint.
            return res.body().string();

        } catch (ApiException e) {
            // Rethrown unchanged so the typed exceptions above are not rewrapped as ERROR by the
            // broader catch below; the order of these catch clauses matters.
            throw e;
        } catch (IOException e) {
            // Covers connection and read failures, including the purchase read timeout, and keeps
            // the URL for the caller.
            throw new ApiException(e.getMessage(), ApiType.NETWORK, url);
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR, url);
        }
    }

    /**
     * Sends every parameter in the URL query. The caller's map is copied, so adding api_user and
     * api_sig never changes it, and an unsigned call with a null or empty map yields a URL without
     * '?'.
     */
    protected String executeGet(Context context, String action, Map<String, String> urlParams, boolean signed) throws ApiException {

        URL url = null;

        try {

            Map<String, String> params = new HashMap<String, String>();

            if (urlParams != null) {
                params.putAll(urlParams);
            }

            // As in buildUrl, the signature is taken over urlParams before api_user and api_sig
            // join the copy.
            if (signed) {
                params.put("api_user", apiUser);
                params.put("api_sig", signRequest(context, action, urlParams));
            }

            url = new URL(AppUtils.getApiServer(), "/version/" + 9 + action + (params.isEmpty() ? "" : "?" + toQueryString(params)));

            // Build request
            Request.Builder request = new Request.Builder()
                    .url(url);

            // Execute
            Response res = httpClient.newCall(request.build()).execute();
            
            // Same status mapping as executePost, so a failing GET and a failing POST raise the
            // same exception types.
            if (!res.isSuccessful()) {
                if (res.code() == 401) {
                    res.body().close();
                    throw new ApiException(context.getString(R.string.incorrect_credentials), ApiType.UNAUTHORISED, url);
                } else if (res.code() == 404) {
                    res.body().close();
                    throw new ApiException(context.getString(R.string.not_found), ApiType.NOTFOUND, url);
                } else {
                    JSONObject json = new JSONObject(res.body().string());
                    throw new ApiException(json.getString("message"), ApiType.ERROR, url);
                }
            }

            return res.body().string();

        } catch (ApiException e) {
            throw e;
        } catch (IOException e) {
            // Network failures on this path carry an 'IOException: ' prefix in the message, which
            // the POST path does not add.
            throw new ApiException("IOException: " + e.getMessage(), ApiType.NETWORK, url);
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR, url);
        }
    }

    /**
     * Builds 'user:key:action', appends ':' and the sorted query string when params has entries,
     * lowercases the whole input and returns its MD5 hex. Example: user u7, key AB, action
     * /article/get and params {id=5} give the input 'u7:ab:/article/get:id=5'. Only a null apiKey
     * is rejected, with UNAUTHORISED.
     */
    private String signRequest(Context context, String action, Map<String, String> params) throws ApiException {
        if (apiKey == null) {
            throw new ApiException(context.getString(R.string.user_or_key_missing), ApiType.UNAUTHORISED);
        }
        String input = apiUser + ":" + apiKey + ":" + action;
        if (params != null && params.size() > 0) {
            input += ":" + toQueryString(params);
        }
        // The fixed English locale keeps lowercasing independent of the device language, so equal
        // inputs always give equal signatures.
        return md5Hex(input.toLowerCase(new Locale("EN")));
    }

    /**
     * Sorts the entries, encodes them as UTF-8 through UriComponentsBuilder and returns the query
     * without '?'. Sorting gives one fixed order for a given map, which signRequest depends on
     * because HashMap iteration order is unspecified. A null map makes putAll throw.
     */
    public String toQueryString(Map<String, String> urlParams) {
        // Keys with the same base name and a numeric index, e.g. name[2], are ordered by that index
        TreeMap<String, String> orderedParams = new TreeMap<String, String>(new Comparator<String>() {

            @Override
            public int compare(String o1, String o2) {
                return compareKeys(o1, o2);
            }

            // When both keys have the same prefix before their last bracketed number, the numbers
            // are compared numerically; otherwise, or on a tie, plain string order decides.
            // Example: times[10][from_time] and times[2][to_time] both have the prefix 'times', so
            // 2 < 10 puts times[2] first, where string order alone would put '[1' before '[2'.
            public int compareKeys(String key1, String key2) {
                Pattern pattern = Pattern.compile("(.*)\\[([0-9]+)\\]");
                Matcher matcher1 = pattern.matcher(key1);
                Matcher matcher2 = pattern.matcher(key2);
                if (matcher1.find() && matcher2.find() && matcher1.group(1).equals(matcher2.group(1))) {
                    Integer index1 = Integer.parseInt(matcher1.group(2));
                    Integer index2 = Integer.parseInt(matcher2.group(2));
                    if (index1.compareTo(index2) != 0) {
                        return (index1.compareTo(index2));
                    }
                }
                // String order also breaks numeric ties, so the comparator returns 0 only for
                // equal keys and the TreeMap keeps every distinct key.
                return (key1.compareTo(key2));
            }
        });
        orderedParams.putAll(urlParams);

        UriComponentsBuilder queryBuilder = UriComponentsBuilder.newInstance();
        Set<Map.Entry<String, String>> params = orderedParams.entrySet();
        for (Map.Entry<String, String> entry : params) {
            queryBuilder.queryParam(entry.getKey(), entry.getValue());
        }
        try {
            // Names and values are percent-encoded, so a space in a value becomes %20.
            return queryBuilder.build().encode("UTF-8").getQuery();
        } catch (Exception e) {
        }
        // Reached only when building or encoding the query throws.
        return null;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * characters, or null if MD5 is unavailable.
     */
    public String md5Hex(String string) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] byteHash = md5.digest(string.getBytes());
            StringBuffer resultString = new StringBuffer();
            for (int i = 0; i < byteHash.length; i++) {
                // OR with 0x100 forces a three-digit hex string, so substring(1, 3) always keeps
                // two digits with any leading zero: byte 0x0a gives '10a' and then '0a'.
                resultString.append(Integer.toHexString(0x100 | (byteHash[i] & 0xff)).substring(1, 3));
            }
            return resultString.toString();
        } catch (NoSuchAlgorithmException ex) {
        }
        return null;
    }

    /**
     * Without a POST map, these shorter overloads always send a GET.
     */
    public String request(String action, boolean signed) throws ApiException {
        return request(action, signed, null, null);
    }

    public String request(String action, boolean signed, Map<String, String> params) throws ApiException {
        return request(action, signed, params, null);
    }

    /**
     * A non-null paramsPost, even an empty one, selects POST and params is then ignored; otherwise
     * params is sent as the GET query. Both paths use the static context.
     */
    public String request(String action, boolean signed, Map<String, String> params, Map<String, String> paramsPost) throws ApiException {
        if (paramsPost != null) {
            return executePost(ApiClient.context, action, paramsPost, signed);
        } else {
            return executeGet(ApiClient.context, action, params, signed);
        }
    }

    /**
     * Unsigned POST of the token; the raw reply object is returned for the caller to read.
     */
    public JSONObject getFacebookLogin(String facebookToken) throws ApiException {
        try {
            Map<String, String> paramsPost = new HashMap<String, String>();
            paramsPost.put("token", facebookToken);
            return new JSONObject(request("/authentication/facebook", false, null, paramsPost));
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Unsigned POST. A reply with success false becomes an ApiException carrying the server
     * message or the localized fallback; a reply with no success field makes getBoolean throw,
     * which is reported as ERROR.
     */
    public Boolean forgotPassword(String email) throws ApiException {
        try {
            Map<String, String> urlParams = new HashMap<String, String>();
            urlParams.put("email", email);
            JSONObject response = new JSONObject(request("/authentication/forgot-password", false, null, urlParams));

            if (!response.getBoolean("success")) {
                throw new ApiException(response.optString("message", context.getString(R.string.unexpected_error)), ApiType.ERROR);
            }

            return true;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Sent unsigned, so it works before apiKey is set, when signRequest would throw; the
     * credentials travel in the form body as api_user and api_password.
     */
    public JSONObject login(String username, String password) throws ApiException {
        try {
            Map<String, String> paramsPost = new HashMap<String, String>();
            paramsPost.put("api_user", username);
            paramsPost.put("api_password", password);
            return new JSONObject(request("/authentication/login", false, null, paramsPost));
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Unsigned POST; the email is sent in the username field.
     */
    public JSONObject register(String firstName, String lastName, String email, String password, String regionId) throws ApiException {
        try {
            Map<String, String> urlParams = new HashMap<String, String>();
            urlParams.put("first_name", firstName);
            urlParams.put("last_name", lastName);
            urlParams.put("username", email);
            urlParams.put("region_id", regionId);
            urlParams.put("password", password);
            return new JSONObject(request("/authentication/register", false, null, urlParams));
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Signed POST to /cart/purchase, which executePost runs with the 60 second read timeout. Flags
     * are sent as '1' or '0', card fields only when savedCard is false, and booking_id and
     * product_id[0] only for non-zero ids. Returns the created id; a reply without id makes
     * getLong throw, which is reported as ERROR.
     */
    public long purchaseCart(int productId, int bookingId, boolean useBalance, String cardName, String cardNumber, String cardCvc, String cardExpiryMonth, String cardExpiryYear, String discountCode, boolean savedCard, String phoneNumber) throws ApiException {
        try {
            Map<String, String> paramsPost = new HashMap();

            if (discountCode != null) {
                paramsPost.put("voucher_code", discountCode);
            }

            paramsPost.put("use_balance", useBalance ? "1" : "0");
            paramsPost.put("existing_card", savedCard ? "1" : "0");
            if (!savedCard) {
                paramsPost.put("card_name", cardName);
                paramsPost.put("card_number", cardNumber);
                paramsPost.put("card_cvc", cardCvc);
                paramsPost.put("card_expiry_month", cardExpiryMonth);
                paramsPost.put("card_expiry_year", cardExpiryYear);
            }

            if (bookingId != 0) {
                paramsPost.put("booking_id", "" + bookingId);
            }

            if (productId != 0) {
                // toQueryString orders keys of this indexed form by their index.
                paramsPost.put("product_id[0]", "" + productId);
            }

            if (!TextUtils.isEmpty(phoneNumber)) {
                paramsPost.put("phone_number", phoneNumber);
            }

            JSONObject data = new JSONObject(request("/cart/purchase", true, null, paramsPost));

            return data.getLong("id");
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * The three-argument request sends params as a signed GET query.
     */
    public JSONObject startOxipay(Map<String, String> params) throws ApiException {
        try {
            JSONObject data = new JSONObject(request("/cart/oxipay/start", true, params));
            return data;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * params is passed as the POST map, so it forms the signed body.
     */
    public JSONObject confirmOxipay(Map<String, String> params) throws ApiException {
        try {
            JSONObject data = new JSONObject(request("/cart/oxipay/confirm", true, null, params));
            return data;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Uses the same purchase endpoint, and so the longer timeout, always sending
     * include_alternatives and the availability and service ids. Voucher, card, product, phone and
     * notes follow the same include-when-present rules as purchaseCart, and the whole reply object
     * is returned instead of just an id.
     */
    public JSONObject bookAppointment(int availabilityId, int serviceId, boolean useBalance, String cardName, String cardNumber, String cardCvc, String cardExpiryMonth, String cardExpiryYear, String discountCode, boolean savedCard, int productId, String phoneNumber, String notes) throws ApiException {
        try {
            Map<String, String> paramsPost = new HashMap();

            paramsPost.put("appointment_availability_id", "" + availabilityId);
            paramsPost.put("include_alternatives", "1");
            paramsPost.put("service_id", "" + serviceId);

            if (discountCode != null) {
                paramsPost.put("voucher_code", discountCode);
            }

            paramsPost.put("use_balance", useBalance ? "1" : "0");
            paramsPost.put("existing_card", savedCard ? "1" : "0");

            if (!savedCard) {
                paramsPost.put("card_name", cardName);
                paramsPost.put("card_number", cardNumber);
                paramsPost.put("card_cvc", cardCvc);
                paramsPost.put("card_expiry_month", cardExpiryMonth);
                paramsPost.put("card_expiry_year", cardExpiryYear);
            }

            if (productId != 0) {
                paramsPost.put("product_id[0]", "" + productId);
            }

            if (!TextUtils.isEmpty(phoneNumber)) {
                paramsPost.put("phone_number", phoneNumber);
            }

            if (!TextUtils.isEmpty(notes)) {
                paramsPost.put("notes", notes);
            }

            JSONObject data = new JSONObject(request("/cart/purchase", true, null, paramsPost));

            return data;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Flattens the gift card JSON into a signed purchase POST. delivery_method must be 'email' or
     * 'post'; any other value returns false before a request is made. The result is false when the
     * reply's id is 0 and true otherwise; a missing id throws and is reported as ERROR.
     */
    public boolean purchaseGiftCard(JSONObject giftCard) throws ApiException {
        try {
            Map paramsPost = new HashMap();
            boolean success = true;

            // Formats delivery_date in the device's default time zone with a numeric offset.
            SimpleDateFormat deliveryDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

            paramsPost.put("gift", "1");
            paramsPost.put("delivery_method", giftCard.optString("delivery_method"));
            // Two decimals with a US locale keep a dot as the separator, so 25 becomes '25.00'.
            paramsPost.put("amount", String.format(Locale.US, "%.2f", giftCard.optDouble("amount")));
            // delivery_date is read as epoch milliseconds; a missing value gives 0, the start of
            // the epoch.
            paramsPost.put("delivery_date", deliveryDateFormat.format(new Date(giftCard.optLong("delivery_date"))));
            paramsPost.put("sender_name", giftCard.optString("sender_name", ""));
            paramsPost.put("recipient_name", giftCard.optString("recipient_name", ""));
            paramsPost.put("recipient_email", giftCard.optString("recipient_email", ""));
            paramsPost.put("message", giftCard.optString("message", ""));
            paramsPost.put("phone_number", giftCard.optString("phone_number", ""));
            paramsPost.put("use_balance", giftCard.optString("use_balance", ""));

            if (giftCard.optString("delivery_method").equals("email")) {
                paramsPost.put("recipient_email", giftCard.optString("recipient_email", ""));
            } else if (giftCard.optString("delivery_method").equals("post")) {
                // Postal delivery adds the address fields, each defaulting to empty text.
                paramsPost.put("recipient_post_name", giftCard.optString("recipient_post_name", ""));
                paramsPost.put("recipient_company", giftCard.optString("recipient_company", ""));
                paramsPost.put("recipient_street_address", giftCard.optString("recipient_street_address", ""));
                paramsPost.put("recipient_street_address_2", giftCard.optString("recipient_street_address_2", ""));
                paramsPost.put("recipient_suburb", giftCard.optString("recipient_suburb", ""));
                paramsPost.put("recipient_postcode", giftCard.optString("recipient_postcode", ""));
                paramsPost.put("recipient_city", giftCard.optString("recipient_city", ""));
            } else {
                return false;
            }

            // An existing_card value of 1 sends only the flag; any other value sends the card
            // fields, with empty text for missing ones.
            if (giftCard.optInt("existing_card") == 1) {
                paramsPost.put("existing_card", "1");
            } else {
                paramsPost.put("card_name", giftCard.optString("card_name", ""));
                paramsPost.put("card_number", giftCard.optString("card_number", ""));
                paramsPost.put("card_expiry_month", giftCard.optString("card_expiry_month", ""));
                paramsPost.put("card_expiry_year", giftCard.optString("card_expiry_year", ""));
                paramsPost.put("card_cvc", giftCard.optString("card_cvc", ""));
            }

            String textData = request("/cart/purchase", true, null, paramsPost);

            JSONObject data = new JSONObject(textData);

            if (data.getLong("id") == 0) {
                success = false;
            }

            return success;

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Signed GET; every element must be an object, or getJSONObject throws and the whole call
     * fails as ERROR.
     */
    public List<FavoriteService> getBookmarks() throws ApiException {
        List<FavoriteService> favorites = new ArrayList<FavoriteService>();
        try {

            JSONArray results = new JSONArray(request("/profile/bookmark/all", true));
            for (int i = 0; i < results.length(); i++) {
                favorites.add(new FavoriteService(results.getJSONObject(i)));
            }

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }

        return favorites;
    }

    /**
     * Signed POST; optBoolean yields false when the reply has no success field.
     */
    public boolean saveBookmark(long id) throws ApiException {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("service_id", id + "");

            JSONObject data = new JSONObject(request("/profile/bookmark/save", true, null, params));

            return data.optBoolean("success");
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Same contract as saveBookmark, on the delete endpoint.
     */
    public boolean deleteBookmark(long id) throws ApiException {
        try {

            Map<String, String> params = new HashMap<String, String>();
            params.put("service_id", id + "");

            JSONObject data = new JSONObject(request("/profile/bookmark/delete", true, null, params));
            return data.optBoolean("success");

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Signed GET that parses the profile and, before returning, stores its region in AppUtils as
     * both the selected and the preferred region.
     */
    public Customer getProfile() throws ApiException {
        try {
            JSONObject details = new JSONObject(request("/profile/get", true));
            Customer customer = new Customer(details);
            AppUtils.setSelectedRegion(customer.getRegion()); // Update current region
            AppUtils.setPreferredRegion(customer.getRegion()); // The home region, which the filter badges don't count
            return customer;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Signed GET of one saved filter by id, parsed into a SearchQuery.
     */
    public SearchQuery getFilter(int id) throws ApiException {
        try {

            Map<String, String> params = new HashMap<String, String>();
            params.put("id", "" + id);

            JSONObject json = new JSONObject(request("/filter/get", true, params));

            return new SearchQuery(json);
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Sends only arguments that are non-null and non-empty, so empty text leaves a field out
     * instead of clearing it. If every argument is empty the map is still non-null, so request
     * still POSTs, with an empty body.
     */
    public JSONObject updateProfile(String email, String password, String firstName, String lastName, String phoneNumber, String countryId, String regionId) throws ApiException {
        try {

            Map<String, String> params = new HashMap<String, String>();

            if (email != null && !email.isEmpty()) {
                params.put("username", email);
            }
            if (password != null && !password.isEmpty()) {
                params.put("password", password);
            }
            if (firstName != null && !firstName.isEmpty()) {
                params.put("first_name", firstName);
            }
            if (lastName != null && !lastName.isEmpty()) {
                params.put("last_name", lastName);
            }
            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                params.put("phone_number", phoneNumber);
            }
            if (countryId != null && !countryId.isEmpty()) {
                params.put("country_id", countryId);
            }
            if (regionId != null && !regionId.isEmpty()) {
                params.put("region_id", regionId);
            }

            JSONObject json = new JSONObject(request("/profile/set", true, null, params));

            return json;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Same endpoint as updateProfile, with region_id alone.
     */
    public JSONObject setRegion(int regionId) throws ApiException {
        try {

            Map<String, String> params = new HashMap<String, String>();

            params.put("region_id", regionId + "");

            JSONObject json = new JSONObject(request("/profile/set", true, null, params));

            return json;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * The reply body is ignored; true only means that no exception was raised.
     */
    public boolean confirmInvite(int inviterId) throws ApiException {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("inviter_id", "" + inviterId);
            request("/user/invite/confirm", true, null, params);
            return true;

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * The three-argument request sends paramsPost as a signed GET query; the result is false when
     * the reply lacks valid.
     */
    public boolean validateVoucher(String voucherCode) throws ApiException {

        try {

            Map<String, String> paramsPost = new HashMap<String, String>();
            paramsPost.put("voucher_code", voucherCode);

            JSONObject data = new JSONObject(request("/profile/promotion-code/validate", true, paramsPost));

            return data.optBoolean("valid");

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * The promotion code as a voucher JSON (the validate answer carries the voucher's fields with
     * "valid").
     */
    public JSONObject lookupPromotionCode(String voucherCode) throws ApiException {

        try {

            Map<String, String> params = new HashMap<String, String>();
            params.put("voucher_code", voucherCode);

            // Same endpoint and parameter as validateVoucher, but the whole reply is returned.
            return new JSONObject(request("/profile/promotion-code/validate", true, params));

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * A non-zero existingResponseId takes precedence; otherwise the availability and service ids
     * identify the slot. Sent as a signed GET.
     */
    public boolean validateVoucherForSlot(String voucherCode, int existingResponseId, int availabilityId, int serviceId) throws ApiException {

        try {

            Map<String, String> paramsPost = new HashMap<String, String>();
            paramsPost.put("voucher_code", voucherCode);

            if (existingResponseId != 0) {
                paramsPost.put("appointment_response_id", "" + existingResponseId);
            } else {
                paramsPost.put("appointment_availability_id", "" + availabilityId);
                paramsPost.put("service_id", "" + serviceId);
            }

            JSONObject data = new JSONObject(request("/profile/promotion-code/validate", true, paramsPost));

            return data.optBoolean("valid");

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Same slot selection as validateVoucherForSlot; include_inapplicable is sent only when
     * requested, and each reply element becomes a Voucher.
     */
    public List<Voucher> getPromotionCodes(int existingResponseId, int availabilityId, int serviceId, boolean includeInapplicable) throws ApiException {

        try {

            Map<String, String> params = new HashMap<String, String>();

            if (existingResponseId != 0) {
                params.put("appointment_response_id", "" + existingResponseId);
            } else {
                params.put("appointment_availability_id", "" + availabilityId);
                params.put("service_id", "" + serviceId);
            }

            if (includeInapplicable) {
                params.put("include_inapplicable", "1");
            }

            JSONArray results = new JSONArray(request("/cart/promotion-codes", true, params));

            List<Voucher> vouchers = new ArrayList<Voucher>();

            for (int i = 0; i < results.length(); i++) {
                vouchers.add(new Voucher(results.getJSONObject(i)));
            }

            return vouchers;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Signed POST; the raw reply is returned.
     */
    public JSONObject saveVoucher(String voucherCode) throws ApiException {

        try {
            Map<String, String> paramsPost = new HashMap<String, String>();
            paramsPost.put("voucher_code", voucherCode);

            return new JSONObject(request("/profile/promotion-code/save", true, null, paramsPost));

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Built locally from two fixed entries with no network call; only a failing Country
     * constructor can throw here.
     */
    public List<Country> getCountries() throws ApiException {
        try {
            List<Country> countries = new ArrayList<Country>();
            countries.add(new Country(new JSONObject("{\"id\":\"1\",\"name\":\"New Zealand\"}")));
            countries.add(new Country(new JSONObject("{\"id\":\"2\",\"name\":\"Australia\"}")));
            return countries;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Unsigned GET that always sets include_australia to 1; the raw array is returned.
     */
    public JSONArray getRegions() throws ApiException {
        try {

            Map<String, String> params = new HashMap<String, String>();
            params.put("include_australia", "1");

            return new JSONArray(request("/region/all", false, params));
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Signed GET with the caller's params; every element must be an object.
     */
    public List<District> searchDistricts(Map<String, String> params) throws ApiException {
        try {

            JSONArray json = new JSONArray(request("/district/search", true, params));

            List<District> districts = new ArrayList<District>();

            for (int i = 0; i < json.length(); i++) {
                districts.add(new District(json.getJSONObject(i)));
            }

            return districts;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    public JSONObject getCategories() throws ApiException {
        try {
            JSONObject categories = new JSONObject(request("/category/all", false));
            return categories;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Returns -1 when the reply has no revision field.
     */
    public long getCategoryRevision() throws ApiException {
        try {
            JSONObject categories = new JSONObject(request("/category/revision", false));
            return categories.optLong("revision", -1);
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * An empty map adds no query string, so this is a bare unsigned GET.
     */
    public JSONObject getSupportStatus() throws ApiException {
        try {
            Map<String, String> params = new HashMap<String, String>();
            return new JSONObject(request("/support/status", false, params));
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * The current app versions per platform, e.g. {"version":{"android":"2.4.1"}}.
     */
    public JSONObject getVersionInfo() throws ApiException {
        try {
            return new JSONObject(request("/support/version", false));
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * getString throws when content is missing, which is reported as ERROR; getPrivacyPolicy
     * behaves the same way.
     */
    public String getTermsAndConditions() throws ApiException {
        try {
            return (new JSONObject(request("/content/terms-and-conditions", false))).getString("content");
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    public String getPrivacyPolicy() throws ApiException {
        try {
            return (new JSONObject(request("/content/privacy-policy", false))).getString("content");
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    public JSONArray getFaq() throws ApiException {
        try {
            return new JSONArray(request("/content/faq", false));
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Signed GET by id with include_teasers set, parsed into a Venue.
     */
    public Venue getCompany(int companyId) throws ApiException {
        try {

            Map<String, String> params = new HashMap<String, String>();

            params.put("id", "" + companyId);
            params.put("include_teasers", "1");

            JSONObject json = new JSONObject(request("/company/get", true, params));

            return new Venue(json);

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Elements that are not objects are skipped through optJSONObject instead of failing the call.
     */
    public List<Filter> getCompanyCount(Map<String, String> params) throws ApiException {
        List<Filter> filters = new ArrayList<Filter>();
        try {

            JSONArray json = new JSONArray(request("/company/count", true, params));

            int numOptions = json.length();
            for (int i = 0; i < numOptions; i++) {
                JSONObject option = json.optJSONObject(i);
                if (option != null) {
                    filters.add(new Filter(option));
                }
            }

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
        return filters;
    }

    /**
     * Passes the caller's params straight through; non-object elements are skipped and the
     * server's order is kept.
     */
    public List<Salon> searchCompanies(Map<String, String> params) throws ApiException {
        List<Salon> salons = new ArrayList<Salon>();
        try {

            JSONArray json = new JSONArray(request("/company/search", true, params));

            int numOptions = json.length();
            for (int i = 0; i < numOptions; i++) {
                JSONObject option = json.optJSONObject(i);
                if (option != null) {
                    salons.add(new Salon(option));
                }
            }
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
        return salons;
    }

    /**
     * priceForAdult is passed as lowestPrice, and highestRated, bookmarks, vip and count are
     * passed as false.
     */
    public List<Salon> searchCompanies(String categoryId, int regionId, List<String> timeStrings, boolean priceForAdult, boolean hideAvailability) throws ApiException {
        return searchCompanies(categoryId, regionId, timeStrings, priceForAdult, false, false, false, false, hideAvailability);
    }

    /**
     * exclude_availability_only is always sent, as '1' or '0'; region_id is sent only when
     * non-zero, category_id only when non-null, and each true flag as '1'. Time windows are
     * expanded by addTimeParams.
     */
    public List<Salon> searchCompanies(String categoryId, int regionId, List<String> timeStrings, boolean lowestPrice, boolean highestRated, boolean bookmarks, boolean vip, boolean count, boolean hideAvailability) throws ApiException {
        List<Salon> salons = new ArrayList<Salon>();
        try {

            Map<String, String> params = new HashMap<String, String>();

            params.put("exclude_availability_only", hideAvailability ? "1" : "0");

            if (regionId != 0) {
                params.put("region_id", "" + regionId);
            }

            if (categoryId != null) {
                params.put("category_id", categoryId);
            }

            if (timeStrings != null && timeStrings.size() > 0) {
                // timeStrings must hold flat triples in the layout addTimeParams reads.
                addTimeParams(timeStrings.toArray(new String[0]), params);
            }

            if (lowestPrice) {
                params.put("lowest_price", "1");
            }

            if (highestRated) {
                params.put("highest_rated", "1");
            }

            if (bookmarks) {
                params.put("bookmarks", "1");
            }

            if (vip) {
                params.put("vip", "1");
            }

            JSONArray json = new JSONArray(request("/company/search", true, params));

            int numOptions = json.length();
            for (int i = 0; i < numOptions; i++) {
                JSONObject option = json.optJSONObject(i);
                if (option != null) {
                    salons.add(new Salon(option));
                }
            }

            // The server's order is kept when results are ranked by rating or price; otherwise the
            // list is sorted by name ignoring case, so 'alpha' comes before 'Beta'.
            if (!highestRated && !lowestPrice) {
                Collections.sort(salons, new Comparator<Salon>() {
                    public int compare(Salon o1, Salon o2) {
                        return compareByName(o1, o2);
                    }

                    public int compareByName(Salon o1, Salon o2) {
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    }
                });
            }
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
        return salons;
    }

    /**
     * Like searchCompanies, but filters by district ids instead of a region, and count adds
     * availability_count=1.
     */
    public List<Salon> searchCompaniesByDistrict(String categoryId, Set<District> districts, List<String> timeStrings, boolean priceForAdult, boolean highestRated, boolean bookmarks, boolean vip, boolean count, boolean hideAvailability) throws ApiException {
        List<Salon> salons = new ArrayList<Salon>();
        try {

            Map<String, String> params = new HashMap<String, String>();

            params.put("exclude_availability_only", hideAvailability ? "1" : "0");

            // Ids are joined with commas in the Set's iteration order, so districts 4 and 9 give
            // '4,9'; a null or empty set sends no district_id.
            if (districts != null && districts.size() > 0) {
                String[] districtIds = new String[districts.size()];
                int i = 0;
                for (District district : districts) {
                    districtIds[i++] = district.getId() + "";
                }

                params.put("district_id", TextUtils.join(",", districtIds));
            }

            if (categoryId != null) {
                params.put("category_id", categoryId);
            }

            if (timeStrings != null && timeStrings.size() > 0) {
                addTimeParams(timeStrings.toArray(new String[0]), params);
            }

            if (priceForAdult) {
                params.put("lowest_price", "1");
            }

            if (highestRated) {
                params.put("highest_rated", "1");
            }

            if (bookmarks) {
                params.put("bookmarks", "1");
            }

            if (vip) {
                params.put("vip", "1");
            }

            if (count) {
                params.put("availability_count", "1");
            }

            JSONArray json = new JSONArray(request("/company/search", true, params));

            int numOptions = json.length();

            for (int i = 0; i < numOptions; i++) {
                JSONObject option = json.optJSONObject(i);
                if (option != null) {
                    salons.add(new Salon(option));
                }
            }

            // Same name sort as searchCompanies, decided here by priceForAdult and highestRated.
            if (!highestRated && !priceForAdult) {
                Collections.sort(salons, new Comparator<Salon>() {
                    @Override
                    public int compare(Salon o1, Salon o2) {
                        return compareByName(o1, o2);
                    }

                    public int compareByName(Salon o1, Salon o2) {
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    }
                });
            }
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
        return salons;
    }

    /**
     * Signed GET of the company's perks; every element must be an object.
     */
    public List<Perk> getCompanyPerks(int companyId) throws ApiException {
        List<Perk> perks = new ArrayList<Perk>();
        try {

            Map<String, String> params = new HashMap<String, String>();

            params.put("id", "" + companyId);

            JSONArray results = new JSONArray(request("/company/perks", true, params));

            int numPerks = results.length();
            for (int i = 0; i < numPerks; i++) {
                perks.add(new Perk(results.getJSONObject(i)));
            }
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
        return perks;
    }

    public List<Service> getPopularServices(int companyId) throws ApiException {
        List<Service> services = new ArrayList<Service>();
        try {

            Map<String, String> params = new HashMap<String, String>();

            params.put("company_id", "" + companyId);

            JSONArray results = new JSONArray(request("/service/popular", true, params));

            int numServices = results.length();
            for (int i = 0; i < numServices; i++) {
                services.add(new Service(results.getJSONObject(i)));
            }

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
        return services;
    }

    /**
     * Uses the general service search with company_id and vip=1.
     */
    public List<Service> getVipServices(int companyId) throws ApiException {
        List<Service> services = new ArrayList<Service>();
        try {

            Map<String, String> params = new HashMap<String, String>();

            params.put("company_id", "" + companyId);
            params.put("vip", "1");

            JSONArray results = new JSONArray(request("/service/search", true, params));

            int numServices = results.length();
            for (int i = 0; i < numServices; i++) {
                services.add(new Service(results.getJSONObject(i)));
            }

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
        return services;
    }

    public List<Service> searchServices(Map<String, String> params) throws ApiException {
        List<Service> services = new ArrayList<Service>();
        try {

            JSONArray results = new JSONArray(request("/service/search", true, params));

            int numServices = results.length();
            for (int i = 0; i < numServices; i++) {
                services.add(new Service(results.getJSONObject(i)));
            }

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
        return services;
    }

    public Service getService(int id) throws ApiException {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("id", String.valueOf(id));

            JSONObject json = new JSONObject(request("/user/service/get", true, params));
            return new Service(json);

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * The list is presized to the reply length; every element must be an object.
     */
    public List<Availability> getServiceAvailability(Map<String, String> params) throws ApiException {
        try {
            JSONArray options = new JSONArray(request("/service/availability/get", true, params));

            List<Availability> availabilityList = new ArrayList<Availability>(options.length());
            for (int i = 0; i < options.length(); i++) {
                availabilityList.add(new Availability(options.getJSONObject(i)));
            }

            return availabilityList;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    public Extra getProduct(int id) throws ApiException {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("id", String.valueOf(id));

            JSONObject json = new JSONObject(request("/product/get", true, params));
            return new Extra(json);

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    public List<Extra> getAllProducts() throws ApiException {
        try {
            List<Extra> extras = new ArrayList<Extra>();

            // A null map with the three-argument request gives a GET with no parameters other than
            // the signature.
            JSONArray json = new JSONArray(request("/product/all", true, null));

            for (int i = 0; i < json.length(); i++) {
                extras.add(new Extra(json.getJSONObject(i)));
            }

            return extras;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    public Stylist getEmployee(int id) throws ApiException {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("id", String.valueOf(id));

            JSONObject json = new JSONObject(request("/employee/get", true, params));
            return new Stylist(json);

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Returns the raw reply object instead of building Stylist instances.
     */
    public JSONObject getEmployees(int regionId) throws ApiException {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("region_id", String.valueOf(regionId));

            JSONObject json = new JSONObject(request("/employee/all", true, params));
            return json;

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    public List<Article> getArticles() throws ApiException {
        List<Article> articles = new ArrayList<>();

        try {
            JSONArray json = new JSONArray(request("/article/all", true, null));

            for (int i = 0; i < json.length(); i++) {
                articles.add(new Article(json.getJSONObject(i)));
            }

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }

        return articles;
    }

    public List<Article> searchArticles(int typeId) throws ApiException {
        List<Article> articles = new ArrayList<>();
        try {

            Map<String, String> params = new HashMap<String, String>();

            params.put("type_id", "" + typeId);

            JSONArray results = new JSONArray(request("/article/search", true, params));

            int numArticles = results.length();
            for (int i = 0; i < numArticles; i++) {
                articles.add(new Article(results.getJSONObject(i)));
            }
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
        return articles;
    }

    public Article getArticle(int id) throws ApiException {
        try {
            Map<String, String> params = new HashMap<String, String>();

            params.put("id", "" + id);

            JSONObject result = new JSONObject(request("/article/get", true, params));

            return new Article(result);
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * When numOptions is positive, offset and limit are written into the caller's map, so that map
     * must be mutable and keeps both keys afterwards; with numOptions 0 or less neither key is
     * sent.
     */
    public JSONObject searchInventory(Map<String, String> params, int offset, int numOptions) throws ApiException {
        List<Salon> results = new ArrayList<Salon>();
        try {

            if (numOptions > 0) {
                params.put("offset", "" + offset);
                params.put("limit", "" + numOptions);
            }

            JSONObject json = new JSONObject(request("/inventory/search", true, params));
            return json;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Signed POST; optInt returns 0 when the reply has no id.
     */
    public int scrapeInventory(Map<String, String> paramsPost) throws ApiException {
        try {

            JSONObject json = new JSONObject(request("/inventory/scrape", true, null, paramsPost));
            return json.optInt("id");
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Same reply handling as scrapeInventory, on the next endpoint.
     */
    public int getNextInventory(Map<String, String> paramsPost) throws ApiException {
        try {
            JSONObject json = new JSONObject(request("/inventory/next", true, null, paramsPost));
            return json.optInt("id");
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Unlike getCompanyCount, a non-object element fails the whole call through getJSONObject.
     */
    public List<Filter> getInventoryCount(Map<String, String> params) throws ApiException {
        List<Filter> filters = new ArrayList<Filter>();
        try {
            JSONArray results = new JSONArray(request("/inventory/count", true, params));

            int numFilters = results.length();
            for (int i = 0; i < numFilters; i++) {
                filters.add(new Filter(results.getJSONObject(i)));
            }

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }

        return filters;
    }

    public List<Filter> getServiceCount(Map<String, String> params) throws ApiException {
        List<Filter> filters = new ArrayList<Filter>();
        try {
            JSONArray results = new JSONArray(request("/service/count", true, params));

            int numFilters = results.length();
            for (int i = 0; i < numFilters; i++) {
                filters.add(new Filter(results.getJSONObject(i)));
            }

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }

        return filters;
    }

    /**
     * Every element must be an object; one bad element fails the whole call.
     */
    public List<Salon> getInventoryCompanies(Map<String, String> params) throws ApiException {
        List<Salon> salons = new ArrayList<Salon>();
        try {
            JSONArray results = new JSONArray(request("/inventory/companies", true, params));

            int numSalons = results.length();
            for (int i = 0; i < numSalons; i++) {
                salons.add(new Salon(results.getJSONObject(i)));
            }

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }

        return salons;
    }

    public List<Booking> getBookings() throws ApiException {
        List<Booking> bookings = new ArrayList<Booking>();
        try {

            JSONArray json = new JSONArray(request("/user/booking/all", true));

            for (int i = 0; i < json.length(); i++) {
                bookings.add(new Booking(json.getJSONObject(i)));
            }

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }

        return bookings;
    }

    public List<Booking> getBookingHistory() throws ApiException {
        List<Booking> bookings = new ArrayList<Booking>();
        try {

            JSONArray json = new JSONArray(request("/user/booking/history", true));

            for (int i = 0; i < json.length(); i++) {
                bookings.add(new Booking(json.getJSONObject(i)));
            }

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }

        return bookings;
    }

    public Booking getBooking(int id) throws ApiException {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("id", String.valueOf(id));

            JSONObject json = new JSONObject(request("/user/booking/get", true, params));
            return new Booking(json);

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * The rating is sent with one decimal in a US locale, so 4f becomes '4.0', and comment is sent
     * only when notes is non-empty. True when the created review id is non-zero.
     */
    public boolean rateService(int appointmentId, float rating, String notes) throws ApiException {
        try {
            Map<String, String> paramsPost = new HashMap<String, String>();
            paramsPost.put("id", "" + appointmentId);
            paramsPost.put("rating", String.format(Locale.US, "%.1f", rating));
            if (!TextUtils.isEmpty(notes)) {
                paramsPost.put("comment", notes);
            }
            JSONObject data = new JSONObject(request("/review/create", true, null, paramsPost));
            return data.getLong("id") != 0;                
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * has_comment is always sent, as '1' or '0'.
     */
    public List<Review> getReviews(long salonId, boolean hasComment) throws ApiException {
        List<Review> reviews = new ArrayList<Review>();
        try {

            Map<String, String> params = new HashMap<String, String>();
            params.put("company_id", "" + salonId);
            params.put("has_comment", hasComment ? "1" : "0");
            
            JSONArray results = new JSONArray(request("/review/search", true, params));

            int numReviews = results.length();
            for (int i = 0; i < numReviews; i++) {
                Review review = new Review(results.getJSONObject(i));
                reviews.add(review);
            }

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }

        return reviews;
    }

    /**
     * Signed POST of device and app details; device_token is added only when a registration id is
     * stored. getPackageInfo can throw for an unknown package name, which is reported as ERROR.
     */
    public void registerDevice() throws ApiException {
        try {

            Map<String, String> params = new HashMap<String, String>();

            params.put("device_manufacturer", Build.MANUFACTURER);
            params.put("device_model", Build.MODEL);
            params.put("device_os", "Android");
            // The OS version is sent as the numeric API level, not the release name.
            params.put("device_os_version", Build.VERSION.SDK_INT + "");

            String registrationToken = MainActivity.getGcmRegistrationId(context);

            if (!TextUtils.isEmpty(registrationToken)) {
                params.put("device_token", registrationToken);
            }

            params.put("device_app_type", "0");
            params.put("device_app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);

            request("/support/device", true, null, params);

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Returns null without a request when currentLocation is null, and null when the reply body is
     * empty. Coordinates are sent with six decimals in a US locale, so a latitude of -1.5 becomes
     * '-1.500000'.
     */
    public Country2 getNearbyLocation(Location currentLocation) throws ApiException {
        if (currentLocation != null) {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("latitude", (currentLocation == null ? "0.000000" : String.format(Locale.US, "%.6f", currentLocation.getLatitude())));
                params.put("longitude", (currentLocation == null ? "0.000000" : String.format(Locale.US, "%.6f", currentLocation.getLongitude())));

                String textData = request("/support/location", true, null, params);
                if (!TextUtils.isEmpty(textData)) {
                    return new Country2(new JSONObject(textData));
                }

            } catch (ApiException e) {
                throw e;
            } catch (Exception e) {
                throw new ApiException(e.getMessage(), ApiType.ERROR);
            }
        }
        return null;
    }

    /**
     * Signed POST; getBoolean throws when success is missing, which is reported as ERROR.
     */
    public boolean suggestCompany(int regionId, int categoryId, String companyName) throws ApiException {
        try {
            boolean success = false;

            Map<String, String> params = new HashMap<String, String>();
            params.put("region_id", "" + regionId);
            params.put("category_id", "" + categoryId);
            params.put("suggestion", "" + companyName);

            String textData = request("/company/suggestion", true, null, params);

            success = (new JSONObject(textData)).getBoolean("success");

            return success;

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * The region id is sent under the key id.
     */
    public JSONObject getNews(int regionId) throws ApiException {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("id", "" + regionId);

            String textData = request("/news", true, params);

            return new JSONObject(textData);

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Coordinates are joined as 'lat,lng' with six decimals, so (1.5, 2.25) gives
     * '1.500000,2.250000'; departure_time is the current time in whole seconds.
     */
    public JSONObject getDistance(LatLng from, LatLng to) throws ApiException {
        try {

            String origin = String.format(Locale.US, "%.6f,%.6f", from.latitude, from.longitude);
            String destination = String.format(Locale.US, "%.6f,%.6f", to.latitude, to.longitude);

            Map<String, String> params = new HashMap<String, String>();
            params.put("origins", origin);
            params.put("destinations", destination);
            params.put("departure_time", "" + (System.currentTimeMillis() / 1000));
            params.put("traffic_model", "best_guess");

            return new JSONObject(request("/support/maps/distance", true, params));

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), ApiType.ERROR);
        }
    }

    /**
     * Reads validTimes as triples of start seconds, finish seconds and an all-day flag, and writes
     * each triple as times[i][from_time], times[i][to_time] and times[i][all_day]. A length that
     * is not a multiple of three, or a non-numeric entry, throws, and the calling search reports
     * that as ERROR.
     */
    private void addTimeParams(String[] validTimes, Map<String, String> params) {
        // Times are formatted in the device's default zone with an offset such as +0000.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        int i = 0;
        for (int t = 0; t < validTimes.length; t += 3) {
            long start = Long.parseLong(validTimes[t]) * 1000;
            long finish = Long.parseLong(validTimes[t + 1]) * 1000;
            String allDay = validTimes[t + 2];

            params.put(String.format("times[%d][from_time]", i), dateFormat.format(start));
            params.put(String.format("times[%d][to_time]", i), dateFormat.format(finish));
            params.put(String.format("times[%d][all_day]", i), allDay);

            i++;
        }
    }
}
