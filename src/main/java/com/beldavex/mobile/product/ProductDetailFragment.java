/*
 * Shows one product's detail screen. newInstance packs the product id, the booking id, an optional
 * service JSON and an optional date into arguments, and onCreate unpacks them. onCreateView binds
 * the views and tab listeners, then onActivityCreated starts LoadDetailTask, which fetches the
 * product off the main thread and fills the views. Passing a service changes both the pricing text
 * and the purchase action: with a service the product id goes back to the caller as a result, and
 * without one WeaveActivity opens filtered to this product. A bookingId of 0 changes the button
 * wording and hides oxipayLayout.
 */
package com.beldavex.mobile.product;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.PriceView;
import com.beldavex.mobile.R;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.model.Extra;
import com.beldavex.mobile.model.Service;
import com.beldavex.mobile.weave.WeaveActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailFragment extends BaseFragment
{
    private int productId;
    private int bookingId;
    private Service service;
    private String date;

    private ImageView logoImage;
    private ImageView mainImage;
    private TextView nameView;
    private TextView sizeView;
    private PriceView priceView;
    private TextView pickupHintView;
    private TextView detailsText;
    private TextView usageText;
    private TextView ingredientsText;
    private TextView detailsTab;
    private TextView usageTab;
    private TextView ingredientsTab;
    private TextView reviewCommentView;
    private TextView reviewAuthorView;
    private View oxipayLayout;
    private TextView oxipayLabel;
    private Button purchaseButton;

    private Extra product;


    /**
     * Empty or null service and date strings are left out, and onCreate tests for them with
     * containsKey. Both ids are always stored, so 0 is their value when none is given.
     */
    public static Fragment newInstance(int productId, int bookingId, String service, String date)
    {
        Fragment fragment = new ProductDetailFragment();

        Bundle args = new Bundle();
        args.putInt("ProductId", productId);
        args.putInt("BookingId", bookingId);
        if (!TextUtils.isEmpty(service)) {
            args.putString("service", service);
        }
        if (!TextUtils.isEmpty(date)) {
            args.putString("Date", date);
        }
        fragment.setArguments(args);

        return fragment;
    }


    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // productId and bookingId are read before the service is parsed, so they keep their values
        // after a JSON error. A failed parse leaves service null and skips reading date.
        try {
            Bundle arguments = getArguments();
            this.productId = arguments.getInt("ProductId");
            this.bookingId = arguments.getInt("BookingId");
            if (arguments.containsKey("service")) {
                // The service travels as JSON text and is rebuilt here, so the caller must pass
                // text that the Service constructor accepts.
                this.service = new Service(new JSONObject(arguments.getString("service")));
            }
            if (arguments.containsKey("Date")) {
                this.date = arguments.getString("Date");
            }
        }
        catch (JSONException ignored) {}
    }


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_product_detail, container, false);

        progressView = view.findViewById(R.id.loading_overlay);
        mainImage = (ImageView) view.findViewById(R.id.main_image);
        logoImage = (ImageView) view.findViewById(R.id.logo_image);

        nameView = (TextView) view.findViewById(R.id.name);
        sizeView = (TextView) view.findViewById(R.id.size);
        priceView = (PriceView) view.findViewById(R.id.price);
        pickupHintView = (TextView) view.findViewById(R.id.pickup_hint);
        oxipayLayout = view.findViewById(R.id.oxipay_layout);
        oxipayLabel = (TextView) view.findViewById(R.id.oxipay_label);

        reviewCommentView = (TextView) view.findViewById(R.id.review_comment);
        reviewAuthorView = (TextView) view.findViewById(R.id.review_author);

        this.purchaseButton = (Button) view.findViewById(R.id.purchase_button);
        this.purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // With a service, the product id is returned to the calling activity with
                // RESULT_OK and that activity closes. Without one, the id is wrapped as a JSON
                // object under "ProductId" and passed as the Filters string to WeaveActivity.
                if (ProductDetailFragment.this.service != null) {
                    Intent result = new Intent();
                    result.putExtra("ProductId", ProductDetailFragment.this.productId);
                    getActivity().setResult(Activity.RESULT_OK, result);
                    getActivity().finish();
                } else {
                    try {
                        Intent weave = new Intent(getActivity(), WeaveActivity.class);
                        JSONObject intent_filters = new JSONObject();
                        intent_filters.put("ProductId", ProductDetailFragment.this.productId);
                        weave.putExtra("Filters", intent_filters.toString());
                        startActivity(weave);
                    } catch (JSONException ignored) {}
                }
            }
        });

        this.detailsTab = (TextView) view.findViewById(R.id.details_tab);
        this.detailsTab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                selectTab(v);
            }
        });
        this.usageTab = (TextView) view.findViewById(R.id.usage_tab);
        this.usageTab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                selectTab(v);
            }
        });
        this.ingredientsTab = (TextView) view.findViewById(R.id.ingredients_tab);
        this.ingredientsTab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                selectTab(v);
            }
        });

        this.detailsText = (TextView) view.findViewById(R.id.details_text);
        this.usageText = (TextView) view.findViewById(R.id.usage_text);
        this.ingredientsText = (TextView) view.findViewById(R.id.ingredients_text);

        return view;
    }


    /**
     * Only the chosen tab gets selected_tab and only its text is visible. The other two panes
     * become INVISIBLE and still take up layout space. Trace: choosing details gives usage
     * normal_tab_mid and ingredients normal_tab, while choosing ingredients gives details
     * normal_tab_mid and usage normal_tab. selectTab is only called from the tab click listeners,
     * so until a tab is clicked the layout's own initial state stands.
     */
    private void selectTab(View tabToSelect)
    {
        this.detailsTab.setBackgroundResource(
                (tabToSelect == detailsTab ? R.drawable.selected_tab :
                        (tabToSelect == this.ingredientsTab ? R.drawable.normal_tab_mid : R.drawable.normal_tab)));
        this.usageTab.setBackgroundResource(
                (tabToSelect == this.usageTab ? R.drawable.selected_tab :
                        (tabToSelect == this.detailsTab ? R.drawable.normal_tab_mid : R.drawable.normal_tab)));
        this.ingredientsTab.setBackgroundResource((tabToSelect == this.ingredientsTab ? R.drawable.selected_tab : R.drawable.normal_tab));

        this.detailsText.setVisibility((tabToSelect == this.detailsTab ? View.VISIBLE : View.INVISIBLE));
        this.usageText.setVisibility((tabToSelect == this.usageTab ? View.VISIBLE : View.INVISIBLE));
        this.ingredientsText.setVisibility((tabToSelect == this.ingredientsTab ? View.VISIBLE : View.INVISIBLE));
    }


    @Override public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // A new task is started each time the activity is created. The task casts getActivity() to
        // BaseActivity to get the API client, so the hosting activity must be one.
        LoadDetailTask task = new LoadDetailTask();
        task.execute();
    }


    @Override protected String getScreenName()
    {
        return "ProductDetail";
    }


    /**
     * Task for loading the product detail.
     */
    private class LoadDetailTask extends AsyncTask<Void, Void, Boolean>
    {
        private String errorMessage;


        @Override protected Boolean doInBackground(Void... voids)
        {
            try {
                // Runs on a background thread and writes the outer product field, which
                // onPostExecute reads back on the main thread. Any exception becomes false, and
                // its message is kept for the dialog.
                product = ((BaseActivity) getActivity()).getApiClient().getProduct(productId);
                return true;
            } catch (Exception exception) {
                errorMessage = exception.getMessage();
                return false;
            }
        }


        @Override protected void onPostExecute(Boolean success)
        {
            // The load may finish after the screen has gone; its result is dropped then.
            if (!isAdded()) {
                return;
            }

            if (success) {
                // We succeeded; show the product details
                int imageSize = getResources().getDimensionPixelSize(R.dimen.dp220);
                int logoHeight = getResources().getDimensionPixelSize(R.dimen.dp24);
                int logoWidth = getResources().getDimensionPixelSize(R.dimen.dp64);

                String mainImageUrl = product.getMainImage();
                if (!TextUtils.isEmpty(mainImageUrl)) {
                    // With a main image, these two callback methods hide the progress overlay once
                    // it has loaded or failed.
                    Picasso.with(getActivity()).load(ThumbnailUrls.buildUrlWithQuality(mainImageUrl, imageSize, imageSize, 95)).into(mainImage, new Callback() {
                        @Override public void onSuccess() { hideProgress(); }

                        @Override public void onError() {
                            hideProgress();
                        }
                    });
                } else {
                    hideProgress();
                }

                String logoUrl = product.getLogo();
                if (!TextUtils.isEmpty(logoUrl)) {
                    Picasso.with(getActivity()).load(ThumbnailUrls.buildUrlWithQuality(logoUrl, logoWidth, logoHeight, 90)).into(logoImage);
                }

                nameView.setText(product.getName());
                sizeView.setText(product.getSize());
                // The price is shown for the service's company and currency. The pickup hint fills
                // pickup_with with the headline, the company name and the date, and the date is
                // null when none was passed.
                if (service != null) {
                    // Show the current price for this service
                    priceView.showPriceForVariant(
                            product,
                            service.getCompany().getId(),
                            service.getCurrency());
                    // ... and call-to-action
                    pickupHintView.setText(String.format(
                            getString(R.string.pickup_with),
                            service.getHeadline(),
                            service.getCompany().getName(),
                            date));
                    // With bookingId 0 the button offers add_to_purchase, otherwise
                    // add_to_booking. Both show the final price for the company, currency id and
                    // current membership state.
                    if (bookingId == 0) {
                        purchaseButton.setText(String.format(getString(R.string.add_to_purchase),
                                product.getFinalPrice(service.getCompany().getId(), service.getCurrencyId(), CachedApi.isMember())));
                    } else {
                        purchaseButton.setText(String.format(getString(R.string.add_to_booking),
                                product.getFinalPrice(service.getCompany().getId(), service.getCurrencyId(), CachedApi.isMember())));
                    }
                } else {
                    // Without a service, the hint counts the services for the product and adds "s"
                    // for any count other than 1. For example, 1 gives "" and 3 gives "s".
                    pickupHintView.setText(String.format(
                            getString(R.string.product_service_count), product.getServiceCount(), (product.getServiceCount() == 1 ? "" : "s")));
                    purchaseButton.setText(R.string.view_appointments);
                }

                // A non-zero bookingId needs a non-null service at this point, because the
                // service's company and currency id are read to get the price.
                if (bookingId == 0) {
                    // Oxipay is only shown within a booking
                    oxipayLayout.setVisibility(View.GONE);
                } else {
                    // From a price of 20 upwards, show the amount of each of four Oxipay payments
                    double priceValue = product.getFinalPrice(service.getCompany().getId(), service.getCurrencyId(), CachedApi.isMember());
                    if (priceValue >= 20.0) {
                        // For example, a final price of 30.0 formats 7.5 as each of the four
                        // payments. Below 20 Oxipay is hidden.
                        oxipayLabel.setText(String.format(getString(R.string.or_4_payments_of), service.getCurrency().getSymbol(), (priceValue / 4.0)));
                        oxipayLayout.setVisibility(View.VISIBLE);
                    } else {
                        oxipayLayout.setVisibility(View.GONE);
                    }
                }

                reviewCommentView.setText(product.getReview());
                reviewAuthorView.setText(product.getReviewAuthor());
                detailsText.setText(product.getDescription());
                usageText.setText(product.getInstructions());
                ingredientsText.setText(product.getIngredients());
            } else {
                // We failed to load
                showDialog(
                        getString(R.string.whoops),
                        (TextUtils.isEmpty(errorMessage)
                                ? getString(R.string.unexpected_error)
                                : errorMessage));
                hideProgress();
            }
        }
    }
}
