/*
 * Parses a bookable time slot from one of two JSON shapes. The flat shape is marked by an aa_id
 * key. In the nested shape, the start time, status, external flag and employee sit under a time
 * object. The start is kept as epoch milliseconds and turned into zoned date-times on demand, for
 * the today and tomorrow checks and the display labels. Equality and hashing use only the id.
 */
package com.beldavex.mobile.model;

import android.content.Context;
import android.text.TextUtils;

import com.beldavex.mobile.R;
import com.beldavex.mobile.api.Stylist;
import com.segment.analytics.Properties;

import java.text.SimpleDateFormat;

import org.json.JSONObject;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class Availability {

    private JSONObject json;

    private long startMillis;

    private Properties properties;

    private int id;
    /**
     * Boxed so the nested shape can leave the VIP price null when discount_vip is null.
     * hasVipPrice treats null and non-positive values alike.
     */
    private Double price;
    private Double vipPrice;
    private boolean onSale;

    private Stylist employee;

    private int status;
    private boolean external;

    public Availability(JSONObject json) {

        // Any exception ends construction early, and the fields not yet assigned keep their
        // defaults.
        try {

            this.json = json;

            if (this.json.has("aa_id")) {

                this.id = this.json.optInt("aa_id");
                this.price = this.json.optDouble("price", 0.0d);
                this.vipPrice = this.json.optDouble("vip", 0.0d);
                this.onSale = this.json.optBoolean("sale", false);

                // The Z pattern reads a numeric offset such as +0100, so the parsed start is an
                // absolute instant.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                String startStr = this.json.optString("start");

                if (!TextUtils.isEmpty(startStr))
                    this.startMillis = format.parse(startStr).getTime();

            } else {

                this.id = json.optInt("id");

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                String createdStr = json.optString("created_at");

                JSONObject time = json.optJSONObject("time");

                if (time != null) {

                    String startStr = time.optString("start_time");

                    if (!TextUtils.isEmpty(startStr))
                        this.startMillis = format.parse(startStr).getTime();

                    this.status = time.optInt("status");
                    this.external = time.optBoolean("external");

                    JSONObject empJson = time.optJSONObject("employee");

                    if (empJson != null)
                        this.employee = new Stylist(empJson);
                }

                // False when sale is missing or JSON null, otherwise its boolean value.
                this.onSale = !json.isNull("sale") && json.optBoolean("sale");

                // optDouble without a default gives NaN when price is missing.
                this.price = json.optDouble("price");

                if (!json.isNull("discount_vip"))
                    this.vipPrice = json.optDouble("discount_vip");
            }

        } catch (Exception e) {

        }
    }

    public JSONObject getJson() {
        return json;
    }

    public int getId() {
        return id;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public ZonedDateTime getStartDateTime(ZoneId zoneId) {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(startMillis), zoneId);
    }

    public boolean isToday(ZoneId zoneId) {
        // Compares calendar dates in the given zone, so the same slot can count as today in one
        // zone and as tomorrow in another.
        return LocalDate.now(zoneId).isEqual(getStartDateTime(zoneId).toLocalDate());
    }

    public boolean isTomorrow(ZoneId zoneId) {
        return LocalDate.now(zoneId).plusDays(1).isEqual(getStartDateTime(zoneId).toLocalDate());
    }

    public Properties getProperties() {

        if (properties == null) {

            try {

                properties = new Properties();
                properties.putValue("availability_id", "" + this.getId());

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                // Formatted with milliseconds and the offset of the device's default zone, because
                // SimpleDateFormat uses that zone.
                properties.putValue("appointment_time", format.format(this.startMillis));

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return properties;
    }

    public boolean isOnSale() {
        return onSale;
    }

    public boolean isExternal() {
        return external;
    }

    public double getPrice() {
        return price;
    }

    public double getVipPrice() {
        // Returns 0 instead of unboxing a null or non-positive VIP price.
        return !hasVipPrice() ? 0d : vipPrice;
    }

    public boolean hasVipPrice() {
        return vipPrice != null && vipPrice > 0;
    }

    public String getDateLabel(Context context, ZoneId zoneId) {

        String dateStr;

        if (isToday(zoneId))
            dateStr = context.getString(R.string.today);
        else if (isTomorrow(zoneId))
            dateStr = context.getString(R.string.tomorrow);
        else
            dateStr = getStartDateTime(zoneId).format(DateTimeFormatter.ofPattern("EEE d MMM"));

        return dateStr;
    }

    public String getTimeLabel(ZoneId zoneId) {
        // The h:mma pattern gives text like 9:05AM, which is lower-cased to 9:05am.
        return getStartDateTime(zoneId).format(DateTimeFormatter.ofPattern("h:mma")).toLowerCase();
    }

    public String getDisplayText(Context context, ZoneId zoneId) {
        // Joins the date label, the word at, and the lower-cased time.
        return String.format("%s at %s", getDateLabel(context, zoneId), getTimeLabel(zoneId));
    }

    public boolean hasEmployee() {
        return employee != null;
    }

    public Stylist getEmployee() {
        return employee;
    }

    public void setEmployee(Stylist employee) {
        this.employee = employee;
    }

    @Override
    public int hashCode() {
        // Hashing and equality both use only the id, so two slots with the same id count as one
        // set member even if their prices differ.
        return getId();
    }

    @Override
    public boolean equals(Object obj) {

        if (obj instanceof Availability) {
            Availability other = (Availability) obj;
            return other.getId() == id;
        }

        return false;
    }
}
