package com.valsato.bosch.plugin.unitoken.apiwrapper;

/**
 * Base for keys held on a token. The handle is only meaningful together with its token, and
 * encrypt and decrypt go through the access manager, which runs every native call on its single
 * accessor thread.
 */
public abstract class AbstractKey {

	/**
	 * A token can have multiple keys, so this key's identifier is called a handle instead of a
	 * slot. It's only valid for one specific token.
	 */
	private final long handle;
	
	private final Token token;
	
	private final TokenApiAccessManager api;

	AbstractKey(final TokenApiAccessManager api, final Token token,
			final long handle) {
		this.handle = handle;
		this.token = token;
		this.api = api;
	}

	long getHandle() {
		return handle;
	}
	
	Token getToken() {
		return token;
	}

	TokenApiAccessManager getApi() {
		return api;
	}
	
	public abstract byte[] decrypt(final byte[] encrypted) throws TokenApiException;
	
	public abstract byte[] encrypt(final byte[] plain) throws TokenApiException;
	
	
}
