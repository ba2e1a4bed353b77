/*
 * Binds one AES key handle to its token and manager, so encrypt and decrypt each run as a single
 * manager job; input must be exactly 16 bytes.
 */
package com.valsato.bosch.plugin.unitoken.apiwrapper;

public class AesKey extends AbstractKey {
	
	AesKey(final TokenApiAccessManager api, final Token token, final long keyhandle) {
		super(api, token, keyhandle);
	}

	@Override
	public byte[] decrypt(final byte[] encrypted) throws TokenApiException {
		return getApi().aesDecrypt(getToken(), this, encrypted);
	}

	@Override
	public byte[] encrypt(final byte[] plain) throws TokenApiException {
		return getApi().aesEncrypt(getToken(), this, plain);
	}
}
