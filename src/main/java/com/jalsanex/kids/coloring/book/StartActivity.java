/*
 * Launches SplashActivity as soon as this activity is created, then finishes itself.
 */
package com.jalsanex.kids.coloring.book;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import coloring.book.engine.activities.SplashActivity;

public class StartActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);		
		Intent intent = new Intent(StartActivity.this, SplashActivity.class);
		startActivity(intent);
		// Finishing removes this activity, so pressing back from the splash never returns here.
		finish();
	}
}
