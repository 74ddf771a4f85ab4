/*
 * Checked exception whose message is the server's error description; printing its stack trace
 * first logs that description as a warning.
 */
package com.talvodor.sdk.api.exception;

import com.talvodor.sdk.util.Logster;

public class APIException extends Exception {

	private static final long serialVersionUID = 3221821460090894800L;

	public APIException(String errorDescription) {
		super(errorDescription);
	}

	@Override
	public void printStackTrace() {
		Logster.w("Server responded with error, description: " + getMessage());
		super.printStackTrace();
	}
}
