package com.welrelix.ferrolieheater.guide;

import android.os.Bundle;
import android.widget.TextView;

import com.welrelix.ferrolieheater.R;

/**
 * Help page for the connect screen.
 */
public class GuideViewDemoActivityhelp extends GuideViewDemoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.guide_text)).setText(R.string.guide_help_text);
	}
}
