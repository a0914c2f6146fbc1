/*
 * Parses a bookable service from JSON, together with its salon, currency, category,
 * availabilities, reviews, staff and extras, and answers queries about them for booking screens.
 * The constructor reads everything once. Optional parts stay null when missing, except employees,
 * which is always a map. Missing images fall back to the nested category's images. Later calls
 * change shared state: setCompany writes the salon back into the JSON, applyEmployee fills empty
 * employee slots in the availabilities, and getProperties caches its analytics values on first
 * use.
 */
package com.beldavex.mobile.model;

import android.text.TextUtils;

import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.api.Review;
import com.beldavex.mobile.api.Stylist;
import com.segment.analytics.Properties;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

public class Service extends BaseModel {
    private final int id;
    private final String headline;
    private String description;
    private String termsAndConditions;
    private String preparation;
    private final int duration;
    private String listImage;
    private String galleryImage;
    private boolean bookmarked;
    private Salon company;
    private Currency currency;
    private int categoryId;
    private Category category;
    private final int favoriteTypeId;
    private boolean externalAutoResponse;
    private ArrayList<Availability> availabilities;
    private ArrayList<Review> reviews;
    private Properties properties;
    private Map<Integer, Stylist> employees;
    private long dateMillis;
    private final boolean hideAnyEmployee;
    private boolean hasExtras;
    private List<Extra> extras;
    private ZoneId zoneId;

    public Service(JSONObject json) {
        super(json);
        this.id = json.optInt("id");
        this.headline = json.optString("headline");
        // These three fields fall back to null when missing. The terms and preparation getters
        // turn null or empty into an empty string, while getDescription can return null.
        this.description = json.optString("description", null);
        this.termsAndConditions = json.optString("terms_and_conditions", null);
        this.preparation = json.optString("preparation", null);
        this.listImage = getImageUrl("list");
        this.galleryImage = getImageUrl("gallery");

        // When a category object is present, its id wins over category_id, and its images fill any
        // list or gallery image that getImageUrl left null. Without one, category_id is read and
        // the images stay as found.
        final JSONObject categoryJson = json.optJSONObject("category");
        if (categoryJson != null) {
            categoryId = categoryJson.optInt("id");
            category = new Category(categoryJson);

            if (this.listImage == null) {
                this.listImage = category.getImageUrl("list");
            }

            if (this.galleryImage == null) {
                this.galleryImage = category.getImageUrl("gallery");
            }
        } else {
            categoryId = json.optInt("category_id");
        }

        this.duration = json.optInt("duration");
        this.bookmarked = json.optBoolean("bookmarked");
        this.favoriteTypeId = json.optInt("favorite_type_id");
        this.externalAutoResponse = json.optBoolean("external_auto_response");

        final JSONObject companyJson = this.json.optJSONObject("company");
        if (companyJson != null) {
            company = new Salon(companyJson);
        }

        final JSONObject currencyJson = this.json.optJSONObject("currency");
        if (currencyJson != null) {
            currency = new Currency(currencyJson);
        }

        // Availabilities and reviews stay null when their array is missing or empty, and
        // hasAvailabilities and hasReviews treat that as none.
        final JSONArray jsonArray = this.json.optJSONArray("availabilities");
        if (jsonArray != null && jsonArray.length() > 0) {
            availabilities = new ArrayList<>(jsonArray.length());

            for (int i = 0; i < jsonArray.length(); i++) {
                availabilities.add(new Availability(jsonArray.optJSONObject(i)));
            }
        }

        final JSONArray reviewArray = this.json.optJSONArray("reviews");
        if (reviewArray != null && reviewArray.length() > 0) {
            reviews = new ArrayList<>(reviewArray.length());

            for (int i = 0; i < reviewArray.length(); i++) {
                reviews.add(new Review(reviewArray.optJSONObject(i)));
            }
        }

        // date is read as a calendar day in the default locale and time zone, giving that day's
        // midnight in epoch millis. A missing or unparseable date leaves 0.
        final String dateString = json.optString("date");
        if (!TextUtils.isEmpty(dateString)) {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                dateMillis = dateFormat.parse(dateString).getTime();
            } catch (ParseException e) {
                // left at 0 when the date can't be parsed
            }
        }

        // This map is always created, even with no employees array, so getEmployees never returns
        // null and isHidingEmployees can call isEmpty directly. It is keyed by stylist id, so a
        // repeated id keeps the last stylist.
        employees = new HashMap<>();
        final JSONArray employeeArray = json.optJSONArray("employees");
        if (employeeArray != null) {
            for (int i = 0; i < employeeArray.length(); i++) {
                final JSONObject o = employeeArray.optJSONObject(i);
                if (o != null) {
                    final Stylist stylist = new Stylist(o);
                    employees.put(stylist.getId(), stylist);
                }
            }
        }

        final JSONArray extrasArray = json.optJSONArray("extras");
        if (extrasArray != null && extrasArray.length() > 0) {
            extras = new ArrayList<>(extrasArray.length());
            for (int i = 0; i < extrasArray.length(); i++) {
                final JSONObject o = extrasArray.optJSONObject(i);
                if (o != null) {
                    extras.add(new Extra(o));
                }
            }
        }
        // has_extras wins when present. Otherwise the flag is true whenever the extras array was
        // non-empty, even if none of its elements were objects and the list stayed empty.
        hasExtras = json.optBoolean("has_extras", extras != null);
        hideAnyEmployee = json.optBoolean("hide_any_employee", false);
    }

    /**
     * Returns an empty string when headline is missing or empty.
     */
    public String getHeadline() {
        return TextUtils.isEmpty(this.headline) ? "" : this.headline;
    }

    public int getId() {
        return this.id;
    }

    public boolean hasTermsAndConditions() {
        return !TextUtils.isEmpty(this.termsAndConditions);
    }

    public boolean hasPreparation() {
        return !TextUtils.isEmpty(this.preparation);
    }

    public String getTermsAndConditions() {
        return TextUtils.isEmpty(this.termsAndConditions) ? "" : this.termsAndConditions;
    }

    public String getPreparation() {
        return TextUtils.isEmpty(this.preparation) ? "" : this.preparation;
    }

    public String getDescription() {
        return this.description;
    }

    public int getCategoryId() {
        return this.categoryId;
    }

    public int getDuration() {
        return this.duration;
    }

    public String getListImage() {
        return this.listImage;
    }

    @Override
    public JSONObject getJson() {
        return this.json;
    }

    public Salon getCompany() {
        return this.company;
    }

    public Currency getCurrency() {
        return currency;
    }

    /**
     * Requires currency to be non-null, which means the JSON carried a currency object.
     */
    public int getCurrencyId() {
        return currency.getId();
    }

    public String getGalleryImage() {
        return this.galleryImage;
    }

    /**
     * Keeps the JSON in step with the field by storing the salon's JSON under company, so getJson
     * reflects the new salon.
     */
    public void setCompany(Salon salon) {
        this.company = salon;
        try {
            this.json.put("company", salon.getJson());
        } catch (JSONException e) {
            // ignored
        }
    }

    public int getFavoriteTypeId() {
        return favoriteTypeId;
    }

    /**
     * Built once and then cached. It starts with the service id as text and the headline, then
     * adds the company's analytics properties and those of the category from CachedApi. Each
     * putAll can replace earlier keys of the same name. A company set after the first call is not
     * included.
     */
    public Properties getProperties() {
        if (properties == null) {
            properties = new Properties();
            properties.putValue("service_id", String.valueOf(getId()));
            properties.putValue("service_name", getHeadline());
            if (company != null) {
                properties.putAll(company.getAnalyticsProperties());
            }
            final Category category = CachedApi.getCategory(getCategoryId());
            if (category != null) {
                properties.putAll(category.getProperties());
            }
        }
        return properties;
    }

    public boolean hasAvailabilities() {
        return availabilities != null && !availabilities.isEmpty();
    }

    public boolean hasEmployees() {
        return employees != null && !employees.isEmpty();
    }

    public List<Availability> getAvailabilities() {
        return availabilities;
    }

    /**
     * Groups availabilities by the start value that getStartDateTime returns for the given zone.
     * Entries with equal keys share one list, in their original order. Returns null, not an empty
     * map, when there are no availabilities. Example: three slots, two of which report the same
     * start, give a map with two keys, one of them holding two slots.
     */
    public Map<ZonedDateTime, List<Availability>> groupAvailabilitiesByDate(ZoneId currentZone) {
        Map<ZonedDateTime, List<Availability>> result = null;

        if (hasAvailabilities()) {
            result = new HashMap<>();

            for (Availability availability : availabilities) {
                final ZonedDateTime startOfDate = availability.getStartDateTime(currentZone);
                List<Availability> availabilityList = result.get(startOfDate);

                if (availabilityList == null) {
                    availabilityList = new ArrayList<>();
                    result.put(startOfDate, availabilityList);
                }

                availabilityList.add(availability);
            }
        }

        return result;
    }

    public boolean hasReviews() {
        return reviews != null && !reviews.isEmpty();
    }

    public List<Review> getReviews() {
        return reviews;
    }

    /**
     * Truncates dateMillis to midnight of its day in the default time zone by clearing hour,
     * minute, second and millisecond.
     */
    public long getDateMillisStartOfDay() {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(this.dateMillis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * The zone given to applyZoneId, else the salon's, which requires company to be non-null.
     */
    public ZoneId getZoneId() {
        return zoneId != null ? zoneId : company.getZoneId();
    }

    /**
     * Times of this service are shown in the given zone from now on.
     */
    public void applyZoneId(ZoneId zoneId) {
        this.zoneId = zoneId;
    }

    /**
     * Adds a stylist to the choices, e.g. the synthetic "any stylist" with id 0.
     */
    public void addEmployee(Stylist employee) {
        employees.put(employee.getId(), employee);
    }

    public Map<Integer, Stylist> getEmployees() {
        return employees;
    }

    /**
     * Only availabilities that have no employee get this one, and those already assigned keep
     * theirs. Nothing happens when there are no availabilities.
     */
    public void applyEmployee(Stylist employee) {
        if (hasAvailabilities()) {
            for (Availability a : availabilities) {
                if (a.getEmployee() == null) {
                    a.setEmployee(employee);
                }
            }
        }
    }

    public boolean hasExtras() {
        return hasExtras;
    }

    public List<Extra> getExtras() {
        return extras;
    }

    /**
     * True only when the JSON asked to hide the any-employee choice and at least one employee was
     * parsed.
     */
    public boolean isHidingEmployees() {
        return hideAnyEmployee && !employees.isEmpty();
    }
}
