/*
 * Shows one promotion code (a Voucher) with its image, value, code, expiry, description and an
 * action button. newInstance stores the voucher as JSON text in the fragment arguments, onCreate
 * rebuilds it, onCreateView binds the views and the button listener, and onActivityCreated fills
 * them once the activity's window metrics can be read. The button opens LaunchActivity with the
 * voucher's deeplink URL and logs an analytics event carrying the code and link.
 */
package com.beldavex.mobile.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.LaunchActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.model.Voucher;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

public class PromotionCodeDetailFragment extends BaseFragment {
  private Voucher promotion;

  public PromotionCodeDetailFragment() {
  }

  /**
   * The voucher travels as a JSON string because fragment arguments must be Bundle-storable
   * values, and they are kept when the system recreates the fragment.
   */
  public static PromotionCodeDetailFragment newInstance(Voucher promotionCode) {

    PromotionCodeDetailFragment fragment = new PromotionCodeDetailFragment();
    Bundle args = new Bundle();
    args.putString("PromotionCode", promotionCode.getJson().toString());
    fragment.setArguments(args);

    return fragment;
  }

  // UI references.
  private TextView priceView, nameView, codeView, expiryView, descriptionView;
  private ImageView imageView;
  private Button actionButton;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    try {
      promotion = new Voucher(new JSONObject(getArguments().getString("PromotionCode")));
    } catch (JSONException ignored) {
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_promotion_code_detail, container, false);
    progressView = view.findViewById(R.id.loading_overlay);
    // The overlay is hidden at once because this screen loads nothing in the background.
    progressView.setVisibility(View.GONE);

    imageView = (ImageView) view.findViewById(R.id.image);
    priceView = (TextView) view.findViewById(R.id.price);
    nameView = (TextView) view.findViewById(R.id.name);
    codeView = (TextView) view.findViewById(R.id.code);
    expiryView = (TextView) view.findViewById(R.id.expiry);
    descriptionView = (TextView) view.findViewById(R.id.description);
    actionButton = (Button) view.findViewById(R.id.action_button);
    actionButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        Intent intent = new Intent(getActivity(), LaunchActivity.class);
        intent.setData(Uri.parse(promotion.getDeeplinkUrl()));
        startActivity(intent);

        trackEvent("Promo - Detail - Action",
          new Properties().putValue("promo_code", promotion.getVoucherCode())
            .putValue("deeplink", promotion.getDeeplinkUrl()));
      }
    });
    return view;
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    DisplayMetrics metrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

    // The image fills the screen width at a height of 0.5333 of it: a 1080-pixel-wide screen
    // requests 1080 by 575, since 575.96 is truncated by the int cast.
    Picasso.with(getActivity())
      .load(ThumbnailUrls.buildPlainUrl(promotion.getMainImage(), metrics.widthPixels,
        (int) (metrics.widthPixels * .5333)))
      .into(imageView);

    // The discount is cast to int, so 12.75 dollars shows as "12".
    priceView.setText(String.format("%d", (int) promotion.getDiscountDollars()));

    nameView.setText(promotion.getName());
    codeView.setText(promotion.getVoucherCode());

    PrettyTime t = new PrettyTime();
    // An expiresAt of 0 means the code never expires; any other value is read as epoch
    // milliseconds and PrettyTime renders it relative to now, such as "3 days from now".
    if (promotion.getExpiresAt() == 0) {
      expiryView.setText(R.string.never_expires);
    } else {
      expiryView.setText(t.format(new Date(promotion.getExpiresAt())));
    }

    descriptionView.setText(promotion.getDescription());
    actionButton.setText(promotion.getDeeplinkLabel());

    trackEvent("Promo - View", promotion.getProperties());
  }

  @Override protected String getScreenName() {
    return "PromotionCodeDetail";
  }
}
