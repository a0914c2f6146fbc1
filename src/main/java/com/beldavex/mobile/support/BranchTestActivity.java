/*
 * Test screen that collects up to five key-value pairs, with the first key prefilled as "path". It
 * packs them into a JSON object and starts LaunchActivity with that object as the
 * "BranchTestParams" extra. Each key and value is lowercased and trimmed before use, and a pair is
 * dropped when either side ends up empty.
 */
package com.beldavex.mobile.support;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.LaunchActivity;
import com.beldavex.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BranchTestActivity extends BaseActivity {

    /**
     * Five fixed rows of key and value inputs, read in order 1 to 5 on submit.
     */
    private EditText key1Input, value1Input;
    private EditText key2Input, value2Input;
    private EditText key3Input, value3Input;
    private EditText key4Input, value4Input;
    private EditText key5Input, value5Input;
    private Button submitButton;

    public BranchTestActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_branch_test);

        key1Input = (EditText) findViewById(R.id.key1);
        // Only the first key is prefilled; the other rows start empty.
        key1Input.setText("path");
        value1Input = (EditText) findViewById(R.id.value1);

        key2Input = (EditText) findViewById(R.id.key2);
        value2Input = (EditText) findViewById(R.id.value2);

        key3Input = (EditText) findViewById(R.id.key3);
        value3Input = (EditText) findViewById(R.id.value3);

        key4Input = (EditText) findViewById(R.id.key4);
        value4Input = (EditText) findViewById(R.id.value4);

        key5Input = (EditText) findViewById(R.id.key5);
        value5Input = (EditText) findViewById(R.id.value5);

        submitButton = (Button) findViewById(R.id.button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A JSONException from put is swallowed, in which case LaunchActivity is not
                // started.
                try {
                    JSONObject json = new JSONObject();

                    // Lowercasing happens before trimming, so " Path " becomes "path" and
                    // "Salon/ABC" becomes "salon/abc". Values are lowercased too.
                    String key1 = key1Input.getText().toString().toLowerCase().trim();
                    String value1 = value1Input.getText().toString().toLowerCase().trim();

                    // A row is added only when both key and value are non-empty after trimming.
                    // For example, key "path" with a blank value adds nothing.
                    if (!TextUtils.isEmpty(key1) && !TextUtils.isEmpty(value1)) {
                        json.put(key1, value1);
                    }

                    String key2 = key2Input.getText().toString().toLowerCase().trim();
                    String value2 = value2Input.getText().toString().toLowerCase().trim();

                    // Rows are put in order, so a key repeated in a later row replaces the earlier
                    // row's value in the JSON object.
                    if (!TextUtils.isEmpty(key2) && !TextUtils.isEmpty(value2)) {
                        json.put(key2, value2);
                    }

                    String key3 = key3Input.getText().toString().toLowerCase().trim();
                    String value3 = value3Input.getText().toString().toLowerCase().trim();

                    if (!TextUtils.isEmpty(key3) && !TextUtils.isEmpty(value3)) {
                        json.put(key3, value3);
                    }

                    String key4 = key4Input.getText().toString().toLowerCase().trim();
                    String value4 = value4Input.getText().toString().toLowerCase().trim();

                    if (!TextUtils.isEmpty(key4) && !TextUtils.isEmpty(value4)) {
                        json.put(key4, value4);
                    }

                    String key5 = key5Input.getText().toString().toLowerCase().trim();
                    String value5 = value5Input.getText().toString().toLowerCase().trim();

                    if (!TextUtils.isEmpty(key5) && !TextUtils.isEmpty(value5)) {
                        json.put(key5, value5);
                    }

                    // With no valid rows, the extra is still sent, as the string "{}".
                    Intent intent = new Intent(BranchTestActivity.this, LaunchActivity.class);
                    intent.putExtra("BranchTestParams", json.toString());
                    startActivity(intent);
                } catch (JSONException ignored) {
                }
            }
        });
    }
}
