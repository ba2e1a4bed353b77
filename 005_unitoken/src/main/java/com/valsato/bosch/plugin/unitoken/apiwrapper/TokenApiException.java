/*
 * Signals token API failures; fromCode turns a native return code into a message looked up in a
 * resource bundle, while getErrorCode still returns the full code.
 */
package com.valsato.bosch.plugin.unitoken.apiwrapper;

import com.valsato.dart2.framework.util.i18n.Utf8ResourceBundle;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenApiException extends Exception {
	private static final long serialVersionUID = 1468160089000881232L;

	private static final Logger LOGGER = LoggerFactory.getLogger(TokenApiException.class);

	/**
	 * Stays 0 unless the exception is built from an API code, so 0 here means no native code came
	 * with it.
	 */
	private long errorCode = 0;

	public TokenApiException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public TokenApiException(final String message) {
		super(message);
	}

	public TokenApiException(final String message, final long apiErrorCode) {
		super(message);
		this.errorCode = apiErrorCode;
	}

	public long getErrorCode() {
		return errorCode;
	}

	public static TokenApiException fromCode(final long apiCode) {
		final ResourceBundle rb = new Utf8ResourceBundle(
				"com/valsato/bosch/plugin/unitoken/apiwrapper/TokenApiErrorCodes", Locale.ROOT);
		
		// Only the low 16 bits select the key: 0x1234ABCD gives token.returncode.0x0000ABCD, while
		// errorCode keeps the full value.
		String key = String.format("token.returncode.0x%08X", apiCode & 0xFFFF);
		String translated;
		
		try {
			translated = rb.getString(key);
		} catch (MissingResourceException e) {
			translated = "Unknwon error code";
			LOGGER.error("Unknwon error code of token API", e);
		}
		
		return new TokenApiException(String.format("Token API returned error: %s (0x%08X)", translated,
				apiCode & 0xFFFF), apiCode);
	}

}
