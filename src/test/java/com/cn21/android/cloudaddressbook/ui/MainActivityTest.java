package com.cn21.android.cloudaddressbook.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J4: the main screen's four tabs and the tab it opens on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensOnTheContactsTabOfFour() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabHost = activity.getTabHost();
		String[] tags = { "search", "contacts", "cloud", "more" };
		Class<?>[] screens = { SearchActivity.class, LocalActivity.class, CloudActivity.class,
				MoreActivity.class };
		for (int i = 0; i < tags.length; i++) {
			TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(tags[i]);
			assertEquals(screens[i].getName(),
					shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
		assertEquals("contacts", tabHost.getCurrentTabTag());
	}

	@Test
	public void changeTabExtraOpensTheCloudTab() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra("changeTab", "cloud");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertEquals("cloud", activity.getTabHost().getCurrentTabTag());
	}
}
