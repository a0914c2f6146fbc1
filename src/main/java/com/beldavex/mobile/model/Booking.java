/*
 * Parses a past or upcoming booking from JSON in one pass. The nested company, service, review,
 * employee, similar services and purchased products become model objects, and the appointment time
 * becomes epoch milliseconds. Date labels convert that instant into the salon's own zone.
 * Analytics Properties merge the service's and company's properties with the booking id and time,
 * and are built once and cached.
 */
package com.beldavex.mobile.model;

import com.beldavex.mobile.api.Review;
import com.beldavex.mobile.api.Stylist;
import com.segment.analytics.Properties;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Instant;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class Booking {

    private final JSONObject json;

    private final int id;

    private Salon company;
    private Service service;

    private final double price;
    private final double vipDiscount;
    private final int duration;

    private final List<BookingProduct> products;

    private long appointmentMillis;

    private List<Service> similarServices;

    private Review review;

    private boolean needsReview;
    private boolean repurchasable;

    private Properties properties;

    private Stylist employee;

    public Booking(JSONObject json) {

        this.json = json;

        id = this.json.optInt("id");

        JSONObject companyJson = this.json.optJSONObject("company");

        if (companyJson != null) {
            company = new Salon(companyJson);
        }

        JSONObject serviceJson = this.json.optJSONObject("service");

        if (serviceJson != null) {
            service = new Service(serviceJson);
        }

        // A missing or unparsable appointment_time leaves appointmentMillis at 0, and isInPast
        // then reports true.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        try {

            appointmentMillis = sdf.parse(json.getString("appointment_time")).getTime();

        } catch (Exception e) {

        }

        // These flags arrive as integers, and only exactly 1 counts as true.
        needsReview = json.optInt("needs_review") == 1;

        repurchasable = json.optInt("can_repurchase") == 1;

        // A missing price or discount_vip gives NaN through optDouble.
        price = json.optDouble("price");

        vipDiscount = json.optDouble("discount_vip");

        duration = json.optInt("duration");

        JSONObject reviewJson = json.optJSONObject("review");
        if (reviewJson != null)
            review = new Review(reviewJson);

        similarServices = new ArrayList<>();

        JSONArray similarArr = json.optJSONArray("similar");

        if (similarArr != null) {

            for (int i = 0; i < similarArr.length(); i++) {

                // An element that is not an object is skipped, and the rest of the list is still
                // read.
                try {

                    Service s = new Service(similarArr.getJSONObject(i));
                    similarServices.add(s);

                } catch (JSONException e) {

                }
            }
        }

        JSONObject empJson = this.json.optJSONObject("employee");

        if (empJson != null)
            employee = new Stylist(empJson);

        JSONArray productArr = this.json.optJSONArray("products");

        // An empty or missing products array leaves products null rather than an empty list.
        // hasProducts handles both cases.
        if (productArr != null && productArr.length() > 0) {

            products = new ArrayList<>(productArr.length());

            for (int i = 0; i < productArr.length(); i++) {
                products.add(new BookingProduct(productArr.optJSONObject(i)));
            }

        } else
            products = null;
    }

    public Salon getCompany() {
        return company;
    }

    public Service getService() {
        return service;
    }

    public int getId() {
        return id;
    }

    public JSONObject getJson() {
        return json;
    }

    private long getAppointmentTimeMillis() {
        return appointmentMillis;
    }

    public long getAppointmentMillis() {
        return appointmentMillis;
    }

    /**
     * Compares against the device clock in epoch milliseconds, so no time zone is involved.
     */
    public boolean isInPast() {
        return System.currentTimeMillis() > getAppointmentTimeMillis();
    }

    public ZonedDateTime getAppointmentDateTime() {
        // Needs company to be set, because its zone decides the local wall time shown.
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(appointmentMillis), company.getZoneId());
    }

    public boolean canRepurchase() {
        return repurchasable;
    }

    public Properties getProperties() {

        if (properties == null) {

            try {

                properties = new Properties();

                // Service and company keys go in first, so booking_id and appointment_time
                // overwrite any keys of the same name that came from them.
                if (service != null)
                    properties.putAll(service.getProperties());

                if (company != null)
                    properties.putAll(company.getAnalyticsProperties());

                properties.putValue("booking_id", "" + this.getId());

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                properties.putValue("appointment_time", format.format(this.getAppointmentTimeMillis()));

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return properties;
    }

    public double getPrice() {
        return price;
    }

    public double getVipDiscount() {
        return vipDiscount;
    }

    public int getDuration() {
        return duration;
    }

    public Review getReview() {
        return review;
    }

    public String getDateTimeLabel() {
        // Produces the date, the word at, and the lower-cased time, using the same patterns as
        // Availability's labels.
        return String.format("%s at %s", getAppointmentDateTime().format(DateTimeFormatter.ofPattern("EEE d MMM")), getAppointmentDateTime().format(DateTimeFormatter.ofPattern("h:mma")).toLowerCase());
    }

    public boolean hasEmployee() {
        return employee != null;
    }

    public Stylist getEmployee() {
        return employee;
    }

    public boolean hasProducts() {
        return products != null && !products.isEmpty();
    }

    public List<BookingProduct> getProducts() {
        return products;
    }
}
