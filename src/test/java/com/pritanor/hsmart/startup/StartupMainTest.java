/*
 * Runs startup.Main in a separate JVM and checks its effect and output. With working settings it
 * sets the shared ref id counter to its start time and exits with 0; with broken settings it
 * reports the error instead. runWithSettings builds a temporary copy of the settings directory and
 * points hsmart-config-path at it only for the length of one run.
 */
package com.pritanor.hsmart.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritanor.hsmart.AppConstants;
import com.pritanor.hsmart.HsmartTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class StartupMainTest {

	@Test
	void setsTheRefIdCounterToTheStartTimeAndExits() throws Exception {
		// The counter must lie between the times, in milliseconds, read just before and just after
		// the run.
		long before = System.currentTimeMillis();
		String[] run = HsmartTestSupport.runInNewJvm(Main.class, 60);
		long after = System.currentTimeMillis();
		assertEquals("0", run[0], run[1]);
		HsmartTestSupport.loadConfig();
		long counter = AppConstants.refIdCounter().get();
		assertTrue(counter >= before && counter <= after, "counter " + counter);
		assertTrue(run[1].contains("Set counter to :" + counter), run[1]);
	}

	/** Runs startup.Main with a copy of the settings: application.xml as the edit makes it, the status codes or none. */
	static String runWithSettings(String from, String to, boolean statusCodes) throws Exception {
		String config = System.getProperty("hsmart-config-path");
		Path copy = Files.createTempDirectory("hsmart-config");
		// Only application.xml is rewritten, with each from replaced by to. Replacing the empty
		// string with itself leaves the file unchanged.
		Files.writeString(copy.resolve("application.xml"), Files.readString(Path.of(config, "application.xml")).replace(from, to));
		if (statusCodes) {
			Files.copy(Path.of(config, "application_status_codes.xml"), copy.resolve("application_status_codes.xml"));
		}
		System.setProperty("hsmart-config-path", copy.toString());
		try {
			return HsmartTestSupport.runInNewJvm(Main.class, 20)[1];
		} finally {
			// This restores the original path even if the run fails, so later tests read the real
			// settings.
			System.setProperty("hsmart-config-path", config);
		}
	}

	@Test
	void reportsSettingsItCannotStartWith() throws Exception {
		// With unchanged settings but no status codes file, startup must report STATUS_CODES_ERROR
		// and stop before setting the counter.
		String noStatusCodes = runWithSettings("", "", false);
		assertTrue(noStatusCodes.contains("STATUS_CODES_ERROR") && !noStatusCodes.contains("Set counter to"), noStatusCodes);
		// Pointing the broker at port 5999 makes the connection fail, so the initialization error
		// must be logged and the connection success line must not appear.
		String noBroker = runWithSettings("<port>5672</port>", "<port>5999</port>", true);
		assertTrue(noBroker.contains("HSMART application initialization error"), noBroker);
		assertFalse(noBroker.contains("RabbitMQ connection initialized"), noBroker);
	}
}
