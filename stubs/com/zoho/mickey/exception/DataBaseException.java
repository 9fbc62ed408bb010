// Stand-in for the persistence framework's database exception, which no registry serves: an
// error code with its message.
package com.zoho.mickey.exception;

public class DataBaseException extends Exception {
	private final int errorCode;

	public DataBaseException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
