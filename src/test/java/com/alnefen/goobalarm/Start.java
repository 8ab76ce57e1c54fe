/*
 * Drives the app rather than testing it. Permissions are granted before the activity is built. The
 * activity is then chosen, started and left idle. Its window and any dialog still showing are
 * printed as text, and the window is drawn into a PNG.
 */
package com.alnefen.goobalarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, not a test (the plain test run leaves it out):
 * {@code mvn -q test -Dtest=Start [-Dactivity=SettingsActivity]}. It installs the app as the
 * platform would (the manifest's permissions granted), starts the launcher activity or the one
 * named, lets the main looper run, prints the texts shown and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		// requestedPermissions is null when the manifest asks for none, and then grantPermissions
		// is skipped.
		if (info.requestedPermissions != null)
			shadowOf(app).grantPermissions(info.requestedPermissions);

		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		String name = System.getProperty("activity", "");
		// A name with a dot is taken as a full class name; otherwise the package is prefixed, so
		// SettingsActivity becomes com.alnefen.goobalarm.SettingsActivity.
		if (!name.isEmpty())
			intent = new Intent().setClassName(app, name.contains(".") ? name : app.getPackageName() + "." + name);
		// asSubclass throws ClassCastException when the named class is not an Activity, before
		// anything is built.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		System.out.println("== " + cls.getSimpleName() + ": " + activity.getTitle());
		printTexts(root);
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// getLatestDialog may return a dialog already dismissed, so only one still showing is
		// printed.
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("== dialog");
			printTexts(dialog.getWindow().getDecorView());
		}

		// Bitmap.createBitmap rejects a zero width or height, so a root that was never laid out
		// still yields a 1 x 1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + png.getAbsolutePath());
	}

	private static void printTexts(View view)
	{
		// isShown is false when this view or any ancestor is not visible, so a hidden subtree is
		// skipped whole; visible texts print in depth-first order.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
