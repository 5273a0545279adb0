/*
 * Feeds hand-written XML replies to VersionMananger.getUri through an in-memory UTF-8 stream and
 * checks which element's text comes back.
 */
package com.cn21.android.cloudaddressbook.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The version reply: a download address wins over any update element. */
@RunWith(RobolectricTestRunner.class)
public class VersionManangerTest {

	private static String uri(String reply) throws Exception {
		return VersionMananger.getUri(new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void theFirstDownloadWinsElseTheLastUpdate() throws Exception {
		// Update elements before and after the two downloads make no difference; the first
		// download's address is returned.
		assertEquals("http://a/x.apk", uri("<response><update>0</update><download>http://a/x.apk</download>"
				+ "<download>http://b/y.apk</download><update>1</update></response>"));
		assertEquals("1", uri("<response><update>0</update><update>1</update></response>"));
		// A reply with neither element gives null.
		assertNull(uri("<response><result>0</result></response>"));
	}
}
