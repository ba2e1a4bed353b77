package com.valsato.bosch.plugin.unitoken.apiwrapper;

import UniTokenPRO.UniTokenPROObj;

import com.valsato.dart2.framework.util.Version;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Thin wrapper around the native UniToken PRO library.
 */
class NativeTokenApiWrapper {

	/**
	 * Divisor that splits the packed library version into major and minor parts.
	 */
	private static final int UNSIGNED_BYTE_MAX = 256; // 2^8

	/**
	 * This adapter basically exposes the native UniToken API.
	 */
	private final UniTokenPROObj libraryHandle;

	/**
	 * Loads the native library with the security manager temporarily removed.
	 */
	NativeTokenApiWrapper() {
		// Saved first, so the finally block restores the original manager even if creating the
		// native object throws.
		final SecurityManager securityManager = System.getSecurityManager();

		try {
			System.setSecurityManager(null); // use no security restrictions for the call
			libraryHandle = new UniTokenPROObj();
		} finally {
			System.setSecurityManager(securityManager);
		}
	}

	void initialize() throws TokenApiException {
		handleErrors(libraryHandle.UT__Initialize());
	}

	/**
	 * Get the version of the native library. The library returns a single value that is decoded
	 * as {@code major * 256 + minor}.
	 * 
	 * @return the version numbers as major.minor.0.
	 */
	Version getLibraryVersion() {
		final long version = libraryHandle.UT__GetLibraryVersion();

		// Example: a packed value of 515 gives 515 / 256 = 2 as major and 515 % 256 = 3 as minor,
		// so the version is 2.3.0.
		final long majorVersion = (version / UNSIGNED_BYTE_MAX);
		final long minorVersion = (version % UNSIGNED_BYTE_MAX);

		return new Version(new Integer[] { (int) majorVersion, (int) minorVersion, 0 });
	}

	TokenListApiData getTokenList() throws TokenApiException {
		// tokenCount is passed in as the capacity of slotIdList, and its first entry is read back
		// afterwards as the number of tokens.
		final int bufferSize = 32;

		final long[] slotIdList = new long[bufferSize];
		final long[] tokenCount = new long[] { bufferSize };

		handleErrors(libraryHandle.UT__GetTokenList(slotIdList, tokenCount));

		// The array is passed on at its full length of 32, so callers must bound any iteration by
		// the count.
		return new TokenListApiData((int) tokenCount[0], slotIdList);
	}

	long openDevice(final Token token) throws TokenApiException {
		// Single-element arrays act as out-parameters for the native call. This pattern repeats in
		// the methods below.
		final long[] handle = new long[1];

		handleErrors(libraryHandle.UT__OpenDevice(token.getSlotId(), handle));

		return handle[0];
	}

	/**
	 * Log on to the token. The pin is converted with ISO-8859-1 and padded with zeros to 1024
	 * bytes.
	 * 
	 * @param token a connected dongle.
	 * @param userLevel the user level.
	 * @param pin the pin of the user.
	 * @throws TokenApiException if the pin cannot be converted or the logon fails.
	 */
	void logon(final Token token, final long userLevel, final String pin)
			throws TokenApiException {
		byte[] paddedPin;

		try {
			// copyOf pads a shorter pin with zero bytes and cuts a longer one at 1024. Characters
			// outside ISO-8859-1 are encoded as '?'. A null pin throws NullPointerException.
			paddedPin = Arrays.copyOf(pin.getBytes("ISO-8859-1"), 1024); // expand only to 1024
		} catch (UnsupportedEncodingException ex) {
			throw new TokenApiException("Pin cannot be converted", ex);
		}

		handleErrors(libraryHandle.UT__Logon(token.getHandle(), userLevel, paddedPin));
	}

	String getId(final Token token) throws TokenApiException {
		byte[] tokenId = new byte[32];

		handleErrors(libraryHandle.UT__GetID(token.getHandle(), tokenId));

		// Decoded with the platform default charset. trim removes the trailing zero bytes, since
		// they count as whitespace for trim.
		return new String(tokenId).trim();
	}

	long getHardwareId(final Token token) throws TokenApiException {
		final long[] hwid = new long[1];

		handleErrors(libraryHandle.UT__GetHID(token.getHandle(), hwid));

		return hwid[0];
	}
	
	long getAesKeyCount(final Token token) throws TokenApiException {
		long[] keyCountPointer = new long[1];
		keyCountPointer[0] = 0;
		
		handleErrors(libraryHandle.UT__AESGetKeyCount(token.getHandle(), keyCountPointer));
		
		return keyCountPointer[0];
	}

	/**
	 * Get keys for slots below or equal to {@code maxKeySlot}.
	 * 
	 * @param token
	 * @param maxKeySlot
	 * @return Key handles for specified key slots.
	 * 
	 * @throws TokenApiException
	 */
	List<Long> getAesKeyHandles(final Token token, long maxKeySlot) throws TokenApiException {
		// The result holds maxKeySlot + 1 handles: one from the first-handle call, then one per
		// next-handle call. For example, maxKeySlot 2 yields three handles.
		final long keyCount = getAesKeyCount(token);

		// Slots run from 0 to keyCount - 1. A negative maxKeySlot passes this check, skips the
		// loop, and returns only the first handle.
		if (maxKeySlot >= keyCount) {
			throw new TokenApiException("Given key slot '" + maxKeySlot + "' is out of range. "
					+ "Token '" + token + "' does only contain " + keyCount + " AES keys.");
		}

		LinkedList<Long> result = new LinkedList<>();
		long[] keyHandlePointer = new long[1];

		// Order matters: every next-handle call continues the enumeration that this first-handle
		// call starts.
		handleErrors(libraryHandle.UT__AESGetFirstKeyHandle(token.getHandle(), keyHandlePointer));
		long keyHandle = keyHandlePointer[0];
		result.add(keyHandle);

		for (int currentKeySlot = 1; currentKeySlot <= maxKeySlot; currentKeySlot++) {
			handleErrors(libraryHandle.UT__AESGetNextKeyHandle(token.getHandle(), keyHandlePointer));
			keyHandle = keyHandlePointer[0];
			result.add(keyHandle);
		}

		return result;
	}

	byte[] aesEncrypt(final Token token, final AesKey key, final byte[] plain)
			throws TokenApiException {
		// Exactly one 16-byte block is accepted.
		if (plain.length != 16) {
			throw new IllegalArgumentException("Maximum length of plain data is 16 byte");
		}
		
		byte[] encryptedData = new byte[16];
		long[] encryptedDataLength = new long[1];
		encryptedDataLength[0] = 0;

		handleErrors(libraryHandle.UT__AESEncrypt(token.getHandle(), key.getHandle(), plain,
				plain.length, encryptedData, encryptedDataLength));
		
		// The native call reports how many of the 16 output bytes it wrote. Only that prefix is
		// returned, so a reported 0 gives an empty array.
		final int encryptedLength = (int) encryptedDataLength[0];
		return Arrays.copyOfRange(encryptedData, 0, encryptedLength);
	}

	byte[] aesDecrypt(final Token token, final AesKey key, final byte[] encryptedData)
			throws TokenApiException {
		if (encryptedData.length != 16) {
			throw new IllegalArgumentException(
					"Maximum length of encrypted data is 16 byte");
		}
		
		byte[] decryptedData = new byte[16];
		long[] decryptedDataLength = new long[1];
		decryptedDataLength[0] = 0;
		
		handleErrors(libraryHandle.UT__AESDecrypt(token.getHandle(), key.getHandle(), encryptedData,
			encryptedData.length, decryptedData, decryptedDataLength));
		
		final int decryptedLength = (int) decryptedDataLength[0];
		return Arrays.copyOfRange(decryptedData, 0, decryptedLength);
	}
	
	byte[] rsaEncrypt(final Token token, final RsaKey key, final byte[] plain)
			throws TokenApiException {
		final int dataLength = determineDataLengthRsaJob(plain);
		
		byte[] encryptedData = new byte[dataLength];
		long[] encryptedDataLength = new long[1];
		encryptedDataLength[0] = 0;

		handleErrors(libraryHandle.UT__RSAPubKeyEncrypt(token.getHandle(), key.getHandle(), plain,
				dataLength, encryptedData, encryptedDataLength));
		
		final int encryptedLength = (int) encryptedDataLength[0];
		return Arrays.copyOfRange(encryptedData, 0, encryptedLength);
	}
	
	byte[] rsaDecrypt(final Token token, final RsaKey key, final byte[] encryptedData)
			throws TokenApiException {
		final int dataLength = determineDataLengthRsaJob(encryptedData);
		
		byte[] decryptedData = new byte[dataLength];
		long[] decryptedDataLength = new long[1];
		decryptedDataLength[0] = 0;
		
		handleErrors(libraryHandle.UT__RSAPriKeyDecrypt(token.getHandle(), key.getHandle(), encryptedData,
			dataLength, decryptedData, decryptedDataLength));

		final int decryptedLength = (int) decryptedDataLength[0];
		return Arrays.copyOfRange(decryptedData, 0, decryptedLength);
	}
	
	/**
	 * Maps the input length to the length passed to the native call, which is also the size of
	 * its output buffer: 128 or 256. Any other length throws IllegalArgumentException.
	 */
	private int determineDataLengthRsaJob(byte[] encryptedData) {
		int dataLength;
		
		// Data is processed in blocks of either 128 or 256 bytes
		if (encryptedData.length == 128) {
			dataLength = 128;
		} else {
			if (encryptedData.length != 256) {
				throw new IllegalArgumentException(
						"Encrypted data has to have a length of either 128 or 256 bytes");
			}
			dataLength = 256;
		}
		return dataLength;
	}

	void closeDevice(final Token token) throws TokenApiException {
		handleErrors(libraryHandle.UT__CloseDevice(token.getHandle()));
	}

	void logoff(final Token token) throws TokenApiException {
		handleErrors(libraryHandle.UT__Logoff(token.getHandle()));
	}

	void setLed(final Token token, final boolean on) throws TokenApiException {
		// The native LED call takes 1 for on and 0 for off.
		final byte state = (on ? (byte) 0x01 : (byte) 0x00);

		handleErrors(libraryHandle.UT__LED(token.getHandle(), state));
	}

	/**
	 * The native API returns 0 if successful and an error code if not.
	 * 
	 * @param returnCode the API return code.
	 * @throws TokenApiException if function call isn't successful.
	 */
	private void handleErrors(final long returnCode) throws TokenApiException {
		if (returnCode != 0) {
			throw TokenApiException.fromCode(returnCode);
		}
	}

}
