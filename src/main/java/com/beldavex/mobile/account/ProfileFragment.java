/*
 * Loads the signed-in customer's profile through the activity's API client on a background task,
 * fills the form with it, and sends edits back through a second task. The country spinner drives
 * the region spinner: picking a country stores its id in countryId and rebuilds the region
 * adapter, which reads that field. onActivityCreated starts the load only after onCreateView has
 * bound every view, and onClick starts a save only once its input checks pass. Both tasks write
 * the shared user field. A successful save also stores the username in preferences, updates the
 * app's selected region and finishes the activity with RESULT_OK.
 */
package com.beldavex.mobile.account;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.ApiException;
import com.beldavex.mobile.api.Customer;
import com.beldavex.mobile.model.Country;
import com.beldavex.mobile.model.Country2;

/**
 * Gets or sets the user's profile details.
 */

public class ProfileFragment extends BaseFragment implements View.OnClickListener {

  /**
   * Profile most recently fetched by LoadProfileTask or returned by SaveProfileTask; it is written
   * on background threads and read on the main thread in onPostExecute.
   */
  private Customer user;

  // UI references.
  private EditText firstName, lastName, username, phoneNumber, password, passwordConfirm;
  private Spinner regionSpinner;
  private Spinner countrySpinner;
  private Button saveButton;
  /**
   * Id of the country whose regions the region spinner lists; while it is 0, RegionSpinnerAdapter
   * falls back to AppUtils.getSelectedCountry().
   */
  private long countryId;

  private LoadProfileTask loadTask = null;
  private SaveProfileTask saveTask = null;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_profile, null);

    // progressView is not declared in this class, so it comes from BaseFragment; the tasks'
    // showProgress and hideProgress calls act on this overlay.
    progressView = view.findViewById(R.id.loading_overlay);
    // Set up the profile form.
    firstName = (EditText) view.findViewById(R.id.first_name);
    lastName = (EditText) view.findViewById(R.id.last_name);
    username = (EditText) view.findViewById(R.id.username);
    phoneNumber = (EditText) view.findViewById(R.id.phone_number);
    password = (EditText) view.findViewById(R.id.password);
    passwordConfirm = (EditText) view.findViewById(R.id.password_confirm);

    countrySpinner = (Spinner) view.findViewById(R.id.country);
    countrySpinner.setAdapter(new CountrySpinnerAdapter(getActivity()));
    countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> adapterView, View view, int position,
          long id) {
        // The id is the country's own id, since CountrySpinnerAdapter overrides getItemId, and it
        // must be stored before the region adapter is rebuilt because that adapter reads
        // countryId.
        // The country already shown keeps its region list and the region chosen in it.
        if (id == countryId) return;
        countryId = id;
        regionSpinner.setAdapter(new RegionSpinnerAdapter(getActivity()));
      }

      @Override public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });
    // The country listener only runs on a later layout pass, so regionSpinner is assigned by the
    // time it is used there even though it is looked up after the listener is registered.
    regionSpinner = (Spinner) view.findViewById(R.id.region);
    // Set up the submit button click handler
    saveButton = (Button) view.findViewById(R.id.profile_save_button);
    saveButton.setOnClickListener(this);

    return view;
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    loadTask = new LoadProfileTask();
    loadTask.execute();
  }

  /**
   * Checks run in order and the first failure shows its dialog and returns, so the user sees one
   * problem at a time. Name and phone lengths are taken before trimming, so whitespace-only input
   * passes here and is trimmed to empty in SaveProfileTask.
   */
  @Override public void onClick(View v) {
    if (firstName.getText().toString().length() == 0) {
      ((BaseActivity) getActivity()).showDialog("Whoops!", "Please enter your first name");
      return;
    }
    if (lastName.getText().toString().length() == 0) {
      ((BaseActivity) getActivity()).showDialog("Whoops!", "Please enter your last name");
      return;
    }
    if (phoneNumber.getText().toString().length() == 0) {
      ((BaseActivity) getActivity()).showDialog("Whoops!", "Please enter your phone number");
      return;
    }

    // An empty password skips the match check and is sent as an empty string; a non-empty one must
    // equal the trimmed confirmation.
    String pwd = password.getText().toString().trim();
    if (!TextUtils.isEmpty(pwd) && !pwd.equals(passwordConfirm.getText().toString().trim())) {
      ((BaseActivity) getActivity()).showDialogRes(R.string.whoops, R.string.passwords_dont_match);
      return;
    }

    String uname = username.getText().toString();
    if (TextUtils.isEmpty(uname) || !Patterns.EMAIL_ADDRESS.matcher(uname).matches()) {
      ((BaseActivity) getActivity()).showDialogRes(R.string.whoops, R.string.error_invalid_email);
      return;
    }

    // getCurrentFocus() returns null when no view has focus, which would throw here; any failure
    // in hiding the keyboard is ignored and the save still runs.
    try {
      InputMethodManager imm =
          (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

      imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
          InputMethodManager.HIDE_NOT_ALWAYS);
    } catch (Exception ignored) {
    }

    // An AsyncTask instance can execute only once, so each click creates a new task.
    saveTask = new SaveProfileTask();
    saveTask.execute((Void) null);
  }

  class LoadProfileTask extends AsyncTask<Void, Void, Boolean> {
    public LoadProfileTask() {
    }

    @Override protected void onPreExecute() {
      showProgress();
    }

    /**
     * An ApiException is printed and reported as false, and onPostExecute then leaves the form
     * empty without any dialog.
     */
    @Override protected Boolean doInBackground(Void... params) {
      try {
        // Runs off the main thread, so the fragment may have been detached by now.
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null) return false;
        user = activity.getApiClient().getProfile();
        return true;
      } catch (ApiException e) {
        e.printStackTrace();
      }
      return false;
    }

    /**
     * isAdded guards against the fragment having left its activity while the request ran, when the
     * form views are no longer on screen.
     */
    @Override protected void onPostExecute(final Boolean success) {
      if (!isAdded()) {
        return;
      }
      if (isCancelled()) {
        return;
      }
      try {

        if (success) {
          firstName.setText(user.getFirstName());
          lastName.setText(user.getLastName());
          username.setText(user.getUsername());
          phoneNumber.setText(user.getPhoneNumber());

          // Linear search for the profile's country by id; if none matches, the spinner keeps its
          // current selection.
          for (int i = 0; i < countrySpinner.getAdapter().getCount(); i++) {
            if (((Country)countrySpinner.getAdapter().getItem(i)).getId() == user.getCountry().getId()) {
              countrySpinner.setSelection(i);
              break;
            }
          }

          // The region list depends on countryId, which the country listener sets only after
          // layout, so the adapter is rebuilt here before the region is matched.
          // It is set to the profile's country here, so the listener's later call keeps the region.
          countryId = user.getCountry().getId();
          regionSpinner.setAdapter(new RegionSpinnerAdapter(getActivity()));

          // The list searched here holds only the regions of the country set just above, and the
          // profile's region is matched by id.
          for (int i = 0; i < regionSpinner.getAdapter().getCount(); i++) {
            if (((Country2)regionSpinner.getAdapter().getItem(i)).getId() == user.getRegion().getId()) {
              regionSpinner.setSelection(i);
              break;
            }
          }
        }
      } finally {
        // The overlay is hidden even when filling the form throws.
        hideProgress();
      }
    }

    /**
     * Only the progress overlay is undone; the form stays as it was.
     */
    @Override protected void onCancelled() {
      hideProgress();

      loadTask = null;
    }
  }

  @Override protected String getScreenName() {
    return "Account";
  }

  /**
   * Represents an asynchronous Save Profile
   */
  public class SaveProfileTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * The form values are copied on the main thread in onPreExecute because doInBackground must
     * not read views.
     */
    private String errorMessage;
    private String username;
    private String password;
    private String firstName;
    private String lastName;
    private String phoneNumber;
    private String regionId;
    private String countryId;

    @Override protected void onPreExecute() {
      username = ProfileFragment.this.username.getText().toString().trim();
      password = ProfileFragment.this.password.getText().toString().trim();
      firstName = ProfileFragment.this.firstName.getText().toString().trim();
      lastName = ProfileFragment.this.lastName.getText().toString().trim();
      phoneNumber = ProfileFragment.this.phoneNumber.getText().toString().trim();
      // getSelectedItemId returns the adapters' getItemId values, which are model ids, so region
      // id 12 is sent as "12".
      regionId = ProfileFragment.this.regionSpinner.getSelectedItemId() + "";
      countryId = ProfileFragment.this.countrySpinner.getSelectedItemId() + "";

      showProgress();
    }

    @Override protected Boolean doInBackground(Void... params) {
      try {
        user = ((BaseActivity) getActivity()).getApiClient()
            .updateProfileAndReload(username, password, firstName, lastName, phoneNumber, countryId,
                regionId);
        // The instanceof test also fails for a null result; errorMessage then stays null and the
        // user sees unexpected_error.
        if (user instanceof Customer) {
          BaseActivity activity = (BaseActivity) getActivity();
          if (activity != null) {
            SharedPreferences prefs =
                activity.getSharedPreferences(getString(R.string.app_preferences_file), 0);

            // The username stored in preferences is the one the server returned, not the one
            // typed.
            prefs.edit().putString(getString(R.string.app_preferences_api_user), user.getUsername()).apply();
          }

          // The saved region is looked up in the cache; if it is not cached,
          // CachedApi.getRegion(1) is selected instead.
          Country2 region = CachedApi.getRegion(user.getRegion().getId());
          AppUtils.setSelectedRegion(region == null ? CachedApi.getRegion(1) : region);
          return true;
        }
      } catch (ApiException e) {
        errorMessage = e.getMessage();
      }
      return false;
    }

    @Override protected void onPostExecute(final Boolean success) {
      handleSaveResult(success);
    }

    protected void handleSaveResult(final Boolean success) {
      if (!isAdded()) {
        return;
      }
      if (isCancelled()) {
        return;
      }

      // On success the progress overlay is left showing because the activity closes.
      if (success) {
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
        trackEvent("Account - Settings - Save");
      } else {
        hideProgress();

        ((BaseActivity) getActivity()).showDialog("Whoops!",
            TextUtils.isEmpty(errorMessage) ? getString(R.string.unexpected_error) : errorMessage);
      }
    }

    /**
     * Clears the reference only; a cancelled save shows no dialog.
     */
    @Override protected void onCancelled() {
      saveTask = null;
    }
  }

  /**
   * The region list is fixed when the adapter is built, so a new country needs a new adapter,
   * which is why the country listener and LoadProfileTask construct one. With countryId 0 it lists
   * the regions of the app's selected country; with countryId 3 it lists country 3's regions.
   */
  class RegionSpinnerAdapter extends ArrayAdapter<Country2> {
    private final LayoutInflater inflater;

    RegionSpinnerAdapter(Context context) {
      super(context, R.layout.region_spinner_item_view,
          CachedApi.getActiveRegionsForCountry(countryId == 0 ? AppUtils.getSelectedCountry().getId() : (int) countryId));
      this.inflater = LayoutInflater.from(context);
    }

    /**
     * Returning the region's own id makes getSelectedItemId yield the id that SaveProfileTask
     * sends.
     */
    @Override public long getItemId(int position) {
      return getItem(position).getId();
    }

    /**
     * Only the dropdown rows are custom; the closed spinner uses ArrayAdapter's default view of
     * region_spinner_item_view, which shows each item's toString().
     */
    @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.region_spinner_item_dropdown_view, parent, false);
      }

      TextView tv = (TextView) convertView.findViewById(R.id.region_name);
      tv.setText(getItem(position).getName());

      return convertView;
    }
  }

  /**
   * Built from CachedApi.getCountriesOrDefault() and reusing the region layouts; its item ids are
   * country ids, which the selection listener compares with countryId.
   */
  class CountrySpinnerAdapter extends ArrayAdapter<Country> {
    private final LayoutInflater inflater;

    CountrySpinnerAdapter(Context context) {
      super(context, R.layout.region_spinner_item_view, CachedApi.getCountriesOrDefault());
      this.inflater = LayoutInflater.from(context);
    }

    @Override public long getItemId(int position) {
      return getItem(position).getId();
    }

    @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.region_spinner_item_dropdown_view, parent, false);
      }

      TextView tv = (TextView) convertView.findViewById(R.id.region_name);
      tv.setText(getItem(position).getName());
      return convertView;
    }
  }
}
