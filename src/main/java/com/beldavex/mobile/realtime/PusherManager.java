package com.beldavex.mobile.realtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.f.a.a.b_2;
import com.f.a.a.d;
import com.f.a.a.e;
import com.f.a.c_2;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.ApiRequest;
import com.beldavex.mobile.checkout.ConfirmingBookingEvent;
import com.beldavex.mobile.checkout.CheckoutPayload;
import com.beldavex.mobile.checkout.CheckoutProgress;
import com.beldavex.mobile.checkout.CheckoutResponse;
import com.beldavex.mobile.checkout.OxipayAvailableEvent;
import com.beldavex.mobile.checkout.ProgressEvent;
import com.beldavex.mobile.service.SearchKey;
import com.beldavex.mobile.service.ServiceResponse;

import de.a.a.c;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Singleton that owns one realtime connection per signed-in API user and forwards incoming channel
 * events to the event bus as typed checkout and search objects.
 */
public class PusherManager implements b_2, e, com.f.a.b.b_2
{
	private final Context context;
	private static PusherManager instance;

	private final SharedPreferences preferences;

	private c_2 pusher;
	private d presenceChannel;
	private d chatChannel;

	private String chatChannelName;
	private String presenceChannelName;

	private PusherManager(Context context) {
		this.context = context.getApplicationContext();
		preferences = context.getSharedPreferences(context.getString(R.string.app_preferences_file), Context.MODE_PRIVATE);
	}

	/**
	 * Not synchronized, so the first call should happen on one thread; later calls ignore the
	 * context argument.
	 */
	public static PusherManager getInstance(Context context) {
		if(instance == null) instance = new PusherManager(context);
		return instance;
	}

	public void connect() {
		try {
			final String api_user_id = preferences.getString(context.getString(R.string.app_preferences_api_user_id), null);
			// Does nothing until an API user id is stored, and does nothing while a connection
			// object already exists, so repeated calls are harmless.
			if (!TextUtils.isEmpty(api_user_id) && pusher == null) {

				// Private channels are authorised through this endpoint, which receives the stored
				// api_user value as a header; an unset value is sent as an empty string.
				ApiRequest r = new ApiRequest("https://api.example/version/6/support/pusher/auth");
				HashMap<String,String> p = new HashMap<>();
				p.put("api_user", preferences.getString(context.getString(R.string.app_preferences_api_user), ""));
				r.setHeaders(p);

				com.f.a.d options = new com.f.a.d().a(r);

				pusher = new c_2("YOUR_PUSHER_APP_KEY", options);

				presenceChannelName = "private-presence-" + api_user_id;
				// Reuses an existing subscription before creating one, so the same channel is
				// never subscribed twice.
				presenceChannel = pusher.b(presenceChannelName);
				if(presenceChannel == null) presenceChannel = pusher.a(presenceChannelName, this);

				chatChannelName = "private-chat-" + api_user_id;
				chatChannel = pusher.b(chatChannelName);
				// Event handlers are attached only when the channel is newly created, so an
				// existing channel keeps exactly one set of bindings.
				if(chatChannel == null) {

					chatChannel = pusher.a(chatChannelName, this);
					chatChannel.a("client-begin-confirm", this);
					chatChannel.a("client-progress-confirm", this);
					chatChannel.a("client-end-confirm", this);

					chatChannel.a("client-begin-purchase", this);
					chatChannel.a("client-progress-purchase", this);
					chatChannel.a("client-end-purchase", this);
				}

				pusher.a(this);

				// Registration is checked first because registering the same subscriber twice is
				// rejected.
				if(!c.a().b(this)) {
					c.a().a(this);
				}

			}
		} catch(Exception ignored) {}
	}

	/**
	 * Only tears down when a connection exists; unregisters from the bus before dropping the
	 * client so a later connect() can build a fresh one.
	 */
	public void disconnect() {
		try {
			if(pusher != null && pusher.a() != null) {

				if(c.a().b(this)) {
					c.a().c(this);
				}

				pusher.b();
				pusher = null;
			}
		} catch(Exception ignored) {}
	}

	/**
	 * Requires connect() to have created the client; otherwise the call fails with a null pointer.
	 */
	public void subscribeScrape(String key) {
		String channel = "scrape-" + key;
		// Cast selects the public (non-private) channel subscription
		pusher.a(channel, (b_2) this).a("client-scrape-event", this);
	}

	public void unsubscribeScrape(String key) {
		String channel = "scrape-" + key;
		pusher.a(channel);
	}

	@Override
	public void a(com.f.a.b.d connectionStateChange) {

		com.f.a.b.c state = connectionStateChange.a();
		if(state == com.f.a.b.c.CONNECTED) {
			Log.d("PUSHER", "CONNECTED");
		} else if(state == com.f.a.b.c.DISCONNECTED) {
			Log.d("PUSHER", "DISCONNECTED");
		} else if(state == com.f.a.b.c.CONNECTING) {
			Log.d("PUSHER", "CONNECTING");
		} else if(state == com.f.a.b.c.RECONNECTING) {
			Log.d("PUSHER", "RECONNECTING");
		}
	}

	@Override
	public void a(String s, Exception e) {

	}

	/**
	 * For scrape channels the last dash-separated segment is taken as the key, e.g.
	 * "scrape-abc-42" yields "42", so keys containing dashes are truncated.
	 */
	@Override
	public void c(String s) {

		Log.d("PUSHER", "SUBSCRIBED TO " + s);

		if(s.indexOf("scrape-") == 0) {

			String key = s.split("-")[s.split("-").length - 1];
			SearchKey k = new SearchKey(key);
			c.a().d(k);

		}
	}

	@Override
	public void a(String s, String s2, Exception e) {

	}

	/**
	 * Each known event name maps to one payload type built from the JSON body; unknown names are
	 * only logged, and malformed JSON is dropped silently.
	 */
	@Override
	public void a(String s, String s2, String s3) {
		Log.d("PUSHER", s2);
		try {
			if(s2.equalsIgnoreCase("client-scrape-event")) {
				JSONObject jsonObject = new JSONObject(s3);
				ServiceResponse serviceResponse = new ServiceResponse(jsonObject);
				c.a().d(serviceResponse);

			} else if(s2.equalsIgnoreCase("client-begin-confirm")) {
				JSONObject jsonObject = new JSONObject(s3);
				ConfirmingBookingEvent event = new ConfirmingBookingEvent(jsonObject);
				c.a().d(event);

			} else if(s2.equalsIgnoreCase("client-progress-confirm")) {
				JSONObject jsonObject = new JSONObject(s3);
				ProgressEvent progressEvent = new ProgressEvent(jsonObject);
				c.a().d(progressEvent);

			} else if(s2.equalsIgnoreCase("client-end-confirm")) {
				JSONObject jsonObject = new JSONObject(s3);
				OxipayAvailableEvent oxipayAvailableEvent = new OxipayAvailableEvent(jsonObject);
				c.a().d(oxipayAvailableEvent);

			} else if(s2.equalsIgnoreCase("client-begin-purchase")) {
				JSONObject jsonObject = new JSONObject(s3);
				CheckoutPayload checkoutPayload = new CheckoutPayload(jsonObject);
				c.a().d(checkoutPayload);

			} else if(s2.equalsIgnoreCase("client-progress-purchase")) {
				JSONObject jsonObject = new JSONObject(s3);
				CheckoutProgress checkoutProgress = new CheckoutProgress(jsonObject);
				c.a().d(checkoutProgress);

			} else if(s2.equalsIgnoreCase("client-end-purchase")) {
				JSONObject jsonObject = new JSONObject(s3);
				CheckoutResponse checkoutResponse = new CheckoutResponse(jsonObject);
				c.a().d(checkoutResponse);
			}

		} catch(Exception ignored) {}
	}

	public boolean isConnected() {
		if(pusher == null) return false;

		com.f.a.b.a_2 connection = pusher.a();
		return connection != null && connection.b() == com.f.a.b.c.CONNECTED;
	}

	/**
	 * Returns ALL as a sentinel when no client exists, since there is no real state to report.
	 */
	public com.f.a.b.c getConnectionState() {
		if(pusher != null) {
			return pusher.a().b();
		}
		return com.f.a.b.c.ALL;
	}
}
