/*
 * Shows a list of articles of one type, given in the arguments as TypeId, in a RecyclerView. After
 * the activity is created, a LoadArticlesTask shows the progress overlay and fetches the articles
 * through the hosting BaseActivity's API client on a background thread. It stores them in the
 * shared articles field, and then on the main thread it replaces the adapter's items and hides the
 * overlay. Tapping an item opens the article screen for a result with request code 133, and the
 * result handler can chain straight into another article. For any type other than 1, an options
 * menu offers a guides screen that opens this list with type 1.
 */
package com.beldavex.mobile.inspiration;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Article;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.adapters.ItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class InspirationFragment extends BaseFragment {

    /**
     * Written by the background task and read only in onPostExecute, after AsyncTask has handed
     * control back to the main thread; null until the first successful load.
     */
    private List<Article> articles;

    private int typeId;
    private RecyclerView recyclerView;
    /**
     * itemAdapter holds the items and wraps adapter in onCreateView; only the wrapped result is
     * set on the RecyclerView.
     */
    private ItemAdapter itemAdapter;
    private FastAdapter adapter;
    private LoadArticlesTask loadTask;

    public static Fragment newInstance(final int typeId) {
        InspirationFragment fragment = new InspirationFragment();

        Bundle arguments = new Bundle();
        arguments.putInt("TypeId", typeId);

        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected String getScreenName() {
        return "Inspiration";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_inspiration, container, false);
        progressView = view.findViewById(R.id.loading_overlay);
        recyclerView = view.findViewById(R.id.recycler_view);

        // set the layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // set an item animator
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new FastAdapter();
        itemAdapter = new ItemAdapter();

        // Stable ids let RecyclerView track rows by id rather than by position when showArticles
        // replaces the list.
        adapter.setHasStableIds(true);

        adapter.withOnClickListener(new FastAdapter.OnClickListener() {
            @Override
            public boolean onClick(final View v, final IAdapter iAdapter, final IItem iItem, final int i) {

                // Every item added in showArticles is an ArticleItem, so the cast holds for any
                // row clicked.
                final Article article = ((ArticleItem) iItem).getArticle();

                Intent articleIntent = new Intent(getActivity(), InspirationArticleActivity.class);
                articleIntent.putExtra("ArticleId", article.getId());
                // Request code 133 is matched in onActivityResult.
                startActivityForResult(articleIntent, 133);

                trackEvent("Inspiration - Select - Article", article.getAnalyticsProperties());
                return true;
            }
        });

        recyclerView.setAdapter(itemAdapter.wrap(adapter));

        return view;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: the fragment must be built through newInstance so that the arguments
        // bundle exists; onActivityCreated and the load task both depend on typeId.
        typeId = getArguments().getInt("TypeId");
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Type 1 is the guides list that the menu item opens, so it gets no menu of its own and
        // cannot open itself again.
        if (typeId != 1) {
            setHasOptionsMenu(true);
        }

        // Started here, after onCreateView has built the adapter that onPostExecute fills.
        loadTask = new LoadArticlesTask();
        loadTask.execute();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.inspiration_fragment_options, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == R.id.menu_guides) {

            final Intent intent = new Intent(getActivity(), InspirationActivity.class);
            // Opens a new host screen on the guides list, type 1, which shows no options menu.
            intent.putExtra("TypeId", 1);
            startActivity(intent);

            trackEvent("Inspiration - Guides");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 133: article request, 6: open the next article
        if (requestCode == 133 && resultCode == 6) {
            final Intent articleIntent = new Intent(getActivity(), InspirationArticleActivity.class);
            // The next article's id comes from the returned intent, and a missing extra gives 0.
            // The new request again uses 133, so each returned article can chain to the next one.
            articleIntent.putExtra("ArticleId", data.getIntExtra("ArticleId", 0));
            startActivityForResult(articleIntent, 133);
        }
    }

    class LoadArticlesTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadArticles(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showArticles(result);
        }

        protected Boolean loadArticles(Void... params) {

            try {
                // Runs on the background thread; any failure, including a detached activity, is
                // logged and reported as false.
                articles = ((BaseActivity)getActivity()).getApiClient().searchArticles(typeId);
                return true;

            } catch (Exception ex) {
                Log.w("InspirationFragment", "Loading articles failed", ex);
            }

            return false;
        }

        protected void showArticles(final Boolean result) {

            try {

                // isAdded covers the fragment having been detached while loading; in that case
                // nothing is shown, though the overlay is still hidden.
                if (isAdded() && result) {

                    // Clearing first makes a repeated load replace the list rather than append to
                    // it.
                    itemAdapter.clear();

                    List<ArticleItem> articleItems = new ArrayList<>();

                    // Only the first article gets true; for example, three articles are built with
                    // true, false, false.
                    boolean firstItem = true;
                    for (Article article : articles) {
                        articleItems.add(new ArticleItem(getActivity(), article, firstItem));
                        firstItem = false;
                    }

                    itemAdapter.add(articleItems);
                } else if (isAdded()) {
                    Toast.makeText(getActivity(), "Could not load articles.", Toast.LENGTH_LONG).show();
                }

            } catch (Exception ex) { }

            finally {
                // Runs on every path through this method, including a failed load or an exception
                // while building items, so the overlay is removed each time.
                hideProgress();
            }
        }
    }
}
