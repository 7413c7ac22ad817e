package com.obtatec.gamehall.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServer;

/** The answers every manager reads: the body, "fail" for a refusal, "ERROR_EXCEPTION" for no answer. */
@RunWith(RobolectricTestRunner.class)
public class GNNetDataHelperTest {

	@Test
	public void answersBodyRefusalOrNoAnswer() {
		StubServer.start();
		GNNetDataHelper helper = new GNNetDataHelper();
		String url = GNReadPropertyFile.getPropertyUrl("URL_WELCOMEIP_ADDR");
		assertTrue(helper.getDownLoadGameInfo(url).startsWith("{"));
		StubServer.refuseArea("*");
		try {
			assertEquals("fail", helper.getDownLoadGameInfo(url));
		} finally {
			StubServer.clearRefusedAreas();
		}
		assertEquals("ERROR_EXCEPTION", helper.getDownLoadGameInfo("http://127.0.0.1:1/api/welcome"));
	}

	@Test
	public void staticInfoStartsAQueryOrGoesOnWithOne() {
		GNNetDataHelper helper = new GNNetDataHelper();
		assertTrue(helper.getStaticInfo(RuntimeEnvironment.getApplication(), false).startsWith("?version="));
		assertTrue(helper.getStaticInfo(RuntimeEnvironment.getApplication(), true).startsWith("&version="));
	}
}
