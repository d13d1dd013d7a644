package com.galmerio.pdf.common;

/**
 * This object implements the encryption algorithm used by string objects in
 * PDF.
 * 
 */
final class StringCipher {
	/**
	 * Generates the next byte of the keystream and updates the cipher state.
	 * 
	 * @param i
	 *            non-local variable used in the cipher processing
	 * @param j
	 *            non-local variable used in the cipher processing
	 * @param S
	 *            non-local variable used in the cipher processing
	 * @return key byte
	 */
	static byte nextKeyByte(int[] i, int[] j, byte[] S) {
		int t;
		i[0] = (i[0] + 1) & 0xff;
		j[0] = (j[0] + (int) S[i[0]]) & 0xff;
		S[i[0]] = (byte) ((int) S[i[0]] ^ (int) S[j[0]]);
		S[j[0]] = (byte) (S[i[0]] ^ S[j[0]]);
		S[i[0]] = (byte) (S[i[0]] ^ S[j[0]]);
		t = (int) (S[i[0]] + S[j[0]]) & 0xff;
		return S[t];
	} // end of nextKeyByte method

	/**
	 * Decrypts a string by applying the keystream to it.
	 * 
	 * @param str
	 *            The encrypted string
	 * @return The decrypted string, or null if the string is null
	 */
	public static String decrypt(String str) {
		String strTemp;

		if (str == null)
			return null;

		strTemp = applyKeystream(str);
		return strTemp;
	}

	/**
	 * Generate keystream and exclusive-or that with the string to
	 * encrypt/decrypt.
	 * 
	 * @return a modified version of the string.
	 */
	static String applyKeystream(String str) {
		String strTemp;
		int[] keyIndex = { 0 };
		int[] cyphIndex = { 0 };
		byte[] keyState = {};

		strTemp = new String();
		for (int i = 0; i < str.length(); i++) {
			strTemp += String.format("", (byte) (str.charAt(i) ^ nextKeyByte(
					keyIndex, cyphIndex, keyState)));
		} // end of for loop
		return strTemp;
	} // end of applyKeystream method
} // end of StringCipher class
