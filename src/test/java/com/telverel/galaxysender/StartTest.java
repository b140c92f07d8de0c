/*
 * Checks that the manifest's application is MainApplication, that it is stored in
 * Global.m_AppContext, and that the lower-cased app name equals Global.idGalaxySender.
 */
package com.telverel.galaxysender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** The manifest's application starts, and under the title that prepares screen capture. */
	@Test
	public void applicationStartsAsTheSenderThatCaptures() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
		assertEquals(RuntimeEnvironment.getApplication(), Global.m_AppContext);
		// toLowerCase makes the match ignore the name's capitals.
		assertEquals(Global.idGalaxySender, Global.m_AppContext.getString(R.string.app_name).toLowerCase());
	}
}
