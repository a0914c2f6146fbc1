/*
 * Sends a Branch custom event when the debug flag is set, named by one string resource and
 * carrying the action and label resources as JSON data; any failure is silently dropped.
 */
package com.beldavex.mobile;

import android.app.Activity;

import io.branch.referral.Branch;

import org.json.JSONObject;

public class EventTracker {
	public static void trackEvent(Activity activity, int eventNameStringId, int actionStringId, int labelStringId, boolean isDebug) {

		if (isDebug) {
			try {
				JSONObject data = new JSONObject();
				data.put("action", activity.getString(actionStringId));
				data.put("label", activity.getString(labelStringId));

				Branch.getInstance().userCompletedAction(activity.getString(eventNameStringId), data);

			} catch (Exception ignored) {
			}
		}
	}
}
