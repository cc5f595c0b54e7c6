package com.quavitix.app.snagscope;

import ui.BaseActivity;

/**
 * The main screen.
 */
public class MainActivity extends BaseActivity {
}
