/*
 * Renders one intro page from a JSON object: an image chosen by drawable name, a title and a text.
 * The object travels as a string in the arguments, is parsed back in onCreate, and its fields fill
 * the views in onCreateView.
 */
package com.beldavex.mobile.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class StartPageFragment extends BaseFragment {

    private TextView titleView;
    private TextView textView;
    private ImageView image;
    private JSONObject json;

    public static StartPageFragment newInstance(final JSONObject page) {
        StartPageFragment fragment = new StartPageFragment();

        final Bundle arguments = new Bundle();
        arguments.putString("Json", page.toString());
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    protected String getScreenName() {
        return null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If parsing fails, json stays null, and the outer catch in onCreateView then leaves
            // the inflated views unfilled.
            json = new JSONObject(getArguments().getString("Json"));
        } catch (JSONException ex) {
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start, container, false);

        try {
            image = (ImageView) view.findViewById(R.id.image);

            // Stays 0 when the image key is missing or no drawable field has that name.
            int imageResId = 0;
            try {
                // resolve the image resource id from its field name
                imageResId = R.drawable.class.getField(json.getString("image")).getInt(null);
            } catch (Exception ex) {
            }

            image.setImageResource(imageResId);

            titleView = (TextView) view.findViewById(R.id.title);
            // Missing title or text keys give empty strings rather than errors.
            titleView.setText(json.optString("title", ""));

            textView = (TextView) view.findViewById(R.id.text);
            final String text = json.optString("text", "");

            // A %d placeholder is filled with AppUtils.retryCount. For example, with a count of 3,
            // "Left: %d" becomes "Left: 3"; with a count of 0 the placeholder is replaced by a
            // dollar sign instead.
            if (!text.contains("%d")) {
                textView.setText(text);
            } else if (AppUtils.retryCount == 0) {
                textView.setText(text.replace("%d", "$"));
            } else {
                textView.setText(String.format(text, AppUtils.retryCount));
            }

        } catch (final Exception ex) {
        }

        return view;
    }
}
