/*
 * Parses a salon JSON object into location, contact, rating and schedule data plus summary counts
 * for reviews, services, bookmarks, vip, popular and availabilities. Each summary carries a count
 * and at most one teaser item. District and region come from the JSON when it includes the region.
 * Otherwise they are looked up by id in the CachedApi cache. The weekly opening hours and the list
 * of unavailable days feed the schedule queries. isClosedOn, isAvailableAt and nextAvailableTime
 * check each day against both, using the device's default Calendar. Equality and hash use the id
 * only.
 */
package com.beldavex.mobile.model;

import android.text.TextUtils;

import com.calendar.util.CalendarUtils;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.api.Review;
import com.beldavex.mobile.api.Stylist;
import com.beldavex.mobile.api.Venue;
import com.segment.analytics.Properties;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.threeten.bp.ZoneId;

public class Salon extends BaseModel {

    private final int id;
    private final int districtId;
    private final String name;
    private final String logoUrl;
    private final String galleryUrl;
    private final String addressOne;
    private final String addressTwo;
    private final String phoneNumber;
    private final boolean hasResponded;
    private final boolean disableAppointmentRequests;
    private int durationSeconds;
    private int ratingCount;
    private int reviewCount;
    private Country2 region;
    private District district;
    private int serviceCount;
    private int availabilityCount;
    private Service service;
    private double ratingCustomer;
    private String description;
    private Double latitude, longitude;
    private int dateCheck;
    private Booking booking;
    private List<Venue.OpeningHours> hours;
    private String availabilityMessage;
    private List<Service> services;
    private List<Review> reviews;
    private List<Service> bookmarks;
    private List<Service> vips;
    private List<Service> popular;
    private List<Service> availabilities;
    private List<Stylist> employees;
    private Properties analyticsProperties;
    private List<Long> unavailableDates;
    private int categoryCount;
    private int bookmarkCount;
    private int vipCount;
    private int popularCount;
    private String timezone;
    private ZoneId zoneId;
    private boolean externalDates;
    private boolean allowNextAppointment;

    public Salon(JSONObject json) {
        super(json);
        this.id = json.optInt("id");
        this.name = json.optString("name", "");
        this.description = json.optString("description");

        // Stays 0 when the JSON has no "district" object.
        int districtId = 0;

        JSONObject districtJson = json.optJSONObject("district");
        if (districtJson != null) {
            districtId = districtJson.optInt("id");

            JSONObject regionJson = districtJson.optJSONObject("region");
            // An embedded region lets the district be built directly. The region is created only
            // when its name is not null.
            if (regionJson != null) {
                district = new District(districtJson);
                if (!regionJson.isNull("name")) {
                    region = new Country2(regionJson);
                }
            }
            else {
                // Without an embedded region, the district is looked up by id in the cache, then
                // the region list is scanned for the matching region id. Any exception here is
                // swallowed, so district and region can stay null.
                try {
                    //noinspection ConstantConditions
                    CachedApi cachedApi = CachedApi.peekInstance();
                    district = cachedApi.getDistricts().get(districtId);
                    int regionId = district.getRegionId();
                    for (Country2 r : cachedApi.getRegionList()) {
                        if (r.getId() == regionId) {
                            region = r;
                            break;
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
        this.districtId = districtId;
        this.logoUrl = getImageUrl("logo");
        this.galleryUrl = getImageUrl("gallery");

        JSONArray perf = json.optJSONArray("performance");
        if (perf != null) {
            for (int i = 0; i < perf.length(); i++) {
                JSONObject obj = perf.optJSONObject(i);
                if (obj != null) {
                    // use the first entry with type 0
                    if (obj.optInt("type_id") == 0) {
                        durationSeconds = obj.optInt("seconds");
                        break;
                    }
                }
            }
        }

        this.addressOne = json.optString("address_one");
        // isNull is true for a missing key or a JSON null, and either case gives "".
        this.addressTwo = json.isNull("address_two") ? "" : json.optString("address_two");
        this.ratingCount = json.optInt("rating_count");
        // optDouble without a fallback yields NaN when the key is missing. getRating passes that
        // through as a float.
        this.ratingCustomer = json.optDouble("rating_customer");
        this.phoneNumber = json.optString("phone_number", "");
        // A missing coordinate becomes 0 rather than null, even though the fields are Double.
        this.latitude = json.optDouble("latitude", 0);
        this.longitude = json.optDouble("longitude", 0);
        // Defaults to 1 when the key is absent.
        this.dateCheck = json.optInt("date_check", 1);

        // Each "yyyy-MM-dd" string becomes the epoch millis of local midnight in the device time
        // zone. A failure stops parsing: the list is null if "dates" is missing, or keeps only the
        // entries parsed before a bad one.
        JSONObject availability = json.optJSONObject("unavailability");
        if (availability != null) {
            try {
                JSONArray dates = availability.getJSONArray("dates");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                unavailableDates = new ArrayList<>(dates.length());
                for (int i = 0; i < dates.length(); i++) {
                    unavailableDates.add(sdf.parse(dates.getString(i)).getTime());
                }
            } catch (Exception ignored) {
            }
        }

        JSONArray jsonHours = json.optJSONArray("hours");
        // hours stays null when the array is missing or empty. The schedule methods then treat
        // every weekday as open.
        if (jsonHours != null && jsonHours.length() > 0) {
            hours = new ArrayList<>();
            for (int i = 0; i < jsonHours.length(); i++) {
                hours.add(new Venue.OpeningHours(jsonHours.optJSONObject(i)));
            }
        }

        // The "reviews" summary takes precedence. A lone "review" object is used only when it is
        // absent, and it counts as one review.
        JSONObject subObj = json.optJSONObject("reviews");
        if (subObj != null) {
            reviewCount = subObj.optInt("count");
            JSONObject teaser = subObj.optJSONObject("teaser");
            if (teaser != null) {
                reviews = new ArrayList<>();
                reviews.add(new Review(teaser));
            }
        }
        else {
            subObj = json.optJSONObject("review");
            if (subObj != null) {
                reviewCount = 1;
                reviews = new ArrayList<>();
                reviews.add(new Review(subObj));
            }
        }

        // Services, bookmarks, vip and popular share one shape: "count" may exceed the single
        // teaser kept in the list.
        subObj = json.optJSONObject("services");
        if (subObj != null) {
            serviceCount = subObj.optInt("count");
            JSONObject teaser = subObj.optJSONObject("teaser");
            if (teaser != null) {
                services = new ArrayList<Service>();
                services.add(new Service(teaser));
            }
        }

        subObj = json.optJSONObject("categories");
        if (subObj != null) {
            categoryCount = subObj.optInt("count");
        }

        // This is for favorites
        subObj = json.optJSONObject("bookmarks");
        if (subObj != null) {
            bookmarkCount = subObj.optInt("count");
            JSONObject teaser = subObj.optJSONObject("teaser");
            if (teaser != null) {
                bookmarks = new ArrayList<Service>();
                bookmarks.add(new Service(teaser));
            }
        }

        subObj = json.optJSONObject("vip");
        if (subObj != null) {
            vipCount = subObj.optInt("count");
            JSONObject teaser = subObj.optJSONObject("teaser");
            if (teaser != null) {
                vips = new ArrayList<>();
                vips.add(new Service(teaser));
            }
        }

        subObj = json.optJSONObject("popular");
        if (subObj != null) {
            popularCount = subObj.optInt("count");
            JSONObject teaser = subObj.optJSONObject("teaser");
            if (teaser != null) {
                popular = new ArrayList<Service>();
                popular.add(new Service(teaser));
            }
        }

        // Without an "availabilities" object, the count falls back to the top-level
        // "availability_count".
        subObj = json.optJSONObject("availabilities");
        if (subObj != null) {
            availabilityCount = subObj.optInt("count");
            JSONObject svc = subObj.optJSONObject("service");
            if (svc != null) {
                availabilities = new ArrayList<Service>();
                availabilities.add(new Service(svc));
            }
        } else {
            availabilityCount = json.optInt("availability_count");
        }

        subObj = json.optJSONObject("service");
        if (subObj != null) {
            service = new Service(subObj);
        }

        JSONObject jsonBooking = json.optJSONObject("booking");
        if (jsonBooking != null) {
            booking = new Booking(jsonBooking);
        }

        availabilityMessage = json.optString("availability_message", "");
        hasResponded = json.optBoolean("has_responded");

        if (json.has("timezone")) {
            timezone = json.optString("timezone");
        }
        else {
            timezone = "Pacific/Auckland";
        }
        // ZoneId.of throws for an id it does not recognise, so such a timezone makes construction
        // fail.
        zoneId = ZoneId.of(timezone);

        disableAppointmentRequests = json.optBoolean("disable_appointment_requests");

        JSONArray jsonEmployees = json.optJSONArray("employees");
        // employees stays null when the array is missing or empty. hasEmployees covers both cases.
        if (jsonEmployees != null && jsonEmployees.length() > 0) {
            employees = new ArrayList<Stylist>(jsonEmployees.length());
            for (int i = 0; i < jsonEmployees.length(); i++) {
                JSONObject jsonEmployee = jsonEmployees.optJSONObject(i);
                if (jsonEmployee != null) {
                    employees.add(new Stylist(jsonEmployee));
                }
            }
        }

        externalDates = json.optBoolean("external_dates");
        allowNextAppointment = json.optBoolean("allow_next_appointment");
    }

    public List<String> galleryImages() {
        return getImageUrls("gallery");
    }

    public String getName() {
        return TextUtils.isEmpty(name) ? "" : name;
    }

    public int getId() {
        return id;
    }

    public int getDistrictId() {
        return districtId;
    }

    @Override
    public JSONObject getJson() {
        return json;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public District getDistrict() {
        return district;
    }

    public Country2 getRegion() {
        return region;
    }

    public String getAddressOne() {
        return addressOne;
    }

    public String getAddressTwo() {
        return addressTwo;
    }

    public int getRatingCount() {
        return ratingCount;
    }

    public float getRating() {
        return (float) ratingCustomer;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Salon) {
            Salon s = (Salon) o;
            return s.getId() == getId();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getId();
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getDescription() {
        return description;
    }

    public int getDateCheck() {
        return dateCheck;
    }


    public List<Venue.OpeningHours> getHours() {
        return hours;
    }

    public String getAvailabilityMessage() {
        return availabilityMessage;
    }

    public List<Review> getReviews() {
        return reviews;
    }

    public int getAvailabilityCount() {
        return availabilityCount;
    }

    public int getServiceCount() {
        return serviceCount;
    }

    public Service getService() {
        return service;
    }

    /**
     * Joins the address parts with newlines and always ends with the district name on its own
     * line. For example, addressOne "1 Main St" with an empty addressTwo gives "1 Main St\n"
     * followed by the district name. It needs district to be set.
     */
    public String getAddressText() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(addressOne)) {
            sb.append(addressOne);
        }
        if (!TextUtils.isEmpty(addressTwo)) {
            sb.append("\n");
            sb.append(addressTwo);
        }
        sb.append("\n");
        sb.append(district.getName());
        return sb.toString();
    }

    /**
     * Built on the first call and cached. The id is stored as a string.
     */
    public Properties getAnalyticsProperties() {
        if (analyticsProperties == null) {
            analyticsProperties = new Properties();
            analyticsProperties.putValue("salon_id", getId() + "");
            analyticsProperties.putValue("salon_name", getName());
        }
        return analyticsProperties;
    }

    public String getGalleryUrlOrDefault() {
        // Recomputes the gallery URL only when the value taken in the constructor was null.
        return galleryUrl == null ? getImageUrl("gallery") : galleryUrl;
    }

    public int getCategoryCount() {
        return categoryCount;
    }

    public String getTimezone() {
        return timezone;
    }

    public ZoneId getZoneId() {
        return zoneId;
    }

    public boolean hasEmployees() {
        return employees != null && !employees.isEmpty();
    }

    public List<Stylist> getEmployees() {
        return employees;
    }

    /**
     * Compares the current device time, as minutes since midnight, with today's closing minute. At
     * 17:30 the minute of day is 17*60+30 = 1050, so a closing minute of 1050 or less returns
     * true. The result is false when there are no hours or no entry for today.
     */
    public boolean hasClosedForToday() {
        if (hours != null) {
            Calendar calendar = Calendar.getInstance();
            Venue.OpeningHours hours = findHours(calendar);
            if (hours != null) {
                int minuteOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60
                    + calendar.get(Calendar.MINUTE);

                return hours.getCloseMinute() <= minuteOfDay;
            }
        }
        return false;
    }

    /**
     * Returns the first entry whose day matches the Calendar DAY_OF_WEEK, or null. hours must be
     * non-null.
     */
    private Venue.OpeningHours findHours(final Calendar calendar) {
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        for (Venue.OpeningHours h : hours) {
            if (h.getCalendarDay() == day) {
                return h;
            }
        }
        return null;
    }

    public boolean allowsNextAppointment() {
        return allowNextAppointment;
    }

    /**
     * A weekday entry marked not open makes this false. A weekday without an entry counts as open.
     * The day is then checked against the unavailable dates.
     */
    public boolean isAvailableAt(long millis) {
        if (hours != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            Venue.OpeningHours hours = null;
            for (Venue.OpeningHours h : this.hours) {
                if (h.getCalendarDay() == day) {
                    hours = h;
                    break;
                }
            }
            if (hours != null && !hours.isOpen()) {
                return false;
            }
        }
        return !isUnavailableOn(millis);
    }

    /**
     * Matches on calendar day, not exact time, so any millis within a listed day count as
     * unavailable. The loop stops at the first match.
     */
    public boolean isUnavailableOn(long millis) {
        boolean unavailable = false;
        if (unavailableDates != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            for (Long l : unavailableDates) {
                Calendar closed = Calendar.getInstance();
                closed.setTimeInMillis(l);
                unavailable = CalendarUtils.isSameDay(calendar, closed);
                if (unavailable) {
                    break;
                }
            }
        }
        return unavailable;
    }

    /**
     * Looks only at the weekly hours and ignores the unavailable dates.
     */
    public boolean isClosedOn(long millis) {
        if (hours != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            Venue.OpeningHours hours = null;
            for (Venue.OpeningHours h : this.hours) {
                if (h.getCalendarDay() == day) {
                    hours = h;
                    break;
                }
            }
            return hours != null && !hours.isOpen();
        }
        return false;
    }

    private boolean isAvailableOn(final Calendar calendar) {
        return !isUnavailableOn(calendar.getTimeInMillis());
    }

    /**
     * Advances one day before the first check, so the day of millis itself is never returned. It
     * searches up to 365 following days and skips days with no entry, a closed entry or an
     * unavailable date. The hour and minute come from the opening minute, so 570 becomes 9:30,
     * while seconds and millis keep their input values. millis is returned unchanged when there
     * are no hours or no day qualifies.
     */
    public long nextAvailableTime(long millis) {
        if (hours != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            for (int i = 0; i < 365; i++) {
                calendar.add(Calendar.DATE, 1);
                Venue.OpeningHours hours = findHours(calendar);
                if (hours == null || !hours.isOpen()) {
                    continue;
                }
                if (isAvailableOn(calendar)) {
                    calendar.set(Calendar.HOUR_OF_DAY, hours.getOpenMinute() / 60);
                    calendar.set(Calendar.MINUTE, hours.getOpenMinute() % 60);
                    return calendar.getTimeInMillis();
                }
            }
        }
        return millis;
    }
}
