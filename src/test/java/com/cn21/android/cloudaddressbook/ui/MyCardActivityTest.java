/*
 * Walks MyCardActivity through one session against a local address-book server. The session opens
 * the edit entry, types the card fields, confirms moving a phone number, tries both photo sources,
 * saves and shares, and then reads back what the server received. A second share after the server
 * stops must show the failure toast. setUp resets the device, inlines tasks and logs in as
 * 13800138000, and that login number is what comes back as the uploaded card's first mobile.
 */
package com.cn21.android.cloudaddressbook.ui;

import static com.cn21.android.cloudaddressbook.TestSupport.app;
import static com.cn21.android.cloudaddressbook.TestSupport.idle;
import static com.cn21.android.cloudaddressbook.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.device.Device;
import stub.server.AddressBookServer;

/** The user's own card, edited with its share toggles and photo, then uploaded. */
@RunWith(RobolectricTestRunner.class)
public class MyCardActivityTest {

	@Before
	public void setUp() {
		Device.setUp();
		TestSupport.inlineTasks();
		TestSupport.login("13800138000", "s1");
	}

	/**
	 * Sets text directly on the EditText, so no key events or input method are involved.
	 */
	private static void type(MyCardActivity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	/** A picture in the gallery, as a gallery pick hands it back. */
	private static Intent galleryPick() throws Exception {
		// Copies a bundled PNG to a temp file and records its path under _data in the media
		// provider. The activity can then turn the returned content Uri into a file whose path
		// ends in .png, which the card_photo check below relies on.
		File picture = File.createTempFile("photo", ".png");
		Files.copy(Paths.get("src/main/res/drawable/new1.png"), picture.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		ContentValues image = new ContentValues();
		image.put("_data", picture.getPath());
		Uri uri = app().getContentResolver().insert(
				Uri.parse("content://media/external/images/media"), image);
		return new Intent().setData(uri);
	}

	@Test
	public void theEditedCardWithItsSharedFieldsAndPhotoIsUploaded() throws Exception {
		AddressBookServer server = TestSupport.startServer();
		MyCardActivity activity = Robolectric.buildActivity(MyCardActivity.class).setup().get();
		activity.findViewById(R.id.card_spinner).performClick();
		TestSupport.popupItem(R.id.card_edit).performClick();
		type(activity, R.id.card_name, "张三");
		type(activity, R.id.card_post, "经理");
		type(activity, R.id.card_email, "zhang@example.com");
		type(activity, R.id.card_mobile1, "13912345678");
		type(activity, R.id.card_mobile2, "13700000000");
		// move_phone1_save asks for confirmation. Afterwards the upload shows mobile1 as the login
		// number, mobile2 as the typed 13912345678 and mobile3 as empty.
		activity.findViewById(R.id.move_phone1_save).performClick();
		TestSupport.pressDialogButton(R.id.positiveButton);

		activity.findViewById(R.id.card_myphoto).performClick();
		// Item 0 of the photo dialog is the camera: it must start ACTION_IMAGE_CAPTURE and create
		// the cloudaddress folder on external storage.
		TestSupport.latestAlert().getListView().performItemClick(null, 0, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "cloudaddress").isDirectory());
		activity.findViewById(R.id.card_myphoto).performClick();
		// Item 1 is the gallery. The result goes back through receiveResult with the same request
		// intent, so the activity gets the request code it asked with.
		TestSupport.latestAlert().getListView().performItemClick(null, 1, 1);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, galleryPick());
		assertTrue(prefs().getString("card_photo", "").endsWith(".png"));

		// Saving updates the name shown on the card; the server is read only after the share
		// below.
		activity.findViewById(R.id.card_save).performClick();
		assertEquals("张三", ((TextView) activity.findViewById(R.id.txt_contact_name)).getText().toString());
		activity.findViewById(R.id.card_spinner).performClick();
		TestSupport.popupItem(R.id.card_share).performClick();
		TestSupport.pressDialogButton(R.id.positiveButton);
		// card_text2 is the toast for a successful share.
		assertEquals(app().getString(R.string.card_text2), ShadowToast.getTextOfLatestToast());

		// uploadedCard is keyed by the account number, which is also the uploaded mobile1.
		Map<String, String> card = server.uploadedCard("13800138000");
		assertEquals("张三", card.get("name"));
		assertEquals("经理", card.get("post"));
		assertEquals("13800138000", card.get("mobile1"));
		assertEquals("13912345678", card.get("mobile2"));
		assertEquals("", card.get("mobile3"));
		// The logo is checked only for being non-empty.
		assertTrue(card.get("logo").length() > 0);

		// A server that cannot be reached is told.
		server.stop();
		activity.findViewById(R.id.card_spinner).performClick();
		TestSupport.popupItem(R.id.card_share).performClick();
		TestSupport.pressDialogButton(R.id.positiveButton);
		assertEquals(app().getString(R.string.card_no), ShadowToast.getTextOfLatestToast());
	}
}
