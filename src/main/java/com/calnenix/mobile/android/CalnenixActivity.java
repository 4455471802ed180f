package com.calnenix.mobile.android;

import android.app.Activity;

/**
 * Base activity of the Calnenix analytics library: the app's screens extend it through
 * LorsaviaActivity and use only the Activity members it inherits.
 */
public class CalnenixActivity extends Activity {
}
