/*
 * onCreateDialog builds a dialog with a text input. Its callback starts SaveVoucherTask with the
 * trimmed code and the activity and listener current at that moment. The task calls saveVoucher
 * off the main thread, then on the main thread either notifies the listener or shows an error
 * dialog. The listener lives only in this instance's field, so a fragment the system recreates has
 * none until setListener is called again.
 */
package com.beldavex.mobile.account;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;

import org.json.JSONObject;

/**
 * Asks for a promotion code and saves it to the user's profile in the background; the listener
 * hears when the code was added.
 */
public class VoucherDialogFragment extends DialogFragment {

    public interface VoucherAddedListener {
        void onVoucherAdded();
    }

    private VoucherAddedListener listener;

    /**
     * The framework recreates the fragment through this no-argument constructor.
     */
    public VoucherDialogFragment() {
    }

    public void setListener(VoucherAddedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.enter_promotion_code)
                .input(getString(R.string.promotion_code_hint), "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // The host activity must be a BaseActivity, or this cast throws.
                        new SaveVoucherTask((BaseActivity) getActivity(), listener).execute(input.toString().trim());
                    }
                })
                .positiveText(R.string.add)
                .negativeText(R.string.cancel)
                .build();
    }

    /**
     * Keeps the activity and listener itself, since the dialog is dismissed while the code is sent.
     */
    private static class SaveVoucherTask extends AsyncTask<String, Void, Boolean> {
        private final BaseActivity activity;
        private final VoucherAddedListener listener;
        private String errorMessage;

        SaveVoucherTask(BaseActivity activity, VoucherAddedListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // A code the server refuses comes back with "success" false and the reason in
                // "message".
                JSONObject result = activity.getApiClient().saveVoucher(params[0]);
                // The default of true means a reply without a "success" key counts as accepted;
                // {"success":false,"message":"Expired"} shows "Expired".
                if (result.optBoolean("success", true)) {
                    return true;
                }
                // A missing message gives "", which onPostExecute replaces with the generic error
                // text.
                errorMessage = result.optString("message");
            } catch (Exception e) {
                errorMessage = e.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (activity.isFinishing()) {
                return;
            }

            if (success) {
                // No listener is allowed; the code is still saved, and nothing is told.
                if (listener != null) {
                    listener.onVoucherAdded();
                }
            } else {
                activity.showDialog(activity.getString(R.string.whoops),
                        TextUtils.isEmpty(errorMessage) ? activity.getString(R.string.unexpected_error) : errorMessage);
            }
        }
    }
}
