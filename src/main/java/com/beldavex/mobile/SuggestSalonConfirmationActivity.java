/*
 * Shows a fixed suggestion confirmation message with an OK button that closes the screen with
 * RESULT_OK.
 */
package com.beldavex.mobile;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SuggestSalonConfirmationActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest_salon_confirmation);

        TextView text = (TextView)findViewById(R.id.confirmation_message);
        text.setText(R.string.suggest_salon_confirm);

        Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setText(R.string.ok_upper);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finish so it is the one reported to the caller.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
