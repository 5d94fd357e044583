package com.melnoza.dream.activity;

import android.app.Activity;

// Not written yet: its issue brings the screen.
public class AddShouHuoAddressActivity extends Activity {
}
