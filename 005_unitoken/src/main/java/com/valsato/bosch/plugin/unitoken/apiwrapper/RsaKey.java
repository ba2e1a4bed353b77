/*
 * Routes to the manager's RSA jobs like the AES key does, but input must be 128 or 256 bytes, and
 * the output buffer matches that length.
 */
package com.valsato.bosch.plugin.unitoken.apiwrapper;

public class RsaKey extends AbstractKey {

	public RsaKey(TokenApiAccessManager api, Token token, long handle) {
		super(api, token, handle);
	}

	@Override
	public byte[] decrypt(final byte[] encrypted) throws TokenApiException {
		return getApi().rsaDecrypt(getToken(), this, encrypted);
	}

	@Override
	public byte[] encrypt(final byte[] plain) throws TokenApiException {
		return getApi().rsaEncrypt(getToken(), this, plain);
	}
}
