/*
 * Shows one question and its answer, read from the argument bundle under the keys "question" and
 * "answer" when the view is created. setArguments must be called before the fragment is shown,
 * because the bundle is read without a null check.
 */
package com.beldavex.mobile.support;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldavex.mobile.R;

public class FaqAnswerFragment extends Fragment {

    private TextView questionView;
    private TextView answerView;

    private String question;
    private String answer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_faq_answer, null);

        Bundle args = getArguments();

        // A missing key yields null, which leaves that text view empty.
        question = args.getString("question");
        answer = args.getString("answer");

        questionView = (TextView)view.findViewById(R.id.question);
        answerView = (TextView)view.findViewById(R.id.answer);

        questionView.setText(question);
        answerView.setText(answer);

        return view;
    }
}
