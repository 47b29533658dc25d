package com.melvera.redkangaroo.teacher.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.melvera.redkangaroo.teacher.R;

/**
 * The preferences read elsewhere: downloads, test mode and dictation; also opens the recommended
 * apps and the crash logs.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
