/*
 * Encrypts and decrypts text with AES-GCM under a key derived from a configured passphrase, and
 * checks gateway ids against the configured gateway list. encrypt and decrypt share the same key
 * derivation and IV-first byte layout, so decrypt can read back what encrypt produced as long as
 * the configured key string stays the same.
 */
package com.pritanor.hsmart;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Payload encryption (AES-GCM, keyed by misc/encryption/key in application.xml)
 * and gateway checks shared by the receivers and the consumers.
 */
public class Utilities {

	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	private Utilities() {
	}

	/**
	 * The key is the first 16 bytes of the SHA-256 digest of the configured string's UTF-8 bytes,
	 * which gives AES-128. It is derived again on every call instead of being cached.
	 */
	private static SecretKeySpec key() throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256")
				.digest(AppConstants.getConfigString("misc/encryption/key").getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	/**
	 * Encrypts the text into URL-safe Base64 (IV followed by the cipher text).
	 */
	public static String encrypt(String plainText) {
		try {
			// Each call uses a fresh random 12-byte IV, because GCM must never reuse an IV under
			// the same key.
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			// Bytes 0 to 11 are the IV and the rest is cipher text with the 16-byte tag that
			// doFinal appends. For example, 5 bytes of plain text give 12 + 5 + 16 = 33 bytes,
			// which encode to 44 Base64 characters.
			return Base64.getUrlEncoder().withoutPadding()
					.encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("ENCRYPTION_ERROR:" + e.getMessage(), e);
		}
	}

	/**
	 * Decrypts what {@link #encrypt(String)} made; any other text is refused
	 * with an IllegalArgumentException.
	 */
	public static String decrypt(String encryptedText) {
		try {
			byte[] data = Base64.getUrlDecoder().decode(encryptedText.trim());
			// Valid input is at least 28 bytes, the IV plus the tag. Input of 13 to 27 bytes
			// passes this check but fails the tag check in doFinal.
			if (data.length <= IV_LENGTH) {
				throw new IllegalArgumentException("DECRYPTION_ERROR:input too short");
			}
			Cipher cipher = Cipher.getInstance(CIPHER);
			// The first 12 bytes are read back as the IV. doFinal verifies the tag, so a wrong key
			// or altered bytes raise AEADBadTagException, which is rethrown below as
			// IllegalArgumentException.
			cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("DECRYPTION_ERROR:" + e.getMessage(), e);
		}
	}

	public static Boolean isValidGateway(String gatewayId) {
		// A null id gives false. String.valueOf lets a configured entry of any type match its text
		// form.
		return gatewayId != null && AppConstants.getGateways().stream().anyMatch(g -> gatewayId.equals(String.valueOf(g)));
	}
}
