/*
 * Starts APKInstallActivity with the clicked view's tag as the mode extra.
 */
package com.melvotia.managemyapps.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.melvotia.managemyapps.R;

/**
 * The start screen: one button a mode, each opening APKInstallActivity in the mode its tag names.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
    }

    public void openMode(View view) {
        Intent intent = new Intent(this, APKInstallActivity.class);
        // The tag must be a String or this cast throws ClassCastException; a view with no tag
        // sends a null extra.
        intent.putExtra("pref_home_details_flag", (String) view.getTag());
        startActivity(intent);
    }
}
