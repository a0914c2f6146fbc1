/*
 * A FastAdapter row for one promotion code that fills row_promotion_item with the voucher's name,
 * code, expiry text and whole-dollar value. getViewHolder, getType and getLayoutRes let
 * FastAdapter create and recycle this row type, and bindView copies the voucher's fields into the
 * cached views. getPromotion exposes the voucher so a click handler can open its details.
 */
package com.beldavex.mobile.account;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Voucher;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.text.SimpleDateFormat;
import java.util.List;

public class PromotionItem extends AbstractItem<PromotionItem, PromotionItem.PromotionViewHolder> {
  private final Context context;
  private Voucher promotion;

  public PromotionItem(Context context, Voucher promotion) {
    this.context = context;
    this.promotion = promotion;
  }

  @Override public PromotionItem.PromotionViewHolder getViewHolder(View v) {
    return new PromotionItem.PromotionViewHolder(v);
  }

  @Override public void bindView(PromotionViewHolder holder, List<Object> payloads) {
    super.bindView(holder, payloads);

    holder.nameView.setText(promotion.getName());
    holder.codeView.setText(promotion.getVoucherCode());
    // An expiry of 0 shows never_expires. Otherwise the time is formatted as "h:mma" and
    // lowercased, such as "3:05pm", followed by the weekday, day, short month and four-digit year,
    // using the device's default locale and time zone.
    if (promotion.getExpiresAt() == 0) {
      holder.expiryView.setText(R.string.never_expires);
    } else {
      holder.expiryView.setText(String.format("Expires at %s on %s",
          new SimpleDateFormat("h:mma").format(promotion.getExpiresAt()).toLowerCase(),
          new SimpleDateFormat("EEE d MMM yyyy").format(promotion.getExpiresAt())));
    }
    // Truncates the discount to whole dollars, so 12.75 shows as "12".
    holder.valueView.setText(String.format("%d", (int) promotion.getDiscountDollars()));
  }

  public Voucher getPromotion() {
    return promotion;
  }

  @Override public int getType() {
    return R.id.promotion_item_type;
  }

  @Override public int getLayoutRes() {
    return R.layout.row_promotion_item;
  }

  /**
   * Looks each view up once per inflated row so rebinding avoids repeated findViewById calls;
   * descriptionView is found but bindView does not fill it.
   */
  protected static class PromotionViewHolder extends RecyclerView.ViewHolder {

    public TextView nameView;
    public TextView codeView;
    public TextView expiryView;
    public TextView descriptionView;
    public TextView valueView;

    public PromotionViewHolder(View view) {
      super(view);

      this.nameView = (TextView) view.findViewById(R.id.promo_name);
      this.codeView = (TextView) view.findViewById(R.id.promo_code);
      this.expiryView = (TextView) view.findViewById(R.id.promo_expiry);
      this.descriptionView = (TextView) view.findViewById(R.id.promo_description);
      this.valueView = (TextView) view.findViewById(R.id.promo_value);
    }
  }
}
