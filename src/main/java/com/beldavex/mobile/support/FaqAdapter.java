/*
 * Backs a list view with a list of question strings, where each row's title text view shows the
 * string at that position. The adapter keeps the caller's list object itself, so changes to that
 * list appear the next time rows are drawn.
 */
package com.beldavex.mobile.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldavex.mobile.R;

import java.util.ArrayList;

public class FaqAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> questions;

    public FaqAdapter(Context context, ArrayList<String> questions) {
        this.context = context;
        this.questions = questions;
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public Object getItem(int position) {
        return questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so an id stays tied to an entry only while the list
        // order is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        // Only a null row is inflated, and a recycled row is reused. The title text is reset on
        // both paths, so a reused row never keeps an old question.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.faq_list_item, null);
        }

        ((TextView) row.findViewById(R.id.title)).setText(questions.get(position));

        return row;
    }
}
