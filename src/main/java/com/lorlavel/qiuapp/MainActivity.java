package com.lorlavel.qiuapp;

import android.app.Activity;

/**
 * Base of the app's activities.
 */
public class MainActivity extends Activity {
}
