package com.selretec.travelloadv3.utils;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Util Class Encrypt helper for the login.
 */
public class Encrypt {

	/** Logging Tag. */
	private static final String TAG = "travelload.Encrypt";

	/** Random source for salts. */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Pads a number with zeros up to a certain length. Warning only correctly
	 * working with non-negative numbers!
	 *
	 * @param number
	 *            number to pad.
	 * @param length
	 *            the desired length of the padded string
	 * @return A string, filled up with zeros if needed
	 */
	public static String padZeros(String number, int length) {
		while (number.length() < length) {
			number = "0" + number;
		}
		return number;
	}

	/**
	 * This function uses the MD5 algorithm to calculate a checksum of the input
	 * string
	 *
	 * @param raw
	 *            String to encrypt.
	 * @return Encrypted string.
	 */
	public static String md5(String raw) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(raw.getBytes("UTF-8"));
			byte[] result = digest.digest();

			StringBuffer hexString = new StringBuffer();
			for (byte aResult : result) {
				String s = Integer.toHexString(0xFF & aResult);
				hexString.append(padZeros(s, 2));
			}

			return hexString.toString();
		} catch (Throwable t) {
			throw new IllegalStateException(t);
		}
	}

	/**
	 * This is only a helper encrypt function.
	 *
	 * @param plain
	 *            Input String for encryption.
	 * @return Encrypted input String.
	 */
	public static String encryptString(String plain) {
		StringBuffer checksum = new StringBuffer();

		for (int i = 0; i < 10; ++i) {
			checksum.append(RANDOM.nextDouble());
		}

		String salt = md5(checksum.toString()).substring(0, 2);
		return md5(salt + plain).substring(0, 30) + salt;
	}

	/**
	 * This method checks if the password is correct.
	 *
	 * @param plain
	 *            Plain password.
	 * @param encrypted
	 *            Encrypted password.
	 * @return True if the plain password and the encrypted input are equals.
	 */
	public static boolean validateEncryption(String plain, String encrypted) {
		if (plain != null && encrypted != null && encrypted.length() == 32) {
			String salt = encrypted.substring(30);
			String test = md5(salt + plain).substring(0, 30);
			return test.equals(encrypted.substring(0, 30));
		} else {
			return false;
		}
	}
}
