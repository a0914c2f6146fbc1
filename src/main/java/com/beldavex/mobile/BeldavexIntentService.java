/*
 * Runs queued background work, each job a JSON string in the intent's "JsonObject" extra, and
 * dispatches on its "RequestId". The jobs sync category search words into the content provider,
 * call the versioned HTTP API for config, assignments and reviews, or act on booking notifications
 * by opening maps or the dialer. Handlers that reach the network first call loadCredentials and
 * create a new OkHttpClient, because postRequest, getRequest and computeSignature read those
 * fields. Signed calls add api_user and api_sig, the MD5 hex of "user:key:path[:sorted query]"
 * lowercased. A partial wake lock is held for each job.
 */
package com.beldavex.mobile;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.beldavex.mobile.api.ApiException;
import com.beldavex.mobile.api.ApiException.ApiType;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.model.Booking;
import com.beldavex.mobile.model.Salon;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.web.util.UriComponentsBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeldavexIntentService extends JobIntentService {

	/**
	 * Inserted into every request path, so "/review/create" is sent as "/version/9/review/create".
	 */
	private static final int		API_VERSION = 9;

	/**
	 * Words that appendWords drops from category search text. They are compared after lowercasing,
	 * so "The" is dropped as well.
	 */
	private static final Set<String> stopWords = new HashSet<>(Arrays.asList("a", "the", "to", "and", "you", "will", "do", "with", "when", "at", "&", "-", "e.g."));

    /**
     * Every caller shares job id 1, so all work goes through one JobIntentService queue and runs
     * one job at a time.
     */
    public static void enqueue(Context context, Intent intent) {
        enqueueWork(context, BeldavexIntentService.class, 1, intent);
    }

    /**
     * Set by each network handler before its requests and shared by postRequest and getRequest, so
     * it must be assigned before either is called.
     */
    private OkHttpClient httpClient;
	/**
	 * Both are filled by loadCredentials and stay null when the preference is absent.
	 */
	private String apiUser;
	private String apiKey;

	public BeldavexIntentService() {
	}

	/**
	 * The wake lock is acquired before parsing and released in the finally block on every exit
	 * path. A JSONException from any case returns quietly, and any other exception is logged.
	 */
	@Override
	protected void onHandleWork(Intent intent) {
		PowerManager mgr = (PowerManager) getSystemService(POWER_SERVICE);
		PowerManager.WakeLock wakelock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BeldavexIntentServiceWakelock");

		wakelock.acquire();
		try {
			JSONObject jObject;
			try {
				jObject = new JSONObject(intent.getStringExtra("JsonObject"));
			} catch (JSONException e1) {
				return;
			}
			
			// optInt yields 0 when "RequestId" is absent, which matches no case, so such jobs do
			// nothing.
			switch (jObject.optInt("RequestId")) {
			case 1:	// categories changed
				syncCategories(jObject);
				break;
			case 2:	// accept assignment
				acceptAssignment(jObject);
                break;
            case 3: // complete assignment
                completeAssignment(jObject);
                break;
			case 4: // reload config
				fetchConfig();
				break;
			case 5:
				// ignoreObject has an empty body, so id 5 is accepted and has no effect.
				ignoreObject(jObject);
                break;
            case 6: // review booking
                // Shows a notification with the chosen rating and then posts the review. The
                // finally block cancels the notification even when the request throws.
                try {
                    Booking booking = new Booking(new JSONObject(jObject.getString("Booking")));
                    Salon salon = booking.getCompany();
                    int notificationId = jObject.getInt("NotificationId");
                    // Read as an int and held as a float so the review is sent with one decimal; a
                    // rating of 4 is posted as "4.0".
                    float rating = jObject.getInt("Rating");

                    // Requests a square logo the size of 54dp in pixels, so the thumbnail fits the
                    // notification's icon slot.
                    int dim = getResources().getDimensionPixelSize(R.dimen.dp54);
                    URL url = new URL(ThumbnailUrls.buildPlainUrl(salon.getLogoUrl(), dim, dim));
                    Bitmap bitmap = downloadBitmap(url);
                    // downloadBitmap returns null on network or decode failure. The notification
                    // is then built with no large icon and an empty logo view.
                    if (bitmap != null)
                        bitmap = toCircleBitmap(bitmap, true);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                    builder.setSmallIcon(R.drawable.ic_notify);
                    builder.setContentTitle(getString(R.string.how_was_your_experience));
                    builder.setContentText(getString(R.string.please_leave_a_rating));
                    builder.setLargeIcon(bitmap);

                    RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.notification_review_expanded);
                    expandedView.setImageViewBitmap(R.id.salon_logo, bitmap);
                    // Formats as a bullet followed by the hour and minute, then lowercases it;
                    // 3:05 PM becomes "● 3:05pm".
                    expandedView.setTextViewText(R.id.timestamp, new SimpleDateFormat("'\u25cf' h:mma").format(System.currentTimeMillis()).toLowerCase());
                    expandedView.setTextViewText(R.id.salon_name, salon.getName());
                    expandedView.setTextViewText(R.id.service_headline, booking.getService().getHeadline());

                    // Each threshold lights one more star, so a rating of 3 turns on stars 1 to 3,
                    // and stars 4 and 5 keep the layout's own image.
                    if (rating > 0)
                        expandedView.setImageViewResource(R.id.star1, R.drawable.ic_notify_star_on);
                    if (rating > 1)
                        expandedView.setImageViewResource(R.id.star2, R.drawable.ic_notify_star_on);
                    if (rating > 2)
                        expandedView.setImageViewResource(R.id.star3, R.drawable.ic_notify_star_on);
                    if (rating > 3)
                        expandedView.setImageViewResource(R.id.star4, R.drawable.ic_notify_star_on);
                    if (rating > 4)
                        expandedView.setImageViewResource(R.id.star5, R.drawable.ic_notify_star_on);

                    builder.setCustomBigContentView(expandedView);

                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.notify(notificationId, builder.build());

                    // Credentials and the client are prepared only after notify, so the
                    // notification is shown before the network call.
                    loadCredentials();
                    httpClient = new OkHttpClient();
                    Map<String, String> params = new HashMap<>();
                    params.put("id", booking.getId() + "");
                    params.put("rating", String.format(Locale.US, "%.1f", rating));
                    try {
                        // An ApiException thrown here passes the finally and reaches the generic
                        // catch in onHandleWork, where it is logged.
                        postRequest("/review/create", params, true);
                    } finally {
                        mNotificationManager.cancel(notificationId);
                    }

                } catch (JSONException e) {
                }
                break;
            case 7: // get directions
                // Unlike case 6, a JSONException here reaches the outer catch and ends the job
                // quietly, and the notification stays up.
                Booking booking = new Booking(new JSONObject(jObject.getString("Booking")));
                Salon salon = booking.getCompany();
                int notificationId = jObject.getInt("NotificationId");

                // For latitude 51.5, longitude -0.1 and name "Cut", the URI is
                // "geo:51.5,-0.1?q=51.5%2C-0.1(Cut)". Uri.encode escapes the comma but keeps the
                // parentheses that label the pin.
                String start = "geo:" + salon.getLatitude() + "," + salon.getLongitude();
                String param = Uri.encode(salon.getLatitude() + "," + salon.getLongitude() + "(" + salon.getName() + ")");
                Uri gmmIntentUri = Uri.parse(start + "?q=" + param);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // service context, not an activity.
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mapIntent);

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(notificationId);
                break;
            case 8: // call salon
                booking = new Booking(new JSONObject(jObject.getString("Booking")));
                Salon company = booking.getCompany();
                notificationId = jObject.getInt("NotificationId");

                // Keypad letters become digits, so "1-800-FLOWERS" dials as "1-800-3569377".
                // ACTION_DIAL opens the dialer without placing the call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + PhoneNumberUtils.convertKeypadLettersToDigits(company.getPhoneNumber())));
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);

                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(notificationId);
                break;
			}
		} catch (JSONException e) {
			return;
		} catch (Exception e) {
            AppUtils.logException(this, e);
		} finally {
			wakelock.release();
		}
	}

	/**
	 * Issues five GET requests in order: four unsigned lookups, then the signed profile fetch. The
	 * first ApiException skips the remaining requests, and the elapsed time is logged only when
	 * all five finish.
	 */
	private void fetchConfig() {
		try {
			loadCredentials();
			httpClient = new OkHttpClient();
			long time = System.currentTimeMillis();
	        getRequest("/category/all?is_new=1", null, false);
	        getRequest("/category/groups", null, false);
	        getRequest("/district/all", null, false);
	        getRequest("/region/all", null, false);
            getRequest("/profile/get", null, true);
            Log.e("SALONAPP", String.format("config loaded in %d millis", (int) (System.currentTimeMillis() - time)));
		} catch (ApiException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends "id" and "accept" as strings. "comment" is added only when the key is present and not
	 * JSON null. Any failure, including a missing key, is logged.
	 */
	private void acceptAssignment(JSONObject jObject) {
		try {
            Map<String, String> params = new HashMap<String, String>();
			params.put("id", jObject.getString("id"));
			params.put("accept", jObject.getString("accept"));
			if (!jObject.isNull("comment"))
				params.put("comment", jObject.getString("comment"));

	        loadCredentials();
	        httpClient = new OkHttpClient();

	        String result = postRequest("/profile/assignment/accept", params, true);
			JSONObject json = new JSONObject(result);

		} catch (Exception e) {
			AppUtils.logException(this, e);
		}
	}

    /**
     * Keys in "Data" starting with "image_" hold JSON-encoded image descriptions. Every other key,
     * including "id", becomes a form parameter of the completion request.
     */
    private void completeAssignment(JSONObject json) {
        try {
            List<JSONObject> images = new ArrayList<>();
            Map<String, String> params = new HashMap<String, String>();
            JSONObject jObject = json.getJSONObject("Data");
            long id = jObject.getLong("id");

            for(Iterator<String> iter = jObject.keys(); iter.hasNext();) {
                String name = iter.next();
                if (name.startsWith("image_"))
                    images.add(new JSONObject(jObject.getString(name)));
                else
                    params.put(name, jObject.getString(name));
            }

            loadCredentials();
            httpClient = new OkHttpClient();

            String result = postRequest("/profile/assignment/complete", params, true);
            JSONObject response;
            // Images are uploaded only when the completion response reports success true. They go
            // one at a time, and a failed upload returns null without stopping the loop.
            if (result != null && (response = new JSONObject(result)).getBoolean("success")) {
                for(JSONObject image : images) {
                    result = uploadImage(id, image);
                    if (result != null)
                        response = new JSONObject(result);
                }
            }

        } catch (Exception e) {
            AppUtils.logException(this, e);
        }
    }

    /**
     * Posts one image for assignment id. The filename keeps only the last segment of "path", and
     * "data" is sent as the caller supplied it. Returns the response body, or null after logging
     * any failure.
     */
    private String uploadImage(long id, JSONObject image) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("id", id + "");
            params.put("key", image.getString("key"));
            params.put("filename", new File(image.getString("path")).getName());
            params.put("type", "image/jpg");
            params.put("data", image.getString("data"));

            return postRequest("/profile/assignment/image", params, true);

        } catch (Exception e) {
            AppUtils.logException(this, e);
        }

        return null;
    }

    /**
     * Builds one row per category with a nonzero id. The row holds the deduplicated words from
     * name, description and keywords, in that order.
     */
    private void syncCategories(JSONObject jObject) {
		try {
            Set<String> word_dict = new HashSet<>();
			JSONArray assoc_list = jObject.optJSONArray("Categories");
			if (assoc_list != null) {
				List<ContentValues> list = new ArrayList<>();
                for(int i = 0, n = assoc_list.length(); i < n; ++i) {
					JSONObject assoc = assoc_list.optJSONObject(i);
                    if (assoc != null) {
	                    long catId = assoc.optLong("id");
	                    if (catId != 0) {
                            // Cleared for each category, so words are deduplicated within a
                            // category but may repeat across categories.
                            word_dict.clear();
	                        StringBuilder text = new StringBuilder();
	                        appendWords(assoc.optString("name"), catId, text, word_dict);
	                        appendWords(assoc.optString("description"), catId, text, word_dict);
	                        appendWords(assoc.optString("keywords"), catId, text, word_dict);
	                        // A category whose fields yield no usable words gets no row.
	                        if (text.length() > 0) {
	                        	ContentValues values = new ContentValues();
		                        values.put("word", text.toString());
		                        values.put("category_id", catId);
		                        list.add(values);
	                        }
	                    }
                    }
                }
				
				// The table is replaced wholesale, by delete then bulkInsert, only when at least
				// one row was built. An empty result leaves both the stored words and the saved
				// revision unchanged.
				if (!list.isEmpty()) {
                    getContentResolver().delete(BeldavexProvider.CategoryWordsTable.contentUri, null, null);
	                getContentResolver().bulkInsert(BeldavexProvider.CategoryWordsTable.contentUri, list.toArray(new ContentValues[0]));

					PreferenceManager.getDefaultSharedPreferences(this)
						.edit().putLong("CategoryRevision1", jObject.optLong("CategoryRevision1")).apply();
			}
			}
		} catch (Exception e) {
			AppUtils.logException(this, e);
		}
	}
	
	/**
	 * Appends new, non-stop words to text, separated by single spaces, and records each in
	 * word_dict. It skips empty input and the literal "null".
	 */
	private void appendWords(String input, long catId, StringBuilder text, Set<String> word_dict) {
		if (!TextUtils.isEmpty(input) && !input.equals("null"))
			for(String word : input.replace(",", " ").replace("(", " ").replace(")", " ").split("\\s+")) {
				if (!TextUtils.isEmpty(word)) {
					word = word.toLowerCase().trim();
					if (!TextUtils.isEmpty(word) && !word_dict.contains(word) && !stopWords.contains(word)) {
						if (text.length() > 0)
							text.append(" ");
                        text.append(word);
                        word_dict.add(word);
					}
				}
			}
	}

	/**
	 * Reads from the app's private preference file and overwrites both fields, setting them to
	 * null when a key is missing.
	 */
	private void loadCredentials() {
		SharedPreferences prefs = getSharedPreferences(getString(R.string.app_preferences_file), Context.MODE_PRIVATE);
		apiUser = prefs.getString(getString(R.string.app_preferences_api_user), null);
		apiKey = prefs.getString(getString(R.string.app_preferences_api_key), null);
	}

    private void ignoreObject(JSONObject jObject) {

    }

    /**
     * Sends params as a form body. When signed, api_user and api_sig go in the URL query, and the
     * signature covers the unversioned path plus the body params. Results map as follows: 2xx
     * returns the body; 401 gives UNAUTHORISED; 404 gives NOTFOUND; other codes give ERROR with
     * the body text; IOException gives NETWORK; anything else gives a generic ERROR.
     */
    protected String postRequest(String path, Map<String, String> params, boolean sign) throws ApiException {
		try {
			Map<String,String> query_params = null;
			if (sign) {
				query_params = new HashMap<>();
				query_params.put("api_user", apiUser);
				query_params.put("api_sig", computeSignature(path, params));
			}

			URL url = new URL(AppUtils.getApiServer(), "/version/" + API_VERSION + path + 
					(query_params == null ? "" : "?" + buildQueryString(query_params)));

			Request.Builder request = new Request.Builder()
					.url(url)
					.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), buildQueryString(params)));
			
			// execute is synchronous, which is acceptable because onHandleWork runs on a worker
			// thread.
			Response response = httpClient.newCall(request.build()).execute();
			
			if (response.isSuccessful())
				return response.body().string();
			// For 401 and 404 the body is not read, so it is closed here before the exception is
			// thrown.
			if (response.code() == 401 || response.code() == 404)
				response.body().close();
			
			if (response.code() == 401)
                throw new ApiException(getString(R.string.incorrect_credentials), ApiType.UNAUTHORISED);
            else if (response.code() == 404)
                throw new ApiException(getString(R.string.not_found), ApiType.NOTFOUND);
            else
                throw new ApiException(response.body().string(), ApiType.ERROR);

        } catch (ApiException e) {
            throw e;
        } catch (IOException e) {
            throw new ApiException(e.getMessage(), ApiType.NETWORK);
        } catch (Exception e) {
            throw new ApiException(getString(R.string.unexpected_error), ApiType.ERROR);
        }
	}

    /**
     * Puts params and any signature in the URL query. The signature is computed from params alone,
     * before api_user and api_sig are added. With null params, as fetchConfig passes, it covers
     * only the path.
     */
    protected String getRequest(String path, Map<String, String> params, boolean sign) throws ApiException {
		try {
			Map<String,String> query_params = new HashMap<>();
			if (params != null)
				query_params.putAll(params);

            if (sign) {
                query_params.put("api_user", apiUser);
                query_params.put("api_sig", computeSignature(path, params));
            }

            URL url = new URL(AppUtils.getApiServer(), "/version/" + API_VERSION + path +
                    (query_params.isEmpty() ? "" : "?" + buildQueryString(query_params)));

			Request.Builder request = new Request.Builder().url(url);

			Response response = httpClient.newCall(request.build()).execute();
			
			if (response.isSuccessful())
                return response.body().string();
            if (response.code() == 401 || response.code() == 404)
                response.body().close();

            if (response.code() == 401)
                throw new ApiException(getString(R.string.incorrect_credentials), ApiType.UNAUTHORISED);
            else if (response.code() == 404)
                throw new ApiException(getString(R.string.not_found), ApiType.NOTFOUND);
            else
                throw new ApiException(response.body().string(), ApiType.ERROR);

		} catch (ApiException e) {
			throw e;
		} catch (IOException e) {
			throw new ApiException(e.getMessage(), ApiType.NETWORK);
		} catch (Exception e) {
			throw new ApiException(getString(R.string.unexpected_error), ApiType.ERROR);
		}
	}

    /**
     * With user "u", key "k", path "/profile/get" and no params, the result is
     * md5Hex("u:k:/profile/get"). A key still missing after one reload raises UNAUTHORISED.
     */
    private String computeSignature(String path, Map<String, String> params) throws ApiException {
		if (apiKey == null)
			loadCredentials();

		if (apiKey == null)
            throw new ApiException(getString(R.string.user_or_key_missing), ApiType.UNAUTHORISED);

		String text = apiUser + ":" + apiKey + ":" + path;
		if (params != null && params.size() > 0)
			text += ":" + buildQueryString(params);
		// Lowercasing covers user, key, path and query values alike. The English locale keeps the
		// case mapping the same on every device locale.
		return md5Hex(text.toLowerCase(new Locale("EN")));
	}

	public String buildQueryString(Map<String, String> params) {
		// The TreeMap sorts keys, so signer and request produce the same order; {rating=4.0,
		// id=12} becomes "id=12&rating=4.0". Values are encoded as UTF-8, and any encoding failure
		// returns null.
		Map<String, String> sorted_params= new TreeMap<>(params);
		
		UriComponentsBuilder qp_bld = UriComponentsBuilder.newInstance();
		for(Map.Entry<String, String> param : sorted_params.entrySet())
			qp_bld.queryParam(param.getKey(), param.getValue());
		
		try {
			return qp_bld.build().encode("UTF-8").getQuery();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the MD5 digest of the given string as lowercase hex.
	 */
	public String md5Hex(String data) {
		try {
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");

			byte messageDigest[] = digest.digest(data.getBytes());
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// OR-ing 0x100 forces three hex digits, and substring(1,3) keeps the last two, so
				// 0x0a becomes "10a" and then "0a". The result is always 32 characters.
				hexString.append(Integer.toHexString((messageDigest[i] & 0xff) | 0x100).substring(1, 3));
			}
			return hexString.toString();

		} catch (java.security.NoSuchAlgorithmException e) {
			return null;
		}
	}

    /**
     * Returns null on IOException or when BitmapFactory cannot decode the stream.
     */
    private Bitmap downloadBitmap(URL url) {
        try {
            URLConnection conn = url.openConnection();
            conn.connect();
            InputStream in = conn.getInputStream();
            if (in != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                return bitmap;
            }

        } catch (IOException e) {
        }

        return null;
    }

    /**
     * Draws an opaque oval on a transparent canvas, then draws the source with SRC_IN, so only
     * pixels inside the oval survive. A non-square input gives an ellipse. When recycle is true
     * the input is freed, and the caller must not use it afterwards.
     */
    private Bitmap toCircleBitmap(Bitmap bitmap, boolean recycle) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xffff0000);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        if (recycle)
            bitmap.recycle();

        return output;
    }
}
