/*
 * Keeps one realtime Pusher connection per process for the signed-in user and turns channel events
 * into EventBus posts. connect builds the client from stored preferences, subscribes the user's
 * private presence and chat channels and binds six checkout event names on the chat channel.
 * subscribeScrape adds public per-search channels. onEvent parses each event's data as JSON and
 * posts a typed object, while disconnect drops the client so a later connect can build a fresh
 * one.
 */
package com.beldavex.mobile.realtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.ChannelEventListener;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.connection.Connection;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.beldavex.mobile.AppUtils;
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

import de.greenrobot.event.EventBus;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class PusherManager implements ChannelEventListener, PrivateChannelEventListener, ConnectionEventListener
{
	private final Context context;
	/**
	 * Shared instance, created on the first getInstance call; later calls ignore their context
	 * argument.
	 */
	private static PusherManager instance;

	private final SharedPreferences preferences;

	private Pusher pusher;
	private PrivateChannel presenceChannel;
	private PrivateChannel chatChannel;

	private String chatChannelName;
	private String presenceChannelName;

	private PusherManager(Context context) {
		// The application context is kept so the long-lived singleton does not hold on to an
		// activity.
		this.context = context.getApplicationContext();
		preferences = context.getSharedPreferences(context.getString(R.string.app_preferences_file), Context.MODE_PRIVATE);
	}

	public static PusherManager getInstance(Context context) {
		if(instance == null) instance = new PusherManager(context);
		return instance;
	}

	public void connect() {
		try {
			final String api_user_id = preferences.getString(context.getString(R.string.app_preferences_api_user_id), null);
			// Connecting needs a stored user id and happens once: while a client exists, repeated
			// calls do nothing.
			if (!TextUtils.isEmpty(api_user_id) && pusher == null) {

				URL server = AppUtils.getApiServer();
				// The authorizer sends private channel auth requests to this path on the API
				// server, with the stored api_user value as a header.
				ApiRequest r = new ApiRequest(new URL(server, "/version/6/support/pusher/auth").toString());
				HashMap<String,String> p = new HashMap<>();
				p.put("api_user", preferences.getString(context.getString(R.string.app_preferences_api_user), ""));
				r.setHeaders(p);

				// Integer.getInteger reads a system property and falls back to 443 when it is
				// unset or not a number. The same port serves plain and TLS sockets, and TLS is
				// chosen by whether the server URL uses https.
				int port = Integer.getInteger("beldavex.realtime.port", 443);
				PusherOptions options = new PusherOptions().setAuthorizer(r).setHost(server.getHost())
						.setEncrypted("https".equals(server.getProtocol())).setWsPort(port).setWssPort(port);

				pusher = new Pusher("YOUR_PUSHER_APP_KEY", options);

				presenceChannelName = "private-presence-" + api_user_id;
				presenceChannel = pusher.getPrivateChannel(presenceChannelName);
				// getPrivateChannel returns an existing subscription, so a channel is subscribed
				// only when the client lacks it.
				if(presenceChannel == null) presenceChannel = pusher.subscribePrivate(presenceChannelName, this);

				chatChannelName = "private-chat-" + api_user_id;
				chatChannel = pusher.getPrivateChannel(chatChannelName);
				if(chatChannel == null) {

					chatChannel = pusher.subscribePrivate(chatChannelName, this);
					// The chat channel carries the confirm and purchase events that onEvent
					// dispatches; they are bound only when the subscription is new.
					chatChannel.bind("client-begin-confirm", this);
					chatChannel.bind("client-progress-confirm", this);
					chatChannel.bind("client-end-confirm", this);

					chatChannel.bind("client-begin-purchase", this);
					chatChannel.bind("client-progress-purchase", this);
					chatChannel.bind("client-end-purchase", this);
				}

				pusher.connect(this);

				// Guarded so repeated connects never register this object twice.
				if(!EventBus.getDefault().isRegistered(this)) {
					EventBus.getDefault().register(this);
				}

			}
		} catch(Exception ignored) {}
	}

	public void disconnect() {
		try {
			// Setting pusher to null is what lets the next connect build a new client; an
			// exception before that line is swallowed and leaves the field unchanged.
			if(pusher != null && pusher.getConnection() != null) {

				if(EventBus.getDefault().isRegistered(this)) {
					EventBus.getDefault().unregister(this);
				}

				pusher.disconnect();
				pusher = null;
			}
		} catch(Exception ignored) {}
	}

	public void subscribeScrape(String key) {
		String channel = "scrape-" + key;
		// Cast selects the public (non-private) channel subscription
		pusher.subscribe(channel, (ChannelEventListener) this).bind("client-scrape-event", this);
	}

	public void unsubscribeScrape(String key) {
		String channel = "scrape-" + key;
		// The client is gone while the app is in the background, offline or signed out.
		if(pusher != null) pusher.unsubscribe(channel);
	}

	@Override
	public void onConnectionStateChange(ConnectionStateChange connectionStateChange) {

		ConnectionState state = connectionStateChange.getCurrentState();
		if(state == ConnectionState.CONNECTED) {
			Log.d("PUSHER", "CONNECTED");
		} else if(state == ConnectionState.DISCONNECTED) {
			Log.d("PUSHER", "DISCONNECTED");
		} else if(state == ConnectionState.CONNECTING) {
			Log.d("PUSHER", "CONNECTING");
		} else if(state == ConnectionState.RECONNECTING) {
			Log.d("PUSHER", "RECONNECTING");
		}
	}

	@Override
	public void onAuthenticationFailure(String message, Exception e) {

	}

	@Override
	public void onSubscriptionSucceeded(String channelName) {

		Log.d("PUSHER", "SUBSCRIBED TO " + channelName);

		// For scrape channels the search key is the text after the last dash, e.g. scrape-abc123
		// gives abc123, and it is posted as a SearchKey once the subscription is confirmed.
		if(channelName.indexOf("scrape-") == 0) {

			String key = channelName.split("-")[channelName.split("-").length - 1];
			SearchKey k = new SearchKey(key);
			EventBus.getDefault().post(k);

		}
	}

	@Override
	public void onError(String message, String code, Exception e) {

	}

	@Override
	public void onEvent(String channelName, String eventName, String data) {
		Log.d("PUSHER", eventName);
		// Each bound event name, matched ignoring case, maps to one payload class; data that fails
		// to parse, or an unmatched name, posts nothing.
		try {
			if(eventName.equalsIgnoreCase("client-scrape-event")) {
				JSONObject jsonObject = new JSONObject(data);
				ServiceResponse serviceResponse = new ServiceResponse(jsonObject);
				EventBus.getDefault().post(serviceResponse);

			} else if(eventName.equalsIgnoreCase("client-begin-confirm")) {
				JSONObject jsonObject = new JSONObject(data);
				ConfirmingBookingEvent event = new ConfirmingBookingEvent(jsonObject);
				EventBus.getDefault().post(event);

			} else if(eventName.equalsIgnoreCase("client-progress-confirm")) {
				JSONObject jsonObject = new JSONObject(data);
				ProgressEvent progressEvent = new ProgressEvent(jsonObject);
				EventBus.getDefault().post(progressEvent);

			} else if(eventName.equalsIgnoreCase("client-end-confirm")) {
				JSONObject jsonObject = new JSONObject(data);
				OxipayAvailableEvent oxipayAvailableEvent = new OxipayAvailableEvent(jsonObject);
				EventBus.getDefault().post(oxipayAvailableEvent);

			} else if(eventName.equalsIgnoreCase("client-begin-purchase")) {
				JSONObject jsonObject = new JSONObject(data);
				CheckoutPayload checkoutPayload = new CheckoutPayload(jsonObject);
				EventBus.getDefault().post(checkoutPayload);

			} else if(eventName.equalsIgnoreCase("client-progress-purchase")) {
				JSONObject jsonObject = new JSONObject(data);
				CheckoutProgress checkoutProgress = new CheckoutProgress(jsonObject);
				EventBus.getDefault().post(checkoutProgress);

			} else if(eventName.equalsIgnoreCase("client-end-purchase")) {
				JSONObject jsonObject = new JSONObject(data);
				CheckoutResponse checkoutResponse = new CheckoutResponse(jsonObject);
				EventBus.getDefault().post(checkoutResponse);
			}

		} catch(Exception ignored) {}
	}

	public boolean isConnected() {
		if(pusher == null) return false;

		Connection connection = pusher.getConnection();
		// Only the CONNECTED state counts, so connecting or reconnecting give false.
		return connection != null && connection.getState() == ConnectionState.CONNECTED;
	}

	public ConnectionState getConnectionState() {
		if(pusher != null) {
			return pusher.getConnection().getState();
		}
		// Without a client, ALL is returned, so callers must compare against specific states
		// rather than expect null.
		return ConnectionState.ALL;
	}
}
