/*
 * Checks the answers GNNetDataHelper gives. getDownLoadGameInfo returns a server's body, or the
 * string ERROR_EXCEPTION when the address cannot be reached. A statistics request keeps a value
 * containing spaces intact. getStaticInfo's version query starts with "?" or "&" depending on its
 * flag.
 */
package com.obtatec.gamehall.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtatec.gamehall.AppHost;
import com.obtatec.gamehall.logic.statistic.LoginStatistic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServer;

/** The answers every manager reads ("fail" for a refusal is taken by the tips route's test). */
@RunWith(RobolectricTestRunner.class)
public class GNNetDataHelperTest {

	@Test
	public void answersTheBodyOrErrorExceptionWhenNothingAnswers() {
		StubServer.start();
		GNNetDataHelper helper = new GNNetDataHelper();
		assertTrue(helper.getDownLoadGameInfo(GNReadPropertyFile.getPropertyUrl("URL_WELCOMEIP_ADDR")).startsWith("{"));
		// No server answers at this address, so the call returns the error string instead of
		// throwing.
		assertEquals("ERROR_EXCEPTION", helper.getDownLoadGameInfo("http://127.0.0.1:1/api/welcome"));
	}

	@Test
	public void aSpaceInAStatisticsValueReachesTheServerWithTheRestOfTheQuery() {
		StubServer.start();
		new LoginStatistic(RuntimeEnvironment.getApplication()).statistic("Twitter user 6948b68a", "1");
		// The report goes out in the background, so the recorded query is waited for; finding both
		// fields in one query shows the spaces did not cut it short.
		AppHost.waitUntil("the login statistic", () -> StubServer.received("/stat/login").stream()
				.anyMatch(q -> q.contains("username=Twitter user 6948b68a") && q.contains("logined=1")));
	}

	@Test
	public void staticInfoStartsAQueryOrGoesOnWithOne() {
		GNNetDataHelper helper = new GNNetDataHelper();
		// With false the result starts a new query with "?"; with true it continues an existing
		// query with "&".
		assertTrue(helper.getStaticInfo(RuntimeEnvironment.getApplication(), false).startsWith("?version="));
		assertTrue(helper.getStaticInfo(RuntimeEnvironment.getApplication(), true).startsWith("&version="));
	}
}
