/*
 * A shell screen: it wraps its context for Calligraphy fonts, inflates the layout that hosts the
 * file list and sets the title. All listing work is left to the fragment inside.
 */
package com.selrivik.birthday.audio.maker.AudioViewer;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.selrivik.birthday.audio.maker.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the songs made so far; its layout holds FragmentAudioViewer. The service's "ready"
 * notification opens it.
 */
public class MainFileViewer extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrap must happen here, before the base context is attached, for the layout's text to
        // get the configured fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_file_viewer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("My Songs");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this screen instead of navigating to a parent, so it returns to
        // whatever opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
