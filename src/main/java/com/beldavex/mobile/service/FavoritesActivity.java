/*
 * Hosts a FavoritesFragment under a toolbar in one of two modes chosen by the IsRebook extra,
 * which sets both the title (rebook or favourites) and the fragment's mode. The up arrow just
 * finishes the activity.
 */
package com.beldavex.mobile.service;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;

public class FavoritesActivity extends BaseActivity {

	private Toolbar toolbar;
	private FragmentManager fragmentManager;

	/**
	 * Read once from the intent, and false when the extra is absent.
	 */
	private boolean isRebook;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_favorites);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		isRebook = getIntent().getBooleanExtra("IsRebook", false);
		getSupportActionBar().setTitle(isRebook ? R.string.rebook : R.string.favourites);

		fragmentManager = getSupportFragmentManager();

		if (savedInstanceState == null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// This replaces whatever is in the container. A recreated screen keeps its restored
			// fragment.
			transaction.replace(R.id.fragment, FavoritesFragment.newInstance(isRebook));
			transaction.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes this activity instead of opening a parent screen, so the user returns to
		// whichever screen started it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
