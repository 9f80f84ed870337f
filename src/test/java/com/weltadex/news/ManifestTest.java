/*
 * Checks through the package manager that the manifest's launch intent opens HomeActivity.
 */
package com.weltadex.news;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

	@Test
	public void launcherIsTheHomeScreen() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Compares the full class name of the component the launch intent resolves to.
		assertEquals("com.weltadex.news.view.HomeActivity", launch.getComponent().getClassName());
	}
}
