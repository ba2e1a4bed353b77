/*
 * Stands for one token by its slot and holds the device handle that open obtains and close clears.
 * Each action hands this token to the shared access manager, so the native layer can read its slot
 * or handle. Id, hardware-id and key queries check first that the token is open. Key handles come
 * back as numbers and are wrapped in AES keys bound to this token and manager.
 */
package com.valsato.bosch.plugin.unitoken.apiwrapper;

import java.util.ArrayList;
import java.util.List;

public class Token {

	private final TokenApiAccessManager api;

	private final long slotId;
	/**
	 * Null until open succeeds, and null again once close succeeds; checkOpenend tests exactly
	 * this.
	 */
	private Long handle;

	public Token(final TokenApiAccessManager api, final long slotId) {
		this.api = api;
		this.slotId = slotId;
	}

	// ***********
	// * ACTIONS *
	// ***********

	public void open() throws TokenApiException {
		handle = api.openDevice(this);
	}

	public void close() throws TokenApiException {
		api.closeDevice(this);
		// Cleared only after closeDevice returns, so if closing throws, the token still counts as
		// open.
		handle = null;
	}

	public void logon(final long userLevel, final String pin) throws TokenApiException {
		api.logon(this, userLevel, pin);
	}
	
	public void logoff() throws TokenApiException {
		api.logoff(this);
	}

	// *****************
	// * RETRIEVE DATA *
	// *****************

	long getSlotId() {
		return slotId;
	}

	public String getId() throws TokenApiException {
		checkOpenend();
		
		return api.getId(this);
	}
	
	private void checkOpenend() throws TokenApiException {
		if (handle == null) {
			throw new TokenApiException("You need to open the device first");
		}
	}

	public long getHardwareId() throws TokenApiException {
		checkOpenend();
		
		return api.getHardwareId(this);
	}

	/**
	 * Unboxes the handle, so calling it before open throws NullPointerException; the checked
	 * getters test the handle first to avoid this.
	 */
	long getHandle() {
		return handle;
	}

	public List<AesKey> getAesKeys() throws TokenApiException {
		checkOpenend();

		return createKeyList(api.getAesKeyHandles(this));
	}
	
	public AesKey getAesKey(final int keySlot) throws TokenApiException {
		checkOpenend();
		
		// For keySlot 2 the manager returns handles for slots 0, 1 and 2; a slot at or past the
		// token's key count fails in the native layer instead.
		final List<AesKey> keys = createKeyList(api.getAesKeyHandles(this, keySlot));
		
		if (keys == null || keys.size() < keySlot) {
			throw new TokenApiException("No key available for slot '" + keySlot + "'");
		} else {
			// The returned list holds the keys of all slots up to the requested one, so the
			// last key belongs to the requested slot
			return keys.get(keys.size() - 1);
		}
	}

	private List<AesKey> createKeyList(final List<Long> handles) {
		final List<AesKey> result = new ArrayList<>();
		handles.forEach(element -> result.add(new AesKey(api, this, element)));
		
		return result;
	}

	// *******
	// * SET *
	// *******
	
	public void setLedState(final boolean on) throws TokenApiException {
		api.setLed(this, on);
	}

	@Override
	public String toString() {
		return "Token{" + "slotId=" + slotId + ", handle=" + handle + '}';
	}

}
