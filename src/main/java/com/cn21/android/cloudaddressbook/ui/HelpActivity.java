package com.cn21.android.cloudaddressbook.ui;

import android.app.Activity;

public class HelpActivity extends Activity {
}
