// Small replacement of the province/city cascade demo's base activity (not served by any registry): the app uses only Activity's members.
package com.mrwujay.cascade.activity;

import android.app.Activity;

public class BaseActivity extends Activity {
}
