/*
 * Lets the user enter or edit payment card details and returns them to the calling activity as a
 * result intent. newInstance packs any existing values into arguments, and onCreate reads them
 * into fields. onCreateView builds the inputs, their formatting watchers and the save handler, and
 * onActivityCreated, which runs once those views exist, copies the fields into the inputs. The
 * number field keeps digits grouped in fours with dashes, and the expiry field inserts a slash
 * after the month. CardType matches a digit string against each brand's pattern to pick an icon
 * and a type name. Saving checks the inputs, strips the formatting and finishes the activity with
 * RESULT_OK.
 */
package com.beldavex.mobile.checkout;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.R;

import java.util.regex.Pattern;

public class CardDetailsFragment extends BaseFragment {
    /**
     * Existing card values from the arguments. They stay null when newInstance was given no name,
     * and onActivityCreated copies only the non-empty ones into the inputs.
     */
    private String cardName;
    private String cardNumber;
    private String expiryMonth;
    private String expiryYear;
    private String cardCvc;

    private EditText cardNameInput;
    private EditText cardNumberInput;
    private EditText expiryInput;
    private EditText cvcInput;
    private Button saveButton;

    /**
     * Set in onCreate from the stored number: UNKNOWN when no pattern matches, and left null when
     * there are no arguments.
     */
    private CardType cardType;
    private ImageView cardIcon;

    /**
     * Card brands, matched against a digit string without dashes. UNKNOWN has no pattern and is
     * the fallback result.
     */
    public enum CardType {
        UNKNOWN,
        /**
         * Example: a 16-digit number starting with 4 matches here, and so does a 13-digit one,
         * through the optional three-digit group.
         */
        VISA("^4[0-9]{12}(?:[0-9]{3})?$"),
        MASTERCARD("^5[1-5][0-9]{14}$"),
        AMERICAN_EXPRESS("^3[47][0-9]{13}$"),
        DINERS_CLUB("^3(?:0[0-5]|[68][0-9])[0-9]{11}$"),
        DISCOVER("^6(?:011|5[0-9]{2})[0-9]{12}$"),
        JCB("^(?:2131|1800|35\\d{3})\\d{11}$");

        /**
         * Compiled once per constant when the enum loads; null only for UNKNOWN.
         */
        private Pattern pattern;

        CardType() {
            this.pattern = null;
        }

        CardType(final String pattern) {
            this.pattern = Pattern.compile(pattern);
        }

        /**
         * Tests each pattern in declaration order and returns the first full match, skipping
         * UNKNOWN's null pattern. Dashed input such as 4111-1111-1111-1111 matches no pattern and
         * yields UNKNOWN, so callers strip the dashes first.
         */
        public static CardType fromCardNumber(String cardNumber) {
            for (CardType type : values()) {
                if (type.pattern == null) {
                    continue;
                }
                // matches requires the whole string to fit the pattern, not just a prefix.
                if (type.pattern.matcher(cardNumber).matches()) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Arguments are attached only when cardName is non-null; otherwise the fragment starts blank
     * and onCreate finds no bundle. The other values are stored as given, even when null.
     */
    public static CardDetailsFragment newInstance(String cardName, String cardNumber, String expiryMonth, String expiryYear, String cardCvc) {
        CardDetailsFragment cardDetailsFragment = new CardDetailsFragment();

        if (cardName != null) {
            Bundle bundle = new Bundle();
            bundle.putString("CardName", cardName);
            bundle.putString("CardNumber", cardNumber);
            bundle.putString("ExpiryMonth", expiryMonth);
            bundle.putString("ExpiryYear", expiryYear);
            bundle.putString("CardCvc", cardCvc);
            cardDetailsFragment.setArguments(bundle);
        }

        return cardDetailsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            cardName = bundle.getString("CardName");
            cardNumber = bundle.getString("CardNumber");
            expiryMonth = bundle.getString("ExpiryMonth");
            expiryYear = bundle.getString("ExpiryYear");
            cardCvc = bundle.getString("CardCvc");
            // Matched against the stored number, so a masked number that holds '.' characters fits
            // no pattern and gives UNKNOWN.
            cardType = CardType.fromCardNumber(cardNumber);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_method_edit, container, false);

        cardNameInput = (EditText)view.findViewById(R.id.card_name);
        cardNumberInput = (EditText)view.findViewById(R.id.card_number);
        // The watcher is attached before onActivityCreated fills in a stored number, so that
        // prefilled text passes through it as well.
        cardNumberInput.addTextChangedListener(new TextWatcher() {
            int previousLength = 0;

            public void afterTextChanged(Editable editable) {
                // setText would call afterTextChanged again and recurse without end, so the
                // listener is removed while the text is replaced and added back right after.
                cardNumberInput.removeTextChangedListener(this);

                // Regroup the digits in blocks of four separated by dashes.
                String cardNumber = cardNumberInput.getText().toString().replace("-", "");

                String newCardNumber = "";
                // A dash goes before indices 4, 8 and 12. Example: 1234567812 becomes
                // 1234-5678-12. Non-digit characters such as '*' are kept and counted like digits.
                for (int i = 0; i < cardNumber.length(); i++) {
                    if (i > 0 && i % 4 == 0) {
                        newCardNumber += "-";
                    }

                    newCardNumber += cardNumber.charAt(i);
                }

                cardNumberInput.setText(newCardNumber);
                // Replacing the text moves the cursor, so it is put back at the end; an edit in
                // the middle of the number therefore jumps the cursor to the end.
                cardNumberInput.setSelection(cardNumberInput.getText().length());
                cardNumberInput.addTextChangedListener(this);

                // Length 19 is 16 digits plus three dashes; only then is the card icon set, otherwise it is cleared.
                if (cardNumberInput.getText().length() == 19) {
                    String paymentCardNumber = cardNumberInput.getText().toString().replace("-", "");

                    CardType cardType = CardType.fromCardNumber(paymentCardNumber);

                    // Only Visa and Mastercard have icons; every other brand, and UNKNOWN, clears
                    // the image.
                    switch (cardType) {
                        case VISA:
                            cardIcon.setImageResource(R.drawable.ic_visa_gray);
                            break;

                        case MASTERCARD:
                            cardIcon.setImageResource(R.drawable.ic_mastercard_gray);
                            break;

                        default:
                            cardIcon.setImageResource(0);
                            break;
                    }
                } else {
                    cardIcon.setImageResource(0);
                }
            }

            public void beforeTextChanged(CharSequence sequence, int i, int j, int before) {
                previousLength = cardNumberInput.getText().toString().length();
            }

            public void onTextChanged(CharSequence sequence, int start, int before, int changed) {
            }
        });

        cardIcon = (ImageView)view.findViewById(R.id.card_icon);

        expiryInput = (EditText)view.findViewById(R.id.card_expiry);
        // Inserts the slash of an MM/YY expiry while the user types.
        expiryInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int i, int j, int i1) {
            }

            public void onTextChanged(CharSequence sequence, int start, int before, int changed) {
                int sequenceLength = sequence.length();

                // before == 0 means characters were added, not deleted: typing 1 and then 2 gives
                // "12", which becomes "12/". Deleting back to two characters has before > 0, so
                // the slash can be erased.
                if (sequenceLength == 2 && before == 0) {
                    // This setText calls the watcher again with three characters that already hold
                    // a slash, so neither branch applies and the recursion stops there.
                    expiryInput.setText(sequence + "/");
                    expiryInput.setSelection(expiryInput.length());
                }

                else if (sequenceLength == 3 && sequence.toString().indexOf('/') == -1) {
                    // Covers a three-character value with no slash, such as pasted text: "123"
                    // becomes "12/3".
                    expiryInput.setText(sequence.subSequence(0, 2) + "/" + sequence.subSequence(2, 3));
                    expiryInput.setSelection(expiryInput.length());
                }
            }

            public void afterTextChanged(Editable editable) {
            }
        });

        cvcInput = (EditText)view.findViewById(R.id.card_cvc);

        saveButton = (Button)view.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity baseActivity = (BaseActivity)getActivity();

                // The checks run in order and stop at the first failure, each with its own dialog.
                // The number check only tests for emptiness, not length or pattern.
                if (cardNameInput.getText().toString().isEmpty()) {
                    ((BaseActivity)getActivity()).showDialog(getString(R.string.whoops), "Please enter the full name on your credit card.");
                    return;
                }

                if (cardNumberInput.getText().toString().isEmpty()) {
                    ((BaseActivity)getActivity()).showDialog(getString(R.string.whoops), "Please enter the full 16-digit number of your credit card.");
                    return;
                }

                // Five characters fits MM/YY, which the substrings below rely on; the month and
                // year digits themselves are not range-checked.
                if (expiryInput.getText().length() != 5) {
                    ((BaseActivity)getActivity()).showDialog(getString(R.string.whoops), "Please enter the expiry of your credit card.");
                    return;
                }

                // The "***" placeholder shown for an existing CVC is also three characters long,
                // so it passes this check.
                if (cvcInput.getText().toString().length() != 3) {
                    ((BaseActivity)getActivity()).showDialog(getString(R.string.whoops), "Please enter the CVC number shown on the back of your credit card.");
                    return;
                }

                final Intent resultIntent = new Intent();
                resultIntent.putExtra("CardName", cardNameInput.getText().toString().trim());

                // Dashes are removed and each '*' becomes '.', reversing formatCardNumber, so an
                // unchanged masked number goes back in its stored form.
                String cardNumber = cardNumberInput.getText().toString().replace("-", "");
                cardNumber = cardNumber.replace('*', '.');

                resultIntent.putExtra("CardNumber", cardNumber);
                // Example: "12/34" gives month "12" from indices 0 to 2 and year "34" from 3 to 5,
                // skipping the slash at index 2.
                resultIntent.putExtra("ExpiryMonth", expiryInput.getText().toString().substring(0, 2));
                resultIntent.putExtra("ExpiryYear", expiryInput.getText().toString().substring(3, 5));

                // Recomputed from the entered digits; a masked number holding dots matches no
                // pattern and gives an empty type string.
                CardType cardType = CardType.fromCardNumber(cardNumber);

                String cardTypeString;
                if (cardType == CardType.VISA) {
                    cardTypeString = "Visa";
                }

                else if (cardType == CardType.MASTERCARD) {
                    cardTypeString = "Mastercard";
                }

                else {
                    cardTypeString = "";
                }

                resultIntent.putExtra("CardType", cardTypeString);

                // "***" is the placeholder for an existing CVC, so only a newly entered one is returned.
                if (!cvcInput.getText().toString().equals("***")) {
                    resultIntent.putExtra("CardCvc", cvcInput.getText().toString());
                }

                // Finishing the host activity hands resultIntent back to the activity that started
                // it for a result.
                baseActivity.setResult(Activity.RESULT_OK, resultIntent);
                baseActivity.finish();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the inputs exist; null or empty fields leave their inputs
        // blank.
        if (!TextUtils.isEmpty(cardName)) {
            cardNameInput.setText(cardName);
        }

        if (!TextUtils.isEmpty(cardNumber)) {
            // The grouped text also passes through the number watcher, which regroups it in the
            // same way.
            cardNumberInput.setText(formatCardNumber(cardNumber));
        }

        if (!TextUtils.isEmpty(expiryMonth) && !TextUtils.isEmpty(expiryYear)) {
            // A five-character value fits neither branch of the expiry watcher, so it is kept as
            // set.
            expiryInput.setText(expiryMonth + "/" + expiryYear);
        }

        if (!TextUtils.isEmpty(cardCvc)) {
            // Only the placeholder is put in the input; the stored cardCvc itself is never shown.
            cvcInput.setText("***");
        }
    }

    /**
     * Only a 16-character number is grouped; null, empty or any other length comes back unchanged.
     * Example: "1234........5678" becomes "1234-****-****-5678".
     */
    private String formatCardNumber(String cardNumber) {
        if (!TextUtils.isEmpty(cardNumber) && cardNumber.length() == 16) {
            StringBuilder stringBuilder = new StringBuilder();

            // i takes the values 0, 4, 8 and 12, giving four blocks of four characters.
            for (int i = 0; i <= 12; i += 4) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("-");
                }

                stringBuilder.append(cardNumber.substring(i, i + 4));
            }

            // Masked digits are stored as '.' and shown as '*'.
            cardNumber = stringBuilder.toString();
            cardNumber = cardNumber.replace(".", "*");
        }

        return cardNumber;
    }

    @Override
    protected String getScreenName() {
        // Screen name this fragment reports through the BaseFragment hook.
        return "PurchasePaymentDetails";
    }
}
