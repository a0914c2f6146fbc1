/*
 * Loads the frequently asked questions from the API on a background task, lists the question
 * texts, and opens an answer fragment when a row is tapped. The background task fills two parallel
 * arrays (questions and answers) and the question list the adapter shows. These shared fields are
 * then read on the UI thread by showFaqs and by the click listener. A tap passes the question and
 * answer at that index in a bundle and puts the transaction on the back stack, so Back returns to
 * the list.
 */
package com.beldavex.mobile.support;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaqFragment extends Fragment {

    private FragmentManager fragmentManager;
    private ListView listView;
    private FaqAdapter adapter;
    /**
     * Created once with the fragment, then cleared and refilled by each load. The adapter is given
     * this same list object.
     */
    private ArrayList<String> questionList = new ArrayList<String>();

    /**
     * Parallel arrays indexed by list position: questions[i] and answers[i] come from the same
     * JSON entry.
     */
    private String[] questions;
    private String[] answers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_faq, null);

        fragmentManager = getActivity().getFragmentManager();
        listView = (ListView)view.findViewById(R.id.faq_list_view);

        listView.setOnItemClickListener(new FaqItemClickListener());

        // The request runs off the UI thread. doInBackground writes the shared fields, and
        // onPostExecute reads them back on the UI thread.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {

                try {

                    // Each array element must be an object with string fields "question" and
                    // "answer". A failed request or a missing field throws and ends in the catch
                    // below.
                    JSONArray faqArray = ((BaseActivity)getActivity()).getApiClient().getFaq();
                    JSONObject faqObject;

                    int count = faqArray.length();

                    questions = new String[count];
                    answers = new String[count];

                    // Cleared before refilling, so a load that runs again when the view is
                    // recreated does not append duplicates.
                    questionList.clear();

                    for (int i = 0; i < count; i++) {

                        faqObject = faqArray.getJSONObject(i);

                        questions[i] = faqObject.getString("question");
                        answers[i] = faqObject.getString("answer");

                        questionList.add(questions[i]);
                    }
                }
                catch (Exception e) {
                    // Entries read before the failure are discarded, so the list shows nothing
                    // rather than a partial set.
                    questionList.clear();
                    return false;
                }

                // The result tells showFaqs whether the load succeeded, so a failed load can be
                // reported instead of looking like an empty list.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                showFaqs(success);
            }

            protected void showFaqs(Boolean success) {

                // The task can finish after the fragment has been detached, when getActivity would
                // return null. isAdded guards against that.
                if (isAdded()) {
                    // A new adapter is built on each load, so the list view picks up the refilled
                    // list. Rows are inflated with the application context.
                    adapter = new FaqAdapter(getActivity().getApplicationContext(), questionList);
                    listView.setAdapter(adapter);
                    if (!success) {
                        Toast.makeText(getActivity(), "Unable to load FAQs", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }.execute();

        return view;
    }

    private class FaqItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

            Bundle args = new Bundle();
            // Row positions map straight onto the arrays, since the adapter shows questionList in
            // the same order the arrays were filled.
            args.putString("question", questions[position]);
            args.putString("answer", answers[position]);

            FragmentTransaction ft = fragmentManager.beginTransaction();
            FaqAnswerFragment f = new FaqAnswerFragment();
            f.setArguments(args);
            ft.replace(R.id.fragment, f);
            ft.addToBackStack(null);
            ft.commit();
        }
    }
}
