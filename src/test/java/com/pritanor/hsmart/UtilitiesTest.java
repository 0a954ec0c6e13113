/*
 * Checks three behaviours of Utilities against the loaded settings. Encrypted text must round-trip
 * through decrypt and need no URL escaping. Decrypt must refuse text it did not produce, throwing
 * IllegalArgumentException. isValidGateway must accept only configured gateway ids.
 */
package com.pritanor.hsmart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UtilitiesTest {

	/**
	 * Utilities reads the loaded settings, so they are loaded once before any test.
	 */
	@BeforeAll
	static void load() throws Exception {
		HsmartTestSupport.loadConfig();
	}

	@Test
	void encryptionRoundTripsAndTravelsInAUrl() {
		String text = "{\"ref_id\":\"17000_557\",\"message\":\"h\u00e9llo w\u00f6rld +%&=?/\"}";
		String encrypted = Utilities.encrypt(text);
		// URLEncoder leaves a string unchanged only when it holds no characters that need
		// escaping, so the ciphertext can go into a query string as is.
		assertEquals(encrypted, URLEncoder.encode(encrypted, StandardCharsets.UTF_8));
		assertNotEquals(text, encrypted);
		assertEquals(text, Utilities.decrypt(encrypted));
	}

	@Test
	void decryptionRefusesTextItDidNotMake() {
		String encrypted = Utilities.encrypt("ref_id#KV#1");
		// Swaps the last two characters for a pair that surely differs: BB when the text ends in
		// A, otherwise AA.
		String tampered = encrypted.substring(0, encrypted.length() - 2) + (encrypted.endsWith("A") ? "BB" : "AA");
		assertThrows(IllegalArgumentException.class, () -> Utilities.decrypt(tampered));
		assertThrows(IllegalArgumentException.class, () -> Utilities.decrypt("ref_id#KV#1"));
		assertThrows(IllegalArgumentException.class, () -> Utilities.decrypt("abc"));
	}

	@Test
	void onlyConfiguredGatewaysAreValid() {
		assertTrue(Utilities.isValidGateway("557"));
		assertTrue(Utilities.isValidGateway("566"));
		assertFalse(Utilities.isValidGateway("999"));
		assertFalse(Utilities.isValidGateway(null));
		// The gid that gateway 557's callback carries is refused as a gateway id.
		assertFalse(Utilities.isValidGateway("JAVmqaNDB1"));
	}
}
