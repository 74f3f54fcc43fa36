/*
 * Checks, under Robolectric, that XMLUtil turns a seal-list reply into a SealList that keeps the
 * seals in document order with their ids and names. It also checks that seal fields found outside
 * any seal element give null from both parsers.
 */
package com.mivevio.dj.sign.util;

import static org.junit.Assert.*;

import com.mivevio.dj.sign.entity.SealList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMLUtilTest {

	@Test
	public void readsSealListOnAndroidHost() {
		SealList sl = XMLUtil.parseGetSealList("<root><hasError>0</hasError><seal><sealId>7</sealId>"
				+ "<sealName>a</sealName></seal><seal><sealId>8</sealId><sealName>b</sealName></seal></root>");
		assertEquals("0", sl.hasError);
		assertEquals(2, sl.seallist.size());
		assertEquals("8", sl.seallist.get(1).sealId);
		assertEquals("b", sl.seallist.get(1).sealName);
	}

	@Test
	public void sealFieldOutsideSealGivesNull() {
		// A sealId with no enclosing seal element makes the whole parse return null, not an empty
		// list.
		assertNull(XMLUtil.parseGetSealList("<root><sealId>7</sealId></root>"));
		assertNull(XMLUtil.parseSealVerify("<root><cert_id>1</cert_id></root>"));
	}
}
