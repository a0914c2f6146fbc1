/*
 * Shows the default home module: a greeting and a horizontal row of inspiration categories.
 * onCreate parses the module JSON passed through newInstance. onActivityCreated turns each entry
 * of its "categories" array into a cached Category, picks a list image for it and hands the result
 * to InspirationAdapter. The adapter binds a square thumbnail and a name for each category. On a
 * tap it asks the host activity to open that category's tab through HomeNavigationListener. When
 * the array is missing or empty, or an entry is malformed, the row is hidden.
 */
package com.beldavex.mobile.home;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldavex.mobile.R;
import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.home.HomeModuleFragment.HomeNavigationListener;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.model.Category;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultModuleFragment extends BaseFragment {

	private TextView greetingView;
	private RecyclerView inspirationList;
	private LinearLayoutManager layoutManager;
	
	/**
	 * Module JSON from the "Data" argument; null if it failed to parse.
	 */
	private JSONObject data;
	
	public static Fragment newInstance(JSONObject data) {

		DefaultModuleFragment fragment = new DefaultModuleFragment();
		
		Bundle args = new Bundle();
		args.putString("Data", data.toString());
		fragment.setArguments(args);
		
		return fragment;
		
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		try {
			this.data = new JSONObject(getArguments().getString("Data"));
		} catch (JSONException e) { }
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_module_default, container, false);
	
		greetingView = (TextView) view.findViewById(R.id.hi);
		inspirationList = (RecyclerView) view.findViewById(R.id.inspiration);
		
		// Tells RecyclerView that item changes do not alter the list's own size.
		inspirationList.setHasFixedSize(true);
		// Horizontal and not reversed, so categories scroll left to right in array order.
		layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		inspirationList.setLayoutManager(layoutManager);
		
		return view;
			
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		SharedPreferences preferences = getActivity().getSharedPreferences(getActivity()
				.getString(R.string.app_preferences_file), Context.MODE_PRIVATE);
		String firstName = preferences.getString(
				getActivity().getString(R.string.app_preferences_api_user_first_name), "There");
		firstName = firstName.trim();
		
		//Set headline
		greetingView.setText(String.format(getString(R.string.hi_user), firstName));
		
		//Load inspiration
		JSONArray categories = data.optJSONArray("categories");
		if (categories != null && categories.length() > 0) {
			
			try {
				
				List<Category> categoryList = new ArrayList<Category>();
				// Output order follows the JSON array; skipped ids leave no gap.
				for (int x = 0; x < categories.length(); x++) {
					
					JSONObject categoryData = categories.getJSONObject(x);
					// Categories come from the cache by id; an id that is not cached is skipped.
					Category category = CachedApi.getCategory(categoryData.getInt("id"));
					if (category == null) { continue; }
					
					//Look for image
					JSONArray images = categoryData.optJSONArray("images");
					if (images != null) {
						
						// Takes the first image whose placement equals "list" (ignoring case) and
						// whose url is non-empty, then stops. For example, images [banner, list
						// with "", LIST with a url] pick the third. A category with no such image
						// is still added, without a setListUrl call.
						for (int y = 0; y < images.length(); y++) {
							
							JSONObject imageData = images.optJSONObject(y);
							if (imageData == null) { continue; }
							
							String placement = imageData.optString("placement", "");
							if (!placement.equalsIgnoreCase("list")) { continue; }
							
							String url = imageData.optString("url");
							if (TextUtils.isEmpty(url)) { continue; }
							
							category.setListUrl(url);
							break;
							
						}
						
					}
					
					categoryList.add(category);
					
				}
				
				// Any JSONException above leaves the list without an adapter, so the row is
				// hidden.
				inspirationList.setAdapter(new InspirationAdapter(getActivity(),
						categoryList.toArray(new Category[categoryList.size()])));
				
			} catch (JSONException e) {
				inspirationList.setVisibility(View.GONE);
			}
			
		}
		else {
			
			inspirationList.setVisibility(View.GONE);
			
		}
			
	}
		
	@Override
	protected String getScreenName() { return null; }
	
	public static class InspirationAdapter extends RecyclerView.Adapter<InspirationAdapter.InspirationViewHolder> {

		/**
		 * The click handler casts this to Activity, so the adapter must be built with an activity
		 * context, as onActivityCreated does.
		 */
		private Context context;
		private final int imageSize;
		
		private Category[] categories;
		
		public InspirationAdapter(Context context, Category[] categories) {
			
			this.context = context;
			this.categories = categories;
			
			// Pixel size of the dp80 dimension; it is used as both the width and the height of
			// each thumbnail request.
			this.imageSize = context.getResources().getDimensionPixelSize(R.dimen.dp80);
			
		}
		 
		@Override
		public InspirationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.inspiration_item, parent, false);
			InspirationViewHolder itemHolder = new InspirationViewHolder(view, 
					new InspirationViewHolder.OnCategoryClickListener() {

							@Override
							public void onCategoryClick(Category category) {
							
								// A host that does not implement HomeNavigationListener ignores
								// the tap.
								Activity activity = (Activity) context;
								if (activity instanceof HomeNavigationListener) {
									
									((HomeNavigationListener) activity).openTab(category.getId());
									
								}
								
							}

						}
					);
			
			return itemHolder;
			
		}
	
		@Override
		public void onBindViewHolder(InspirationViewHolder holder, int position) {
		
			try {
			
				Category category = categories[position];
				// Stored on the holder so its click listener reports the category bound now; a
				// recycled holder gets it replaced on each bind.
				holder.category = category;
				
				String logoUrl = category.getListUrl();
				// Asks ThumbnailUrls for a square thumbnail, imageSize pixels on each side, built
				// from the category's list URL. Picasso loads it into the circular image view.
				Picasso.with(context).load(ThumbnailUrls.buildUrl(logoUrl, imageSize, imageSize)).into(holder.logoView);
				
				//Set caption
				holder.captionView.setText(category.getName());
			
			} catch (Exception ex) { }
			
		}
		
		@Override
		public int getItemCount() { return categories.length; }
		
		/**
		 * Holds one item's image, caption and bound category. A click anywhere on the item view
		 * forwards that category to the listener given at construction.
		 */
		public static class InspirationViewHolder extends RecyclerView.ViewHolder {

			public interface OnCategoryClickListener {
				
				void onCategoryClick(Category category);
					
			}
			
			private final OnCategoryClickListener listener;
			
			public ImageView logoView;
			public TextView captionView;
			
			public Category category;
		
			public InspirationViewHolder(View view, OnCategoryClickListener listener) {
			
				super(view);
			
				// The layout's logo view is a CircleImageView, kept under the ImageView type.
				this.logoView = (CircleImageView) view.findViewById(R.id.logo);
				this.captionView = (TextView) view.findViewById(R.id.caption);
			
				this.listener = listener;
				
				view.setOnClickListener(new View.OnClickListener() {
					
						@Override
						public void onClick(View v) {
							
							// Reads the category field at click time, so the tap reflects the
							// latest bind rather than the state at construction.
							InspirationViewHolder.this.listener.onCategoryClick(category);
								
						}

					}
				);
			
			}
	
		}
		
	}
	
};
