/*
 * Lets the user search a fixed list of categories by words and toggle which ones are selected.
 * newInstance packs the category items and the current selection into the arguments as JSON
 * strings, and onCreate rebuilds them. startSearch runs a CategoryQueryTask in the background,
 * which queries the category-words table through the content resolver and maps each returned id
 * back to one of the given items. The task then sorts the matches by name and installs them in a
 * CategoryAdapter. Taps toggle membership in selectedCategories; the adapter reads that set when
 * drawing the checkbox images, and getSelectedCategories hands the same live set to callers.
 */
package com.beldavex.mobile.weave;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldavex.mobile.BaseScreenFragment;
import com.beldavex.mobile.BeldavexProvider;
import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Category;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class CategorySearchFragment extends BaseScreenFragment {

    private CategoryQueryTask searchTask;
    private List<CategorySelectFragment.CategoryItem> categories;
    private final Set<Category> selectedCategories = new HashSet<Category>();

    /**
     * Every element of categories must be a CategoryItem, or the cast in the loop throws
     * ClassCastException. Both collections travel as JSON strings because the argument bundle
     * stores them under string keys.
     */
    public static Fragment newInstance(List<CategorySelectFragment.BaseItem> categories, Set<Category> selectedCategories) {
        Fragment frag = new CategorySearchFragment();

        Bundle args = new Bundle();

        JSONArray categoriesJSON = new JSONArray();
        for (CategorySelectFragment.BaseItem ci : categories) {
            categoriesJSON.put(((CategorySelectFragment.CategoryItem)ci).toJson());
        }
        args.putString("Categories", categoriesJSON.toString());

        JSONArray selectedCategoriesJSON = new JSONArray();
        for (Category cat : selectedCategories) {
            selectedCategoriesJSON.put(cat.getJson());
        }
        args.putString("SelectedCategories", selectedCategoriesJSON.toString());

        frag.setArguments(args);
        return frag;
    }

    @Override
    protected String getScreenName() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Bundle args = getArguments();
            // Items are rebuilt from JSON, so they are new objects. Set membership of the selected
            // categories therefore depends on Category's equals and hashCode.
            JSONArray categoriesJSON = new JSONArray(args.getString("Categories"));
            categories = new ArrayList<CategorySelectFragment.CategoryItem>(categoriesJSON.length());
            for (int i = 0; i < categoriesJSON.length(); i++) {
                categories.add(new CategorySelectFragment.CategoryItem(categoriesJSON.getJSONObject(i)));
            }

            JSONArray selectedCategoriesJSON = new JSONArray(args.getString("SelectedCategories"));
            for (int i = 0; i < selectedCategoriesJSON.length(); i++) {
                selectedCategories.add(new Category(selectedCategoriesJSON.getJSONObject(i)));
            }
        } catch (JSONException e) {
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_category_search, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter holds CategoryItem objects, so the tapped row casts directly. Toggling the
        // set and then notifying the adapter makes getView redraw each checkbox image from the
        // updated set.
        CategorySelectFragment.CategoryItem ci = (CategorySelectFragment.CategoryItem)this.getListAdapter().getItem(position);
        if (selectedCategories.contains(ci.category)) {
            selectedCategories.remove(ci.category);
        } else {
            selectedCategories.add(ci.category);
        }
        ((CategoryAdapter)this.getListAdapter()).notifyDataSetChanged();
    }

    /**
     * A search still running is cancelled, so that only the newest text is searched.
     */
    public void startSearch(String text) {
        // AsyncTask.cancel(false) does not stop doInBackground. A cancelled task gets onCancelled
        // instead of onPostExecute, so its results are never shown.
        if (searchTask != null) {
            searchTask.cancel(false);
        }
        searchTask = new CategoryQueryTask();
        searchTask.execute(new String[]{text});
    }

    public Set<Category> getSelectedCategories() {
        return selectedCategories;
    }

    /**
     * Raw AsyncTask: the parameters are the String[] passed by startSearch, and the result is the
     * Boolean returned by searchCategories.
     */
    class CategoryQueryTask extends AsyncTask {

        /**
         * Stays null when the query returns no rows; showResults treats that as clearing the list.
         */
        private Set<CategorySelectFragment.CategoryItem> matches;

        protected Boolean searchCategories(String... params) {

            Cursor cursor = null;
            try {

                String text = params[0];
                // Each whitespace-separated word becomes a prefix term in a MATCH clause. For
                // example, "  hair col " becomes word MATCH 'hair* col*'.
                String[] words = text.trim().split("\\s+");

                StringBuilder where = new StringBuilder();
                where.append("word").append(" MATCH '");
                int i = 0;
                for (String word : words) {
                    if (i++ > 0) where.append(" ");
                    // Double single quotes so the word stays inside the SQL string literal
                    where.append(word.replace("'", "''")).append("*");
                }
                where.append("'");

                cursor = getActivity().getContentResolver().query(
                        BeldavexProvider.CategoryWordsTable.contentUri,
                        BeldavexProvider.CategoryWordsTable.idProjection,
                        where.toString(),
                        null,
                        null);

                // moveToFirst is false for an empty cursor, which leaves matches null.
                if (cursor != null && cursor.moveToFirst()) {
                    matches = new HashSet<CategorySelectFragment.CategoryItem>(cursor.getCount());
                    // The column index is looked up once before the loop rather than for every
                    // row.
                    int social_network_idx = cursor.getColumnIndex("category_id");
                    do {
                        // Get the category ID from the cursor result
                        long categoryId = cursor.getLong(social_network_idx);

                        // Look for the item with that ID
                        for (CategorySelectFragment.CategoryItem ci : categories) {
                            if (ci.category.getId() == categoryId) {
                                matches.add(ci);
                                break;
                            }
                        }
                    } while (cursor.moveToNext());
                }
                // True even when nothing matched; false is returned only when an exception ends
                // the query.
                return true;

            } catch (Exception e) {

            } finally {
                if (cursor != null) cursor.close();
            }

            return false;
        }

        protected void showResults(Boolean success) {
            try {
                // On failure or when the fragment is detached, the list is left as it was; the
                // finally block still clears searchTask.
                if (!success || getActivity() == null) return;

                if (matches != null) {
                    // Return a new adapter
                    ArrayList<CategorySelectFragment.CategoryItem> sortedCategories = new ArrayList<CategorySelectFragment.CategoryItem>(matches);
                    // Sorts by String.compareTo on the category names, which is case-sensitive;
                    // "Zebra" sorts before "apple".
                    Collections.sort(sortedCategories, new Comparator() {
                        public int compare(Object item1, Object item2) {
                            return compareByName((CategorySelectFragment.BaseItem)item1, (CategorySelectFragment.BaseItem)item2);
                        }

                        public int compareByName(CategorySelectFragment.BaseItem item1, CategorySelectFragment.BaseItem item2) {
                            return ((CategorySelectFragment.CategoryItem)item1).category.getName().compareTo(((CategorySelectFragment.CategoryItem)item2).category.getName());
                        }
                    });
                    CategorySearchFragment.this.setListAdapter(new CategoryAdapter(getActivity(), sortedCategories));
                } else {
                    // A null adapter empties the list when the query returned no rows.
                    CategorySearchFragment.this.setListAdapter(null);
                }
            } finally {
                // Clearing the reference means the next startSearch has no task to cancel.
                searchTask = null;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast succeeds because execute received a String[] as its varargs array.
            return searchCategories((String[])params);
        }

        @Override
        protected void onPostExecute(Object success) {
            showResults((Boolean)success);
        }
    }

    /**
     * Draws search results. Each row shows a checkbox image taken from selectedCategories, plus
     * the same prefix, name and count layout as CategoryCountItem.
     */
    protected class CategoryAdapter extends ArrayAdapter<CategorySelectFragment.CategoryItem> {

        class CategoryRowHolder {
            public ImageView checkBox;
            public TextView prefix;
            public TextView name;
            public TextView count;

            public CategoryRowHolder(View view) {
                this.checkBox = (ImageView)view.findViewById(R.id.checkbox);
                this.prefix = (TextView)view.findViewById(R.id.prefix);
                this.name = (TextView)view.findViewById(R.id.name);
                this.count = (TextView)view.findViewById(R.id.count);
            }
        }

        private final LayoutInflater inflater;

        public CategoryAdapter(Context context, List<CategorySelectFragment.CategoryItem> objects) {
            super(context, R.layout.view_category_search, objects);

            inflater = LayoutInflater.from(context);
        }

        @Override
        public long getItemId(int position) {
            CategorySelectFragment.CategoryItem ci = this.getItem(position);
            // The category id serves as the row id.
            return ci.category.getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // Inflation and view lookup happen only for new rows; recycled rows reuse the holder
            // stored in their tag.
            if (row == null) {
                row = inflater.inflate(R.layout.view_category_search, null);
                row.setTag(new CategoryRowHolder(row));
            }

            CategoryRowHolder holder = (CategoryRowHolder)row.getTag();

            CategorySelectFragment.CategoryItem ci = this.getItem(position);
            // The image reflects selectedCategories at draw time, which is why onListItemClick
            // only needs to notify the adapter.
            holder.checkBox.setImageResource(selectedCategories.contains(ci.category) ?
                    R.drawable.ic_filter_checkbox_on : R.drawable.ic_filter_checkbox_off);

            String catName = ci.category.getName();
            // Example: "Nails - Gel" gives prefix "Nails" and name "Gel"; names without " - " hide
            // the prefix.
            if (catName.contains(" - ")) {
                List<String> parts = new LinkedList<String>(Arrays.asList(TextUtils.split(catName, "\\s-\\s")));
                holder.prefix.setText(parts.remove(0));
                holder.name.setText(TextUtils.join(" - ", parts));
                holder.prefix.setVisibility(View.VISIBLE);
            } else {
                holder.name.setText(catName);
                holder.prefix.setVisibility(View.GONE);
            }
            // For example, 620 is shown as "500+".
            holder.count.setText(ci.count > 500 ? "500+" : ("" + ci.count));

            return row;
        }
    }

}
