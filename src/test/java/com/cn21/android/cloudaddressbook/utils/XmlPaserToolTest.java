/*
 * Checks how XmlPaserTool.getCloudContactFile filters parsed files by share_type. The result
 * depends on two static flags, MainActivity.guest and CloudActivity.cloudSearchContact, which
 * parse sets before each call.
 */
package com.cn21.android.cloudaddressbook.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cn21.android.cloudaddressbook.model.CloudContactFileBean;
import com.cn21.android.cloudaddressbook.ui.CloudActivity;
import com.cn21.android.cloudaddressbook.ui.MainActivity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A guest sees only public files: type 2 in the list, types 2 and 5 in a search. */
@RunWith(RobolectricTestRunner.class)
public class XmlPaserToolTest {
	private static final String REPLY = "<response>"
			+ "<file><id>1</id><name>私有</name><share_type>1</share_type></file>"
			+ "<file><id>2</id><name>公开</name><share_type>2</share_type></file>"
			+ "<file><id>5</id><name>可搜索</name><share_type>5</share_type></file></response>";

	/**
	 * Sets the static flags first because the parser reads them while parsing. It returns the file
	 * ids that survive, in document order.
	 */
	private static List<String> parse(int guest, boolean search) throws Exception {
		MainActivity.guest = guest;
		CloudActivity.cloudSearchContact = search;
		List<String> ids = new ArrayList<String>();
		for (CloudContactFileBean bean : XmlPaserTool.getCloudContactFile(
				new ByteArrayInputStream(REPLY.getBytes(StandardCharsets.UTF_8)))) {
			ids.add(bean.getFileId());
		}
		return ids;
	}

	@Test
	public void guestsListTypeTwoAndFindTypesTwoAndFive() throws Exception {
		assertEquals(Arrays.asList("2"), parse(0, false));
		assertEquals(Arrays.asList("2", "5"), parse(0, true));
		// The parse itself clears the search flag, so a search filter applies to one parse only.
		assertFalse(CloudActivity.cloudSearchContact);
		// With guest set to 1, no file is filtered out.
		assertEquals(Arrays.asList("1", "2", "5"), parse(1, false));
	}
}
