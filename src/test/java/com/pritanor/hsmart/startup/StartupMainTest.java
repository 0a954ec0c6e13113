package com.pritanor.hsmart.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritanor.hsmart.AppConstants;
import com.pritanor.hsmart.HsmartTestSupport;

import org.junit.jupiter.api.Test;

class StartupMainTest {

	@Test
	void setsTheRefIdCounterToTheStartTimeAndExits() throws Exception {
		long before = System.currentTimeMillis();
		String[] run = HsmartTestSupport.runInNewJvm(Main.class, 60);
		long after = System.currentTimeMillis();
		assertEquals("0", run[0], run[1]);
		HsmartTestSupport.loadConfig();
		long counter = AppConstants.refIdCounter().get();
		assertTrue(counter >= before && counter <= after, "counter " + counter);
		assertTrue(run[1].contains("Set counter to :" + counter), run[1]);
	}
}
