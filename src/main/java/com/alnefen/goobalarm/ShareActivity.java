/*
 * Activity with no behaviour of its own beyond a plain Activity.
 */
package com.alnefen.goobalarm;

import android.app.Activity;

public class ShareActivity extends Activity
{
}
