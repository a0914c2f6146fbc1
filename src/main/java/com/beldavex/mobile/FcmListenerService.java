/*
 * Turns each incoming Firebase data message into a device notification, or hands it to Intercom
 * when Intercom's push client recognises it as its own. Other messages first go to
 * showCategoryNotification, which builds custom collapsed and expanded layouts for booking
 * reminders, review requests and marketing, fetching logos, a static map or hero images over the
 * network with downloadBitmap and clipping logos to circles with roundBitmap. When that returns
 * false, because the category is absent, unknown or its handling threw, a plain notification is
 * posted instead, opening LaunchActivity with the message's URI or HomeActivity when there is
 * none. Each notification kind is posted under its own string resource ID, so a newer message of
 * the same kind replaces the older one on screen.
 */
package com.beldavex.mobile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.beldavex.mobile.booking.BookingDetailActivity;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.home.HomeActivity;
import com.beldavex.mobile.model.Booking;
import com.beldavex.mobile.model.Salon;
import com.beldavex.mobile.reviews.ReviewPopupActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mypopsy.maps.StaticMap;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.json.JSONObject;
import org.threeten.bp.format.DateTimeFormatter;

public class FcmListenerService extends FirebaseMessagingService {
    /**
     * One push client per service instance serves both to recognise Intercom payloads and to hand
     * them over.
     */
    private final IntercomPushClient intercomClient = new IntercomPushClient();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();

        // Intercom messages are checked first, so they never reach the category or URI handling
        // below.
        if (intercomClient.isIntercomPush(data)) {
            intercomClient.handlePush(getApplication(), data);
        } else {
            try {
                // A true result means a category notification was already posted; a false result
                // also follows a recognised category whose handling threw, so that message still
                // gets the plain notification below.
                if (!showCategoryNotification(data)) {
                    if (data.containsKey("uri")) {
                        Uri uri = Uri.parse((String) data.get("uri"));

                        // equalsIgnoreCase lets a host such as NEWS match as well. A URI without a
                        // host makes getHost return null, and the resulting exception is caught
                        // below, so such a message shows nothing.
                        if (uri.getHost().equalsIgnoreCase("news") && BaseActivity.activeCount > 0) {
                            // This is a news announcement that shouldn't pop up a notification when the app is active
                            Intent intent = new Intent(this, LaunchActivity.class);

                            intent.setData(uri);

                            intent.putExtra("IsPushNotification", true);
                            intent.putExtra("Message", "news");

                            // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing matching
                            // PendingIntent for LaunchActivity and overwrites its extras with this
                            // message's.
                            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                            // send starts LaunchActivity right away with the URI and extras, so
                            // nothing is posted to the notification shade on this path.
                            pendingIntent.send();

                            // The message property is the fixed value news here, since no alert
                            // text is read on this path.
                            Analytics.with(this).track("Push Notification - Received", new Properties().putValue("message", "news").putValue("url", uri.toString()));

                            Bundle analyticsBundle = new Bundle();
                            analyticsBundle.putString("message", "news");
                            analyticsBundle.putString("url", uri.toString());

                        } else {
                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default")
                                        .setContentTitle(getString(R.string.push_notification_title))
                                        .setContentText((String) data.get("com.urbanairship.push.ALERT"))
                                        .setAutoCancel(true)
                                        .setSmallIcon(R.drawable.ic_notify);

                            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                            // This replaces the alert text set on the builder above, so the body
                            // shown is the text value, or empty when that key is missing, while
                            // the alert value is still used for the intent extra and the analytics
                            // event.
                            notificationBuilder.setContentText((String) data.get("text"));

                            Intent intent = new Intent(this, LaunchActivity.class);

                            // The pushed URI becomes the intent data, so LaunchActivity receives
                            // it when the notification is tapped.
                            intent.setData(uri);

                            intent.putExtra("IsPushNotification", true);
                            intent.putExtra("Message", (String) data.get("com.urbanairship.push.ALERT"));

                            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                            notificationBuilder.setContentIntent(pendingIntent);

                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                            // Posting under deeplink_notification_id means a later URI push
                            // replaces this notification instead of adding a second one.
                            notificationManager.notify(R.string.deeplink_notification_id, notificationBuilder.build());

                            Analytics.with(this).track("Push Notification - Received", new Properties().putValue("message", (String) data.get("com.urbanairship.push.ALERT")).putValue("url", uri.toString()));

                            Bundle analyticsBundle = new Bundle();
                            analyticsBundle.putString("message", (String) data.get("com.urbanairship.push.ALERT"));
                            analyticsBundle.putString("url", uri.toString());
                        }
                    } else {
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default")
                                .setContentTitle(getString(R.string.push_notification_title))
                                .setContentText((String) data.get("com.urbanairship.push.ALERT"))
                                .setAutoCancel(true)
                                .setSmallIcon(R.drawable.ic_notify);

                        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                        notificationBuilder.setContentText((String) data.get("text"));

                        // With no URI there is nothing to pass along, so the tap opens
                        // HomeActivity directly.
                        Intent intent = new Intent(this, HomeActivity.class);

                        intent.putExtra("IsPushNotification", true);
                        intent.putExtra("Message", (String) data.get("com.urbanairship.push.ALERT"));

                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // NEW_TASK is needed to start an activity from outside an activity
                        // context; CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity
                        // forward, closes activities above it and delivers this intent to it
                        // instead of creating a second copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        notificationBuilder.setContentIntent(pendingIntent);

                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        notificationManager.notify(R.string.generic_notification_id, notificationBuilder.build());

                        // url is sent as an empty string because this message carried no URI, so
                        // the event keeps the same keys as the URI paths.
                        Analytics.with(this).track("Push Notification - Received", new Properties().putValue("message", (String) data.get("com.urbanairship.push.ALERT")).putValue("url", ""));

                        Bundle analyticsBundle = new Bundle();
                        analyticsBundle.putString("message", (String) data.get("com.urbanairship.push.ALERT"));
                        analyticsBundle.putString("url", "");
                    }
                }
            } catch (Exception e) {
                // Any failure while parsing or posting is logged through AppUtils and otherwise
                // swallowed, so that message produces no notification.
                AppUtils.logException(this, e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Show a notification built specifically for the category
     */
    private boolean showCategoryNotification(Map data) {
        // Returns true only after notify has been called for a recognised category; a missing or
        // empty category returns false at once, and any exception, such as malformed booking JSON
        // or a bad URL, is logged and also yields false.
        try {
            String category = (String) data.get("category");

            // TextUtils.isEmpty treats null and an empty string alike, so a message without a
            // category key goes straight to the plain path.
            if (TextUtils.isEmpty(category)) {
                return false;
            }

            if (category.equals("beldavex_booking_due")) {
                // The booking arrives as a JSON string inside the data map; a missing key or bad
                // JSON throws here, which ends in a false result.
                Booking booking = new Booking(new JSONObject((String)data.get("booking")));
                Salon company = booking.getCompany();
                // h:mma gives the hour without a leading zero followed by the AM/PM marker, then
                // lowercases it, so in an English locale 14:30 becomes 2:30pm, which is then
                // formatted into the reminder string.
                String appointmentTime = booking.getAppointmentDateTime().format(DateTimeFormatter.ofPattern("h:mma")).toLowerCase();
                String body = String.format(getString(R.string.you_have_a_booking), appointmentTime);

                // dp54 is read as a pixel size, so the logo is requested as a square of that many
                // device pixels.
                int thumbnailSize = getResources().getDimensionPixelSize(R.dimen.dp54);

                URL url = new URL(ThumbnailUrls.buildPlainUrl(company.getLogoUrl(), thumbnailSize, thumbnailSize));

                // downloadBitmap blocks on the network and returns null when the image can't be
                // fetched or decoded; roundBitmap passes null straight through, hence the null
                // checks below.
                Bitmap logoImage = this.downloadBitmap(url);

                // The square download is clipped to a circle and the original recycled, so only
                // the rounded bitmap may be used from here on.
                logoImage = this.roundBitmap(logoImage, true);

                // Create a notification builder
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default");

                notificationBuilder.setSmallIcon(R.drawable.ic_notify);

                notificationBuilder.setContentTitle(getString(R.string.booking_reminder));
                notificationBuilder.setContentText(body);

                if (logoImage != null) {
                    notificationBuilder.setLargeIcon(logoImage);
                }

                notificationBuilder.setAutoCancel(true);

                // Set the content Intent
                Intent intent = new Intent(this, BookingDetailActivity.class);
                intent.putExtra("BookingId", booking.getId());

                // Create the TaskStackBuilder and add the intent, which inflates the back stack
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(BookingDetailActivity.class);
                stackBuilder.addNextIntent(intent);

                // Request code 0 with FLAG_UPDATE_CURRENT lets a later reminder refresh the
                // BookingId extra on the matching PendingIntent.
                notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

                // One JSON object serves both button intents: toString takes a snapshot, so the
                // directions intent keeps RequestId 7 even after the value becomes 8 for the call
                // button.
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("NotificationId", R.string.booking_notification_id);
                jsonObject.put("Booking", booking.getJson().toString());

                // Build intents for notification buttons
                jsonObject.put("RequestId", 7);

                Intent getDirectionsIntent = new Intent(this, BeldavexIntentService.class);

                getDirectionsIntent.putExtra("JsonObject", jsonObject.toString());

                // Request codes 1 and 2 keep the two button PendingIntents apart; both intents
                // name the same service with no data, so under one code the second would overwrite
                // the extras of the first.
                PendingIntent pendingDirectionsIntent = BeldavexIntentReceiver.getService(this, 1, getDirectionsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                jsonObject.put("RequestId", 8);

                Intent callSalonIntent = new Intent(this, BeldavexIntentService.class);

                callSalonIntent.putExtra("JsonObject", jsonObject.toString());

                PendingIntent pendingCallSalonIntent = BeldavexIntentReceiver.getService(this, 2, callSalonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Build custom notification collapsed header view
                RemoteViews notificationCollapsedView = new RemoteViews(getPackageName(), R.layout.notification_booking_due);

                // The quoted character in the pattern is printed literally before the time and the
                // result is lowercased, so 3:05PM is shown as that character followed by 3:05pm.
                notificationCollapsedView.setTextViewText(R.id.timestamp, new SimpleDateFormat("'\u25CF' h:mma").format(System.currentTimeMillis()).toLowerCase());
                notificationCollapsedView.setTextViewText(R.id.body, body);

                if (logoImage != null) {
                    notificationCollapsedView.setImageViewBitmap(R.id.salon_logo, logoImage);
                }

                // Set the custom collapsed view
                notificationBuilder.setCustomContentView(notificationCollapsedView);

                RemoteViews notificationExpandedView = new RemoteViews(getPackageName(), R.layout.notification_booking_expanded);

                DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();

                // The map is requested at full screen width and the dp100 height in pixels, and
                // scale 2 asks the static map service for an image with twice that pixel count.
                int dp100 = getResources().getDimensionPixelSize(R.dimen.dp100);

                // Prepare the URL for downloading a static google map of the salon location
                URL mapUrl = new StaticMap()
                        .key("YOUR_GOOGLE_MAPS_API_KEY")
                        .center(company.getLatitude(), company.getLongitude())
                        .size(metrics.widthPixels, dp100)
                        .zoom(16)
                        .scale(2)
                        .marker(company.getLatitude(), company.getLongitude())
                        .toURL();

                // This is a second blocking download, so the reminder path performs up to two
                // network fetches before it notifies.
                notificationExpandedView.setImageViewBitmap(R.id.service_image, downloadBitmap(mapUrl));

                if (logoImage != null) {
                    notificationExpandedView.setImageViewBitmap(R.id.salon_logo, logoImage);
                }

                notificationExpandedView.setTextViewText(R.id.timestamp, new SimpleDateFormat("'\u25CF' h:mma").format(System.currentTimeMillis()).toLowerCase());

                notificationExpandedView.setTextViewText(R.id.salon_name, company.getName());
                notificationExpandedView.setTextViewText(R.id.service_headline, booking.getService().getHeadline());
                notificationExpandedView.setTextViewText(R.id.appointment_detail, "at " + appointmentTime);

                notificationExpandedView.setOnClickPendingIntent(R.id.action_get_directions, pendingDirectionsIntent);
                notificationExpandedView.setOnClickPendingIntent(R.id.action_call_salon, pendingCallSalonIntent);

                // Set the cusom expanded view
                notificationBuilder.setCustomBigContentView(notificationExpandedView);

                // 2 is NotificationCompat.PRIORITY_MAX, the highest priority, which older Android
                // versions use to rank and show the notification.
                notificationBuilder.setPriority(2);
                // when is set to zero; the custom layouts carry their own timestamp text set
                // above.
                notificationBuilder.setWhen(0L);

                // Send the notification
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // The same ID was put into the buttons' JSON as NotificationId, so whatever
                // handles those buttons receives the ID this notification was posted under.
                notificationManager.notify(R.string.booking_notification_id, notificationBuilder.build());

                return true;
            }

            if (category.equals("beldavex_review")) {
                Booking booking = new Booking(new JSONObject((String) data.get("booking")));
                Salon company = booking.getCompany();

                int thumbnailSize = getResources().getDimensionPixelSize(R.dimen.dp54);

                URL url = new URL(ThumbnailUrls.buildPlainUrl(company.getLogoUrl(), thumbnailSize, thumbnailSize));

                Bitmap logoImage = this.downloadBitmap(url);

                // As in the reminder branch, the original logo is recycled here and only the
                // rounded copy is kept.
                logoImage = this.roundBitmap(logoImage, true);

                // Create a notification builder
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default");

                notificationBuilder.setSmallIcon(R.drawable.ic_notify);

                notificationBuilder.setContentTitle(getString(R.string.how_was_your_experience));
                notificationBuilder.setContentText(getString(R.string.please_leave_a_rating));

                if (logoImage != null) {
                    notificationBuilder.setLargeIcon(logoImage);
                }

                notificationBuilder.setAutoCancel(true);

                // Set the content Intent
                Intent intent = new Intent(this, ReviewPopupActivity.class);
                intent.putExtra("Booking", booking.getJson().toString());

                // Create the TaskStackBuilder and add the intent, which inflates the back stack
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(ReviewPopupActivity.class);
                stackBuilder.addNextIntent(intent);
                // This PendingIntent serves both the tap on the notification and the add-review
                // button below.
                PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                notificationBuilder.setContentIntent(pendingIntent);

                JSONObject jsonObject = new JSONObject();

                // RequestId 6, the notification ID and the booking are set once; only Rating
                // changes between the five intents.
                jsonObject.put("RequestId", 6);
                jsonObject.put("NotificationId", R.string.review_notification_id);
                jsonObject.put("Booking", booking.getJson().toString());

                // Build intents for notification rating buttons
                Intent rating1Intent = new Intent(this, BeldavexIntentService.class);
                // Each toString call snapshots the object with its current Rating, so
                // rating3Intent carries Rating 3 even though the object ends with Rating 5.
                jsonObject.put("Rating", 1);
                rating1Intent.putExtra("JsonObject", jsonObject.toString());

                Intent rating2Intent = new Intent(this, BeldavexIntentService.class);
                jsonObject.put("Rating", 2);
                rating2Intent.putExtra("JsonObject", jsonObject.toString());

                Intent rating3Intent = new Intent(this, BeldavexIntentService.class);
                jsonObject.put("Rating", 3);
                rating3Intent.putExtra("JsonObject", jsonObject.toString());

                Intent rating4Intent = new Intent(this, BeldavexIntentService.class);
                jsonObject.put("Rating", 4);
                rating4Intent.putExtra("JsonObject", jsonObject.toString());

                Intent rating5Intent = new Intent(this, BeldavexIntentService.class);
                jsonObject.put("Rating", 5);
                rating5Intent.putExtra("JsonObject", jsonObject.toString());

                // Build custom notification collapsed header view
                RemoteViews notificationCollapsedView = new RemoteViews(getPackageName(), R.layout.notification_review);

                notificationCollapsedView.setTextViewText(R.id.timestamp, new SimpleDateFormat("'\u25CF' h:mma").format(System.currentTimeMillis()).toLowerCase());

                if (logoImage != null) {
                    notificationCollapsedView.setImageViewBitmap(R.id.salon_logo, logoImage);
                }

                // Set the custom collapsed view
                notificationBuilder.setCustomContentView(notificationCollapsedView);

                RemoteViews notificationExpandedView = new RemoteViews(getPackageName(), R.layout.notification_review_expanded);

                if (logoImage != null) {
                    notificationExpandedView.setImageViewBitmap(R.id.salon_logo, logoImage);
                }

                notificationExpandedView.setTextViewText(R.id.timestamp, new SimpleDateFormat("'\u25CF' h:mma").format(System.currentTimeMillis()).toLowerCase());

                notificationExpandedView.setTextViewText(R.id.salon_name, company.getName());
                notificationExpandedView.setTextViewText(R.id.service_headline, booking.getService().getHeadline());

                // Request codes 3 to 7 keep the five star PendingIntents from being merged into
                // one or with the booking buttons.
                notificationExpandedView.setOnClickPendingIntent(R.id.star1, BeldavexIntentReceiver.getService(this, 3, rating1Intent, PendingIntent.FLAG_UPDATE_CURRENT));
                notificationExpandedView.setOnClickPendingIntent(R.id.star2, BeldavexIntentReceiver.getService(this, 4, rating2Intent, PendingIntent.FLAG_UPDATE_CURRENT));
                notificationExpandedView.setOnClickPendingIntent(R.id.star3, BeldavexIntentReceiver.getService(this, 5, rating3Intent, PendingIntent.FLAG_UPDATE_CURRENT));
                notificationExpandedView.setOnClickPendingIntent(R.id.star4, BeldavexIntentReceiver.getService(this, 6, rating4Intent, PendingIntent.FLAG_UPDATE_CURRENT));
                notificationExpandedView.setOnClickPendingIntent(R.id.star5, BeldavexIntentReceiver.getService(this, 7, rating5Intent, PendingIntent.FLAG_UPDATE_CURRENT));

                notificationExpandedView.setOnClickPendingIntent(R.id.action_add_review, pendingIntent);

                // Set the custom expanded view
                notificationBuilder.setCustomBigContentView(notificationExpandedView);

                notificationBuilder.setPriority(2);
                notificationBuilder.setWhen(0L);

                // Send the notification
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Posting under review_notification_id means a new review request replaces any
                // earlier one still on screen.
                notificationManager.notify(R.string.review_notification_id, notificationBuilder.build());

                return true;
            }

            if (category.equals("beldavex_marketing")) {
                // The marketing payload must hold title, subtitle, body, deeplink and a non-empty
                // images array; getString, getJSONArray and getJSONObject throw when any is
                // missing, which sends the message to the plain path.
                JSONObject marketing = new JSONObject((String) data.get("marketing"));

                DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();

                int height = getResources().getDimensionPixelSize(R.dimen.dp100);

                // Only the first image is used, for both the hero image and the thumbnail.
                JSONObject imageObj = marketing.getJSONArray("images").getJSONObject(0);

                String imageUrl = imageObj.getString("url");

                // The hero is requested at screen width by the dp100 height in pixels, for example
                // 1080 by 300 on a screen 1080 pixels wide where dp100 resolves to 300 pixels.
                URL url = new URL(ThumbnailUrls.buildUrl(imageUrl, metrics.widthPixels, height));

                Bitmap heroImage = downloadBitmap(url);

                String title = marketing.getString("title");
                String subtitle = marketing.getString("subtitle");
                String body = marketing.getString("body");

                String deeplink = marketing.getString("deeplink");

                // Create a notification builder
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default");

                notificationBuilder.setSmallIcon(R.drawable.ic_notify);
                notificationBuilder.setColor(getResources().getColor(R.color.beldavex_pink));

                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentText(body);

                notificationBuilder.setAutoCancel(true);

                // Set the deeplink
                Intent intent = new Intent(this, LaunchActivity.class);

                // The deeplink becomes the intent data, so LaunchActivity receives it on tap just
                // as with URI pushes.
                intent.setData(Uri.parse(deeplink));
                intent.putExtra("IsPushNotification", true);

                // Flags 0 returns any existing matching PendingIntent unchanged; matching compares
                // the intent's data, so pushes with different deeplinks get separate
                // PendingIntents while a repeated deeplink reuses the first one.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

                notificationBuilder.setContentIntent(pendingIntent);

                // Build custom notification collapsed header view
                RemoteViews notificationCollapsedView = new RemoteViews(getPackageName(), R.layout.notification_marketing);

                notificationCollapsedView.setTextViewText(R.id.timestamp, new SimpleDateFormat("'\u25CF' h:mma").format(System.currentTimeMillis()).toLowerCase());
                notificationCollapsedView.setTextViewText(R.id.title, title);
                notificationCollapsedView.setTextViewText(R.id.subtitle, subtitle);
                notificationCollapsedView.setTextViewText(R.id.body, body);

                int thumbnailSize = getResources().getDimensionPixelSize(R.dimen.dp54);

                // Download a thumbnail for the icon
                url = new URL(ThumbnailUrls.buildUrl(imageUrl, thumbnailSize, thumbnailSize));

                notificationCollapsedView.setImageViewBitmap(R.id.hero_image, downloadBitmap(url));

                // Set the custom collapsed view
                notificationBuilder.setCustomContentView(notificationCollapsedView);

                RemoteViews notificationExpandedView = new RemoteViews(getPackageName(), R.layout.notification_marketing_expanded);

                notificationExpandedView.setImageViewBitmap(R.id.hero_image, heroImage);
                notificationExpandedView.setTextViewText(R.id.timestamp, new SimpleDateFormat("'\u25CF' h:mma").format(System.currentTimeMillis()).toLowerCase());
                notificationExpandedView.setTextViewText(R.id.title, title);
                notificationExpandedView.setTextViewText(R.id.subtitle, subtitle);
                notificationExpandedView.setTextViewText(R.id.body, body);

                // Set the cusom expanded view
                notificationBuilder.setCustomBigContentView(notificationExpandedView);

                notificationBuilder.setPriority(2);
                notificationBuilder.setWhen(0L);

                // Show the notification
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Posting under marketing_notification_id means a new marketing message replaces
                // an earlier one still on screen.
                notificationManager.notify(R.string.marketing_notification_id, notificationBuilder.build());

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logException(this, e);
        }

        return false;
    }

    /**
     * Fetches and decodes the image on the calling thread; returns null on an IOException or when
     * BitmapFactory can't decode the stream, so callers have to cope with a null result.
     */
    private Bitmap downloadBitmap(URL url) {
        try {
            URLConnection connection = url.openConnection();
            connection.connect();
            InputStream input = connection.getInputStream();

            if (input != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();

                return bitmap;
            }
        } catch (IOException e) {
            // We couldn't load the image, so return null
        }

        return null;
    }

    /**
     * Returns a new bitmap of the same size whose pixels outside an inscribed oval are
     * transparent; a non-square input gives an ellipse. With recycle true the input is freed, so
     * callers must keep only the result; null passes straight through.
     */
    private Bitmap roundBitmap(Bitmap bitmap, boolean recycle) {
        if (bitmap == null) {
            return null;
        }

        // Convert the bitmap to a circular image
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Only the full alpha of this colour matters: SRC_IN later keeps bitmap pixels only where
        // the oval was drawn and discards the colour itself.
        final int color = 0xffff0000;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);

        // Clearing to fully transparent makes everything outside the oval drop out once the bitmap
        // is drawn with SRC_IN.
        canvas.drawARGB(0, 0, 0, 0);

        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        if (recycle) {
            bitmap.recycle();
        }

        return output;
    }
}
