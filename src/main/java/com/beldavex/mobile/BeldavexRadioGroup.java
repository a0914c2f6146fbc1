/*
 * Makes the Checkable views inside this layout, however deeply nested, behave as one single-choice
 * group. Each registered view gets a click listener that checks it, unchecks all the others and
 * reports its id to the OnSelectListener. Views are registered as they are added, and setSelected
 * goes through the same click path.
 */
package com.beldavex.mobile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class BeldavexRadioGroup extends LinearLayout {
  
  private ArrayList<View> checkables = new ArrayList<View>();
  private OnSelectListener listener;
  
  public void registerChildren(ViewGroup root) {
    for (int i = 0; i < root.getChildCount(); i++) {
      registerCheckable(root.getChildAt(i));
    }
  }

  @Override
  public void addView(View child, int index, ViewGroup.LayoutParams params) {
    super.addView(child, index, params);
    // Catches children inflated from XML as well as ones added in code; a non-Checkable ViewGroup
    // child is searched recursively.
    registerCheckable(child);
  }
  
  public void registerCheckable(View child) {
    if (child instanceof Checkable) {
      checkables.add(child);
      // Replaces any click listener the view already had.
      child.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          int child = 0;
          for (; child < checkables.size(); child++) {
            Checkable checkable = (Checkable) checkables.get(child);
            if (checkable == view) {
              checkable.setChecked(true);
              if (listener != null)
                listener.onSelected(view.getId());
              continue;
            }
            checkable.setChecked(false);
          }
        }
      }); 
    } else if (child instanceof ViewGroup) {
      registerChildren((ViewGroup) child);
    }
  }
  
  public void setListener(OnSelectListener listener) {
    this.listener = listener;
  }
  
  /**
   * The id must name a view inside this group; the listener fires just as if the user had tapped
   * it.
   */
  public void setSelected(int selectedViewId) {
    View selected = findViewById(selectedViewId);
    selected.performClick();
  }
  
  public BeldavexRadioGroup(Context context) {
    super(context);
  }

  public BeldavexRadioGroup(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BeldavexRadioGroup(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  
  public interface OnSelectListener {
    public void onSelected(int viewId);
  }

}
