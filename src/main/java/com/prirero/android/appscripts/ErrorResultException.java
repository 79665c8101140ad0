/*
 * An unchecked exception that carries only a detail message.
 */
package com.prirero.android.appscripts;

public class ErrorResultException extends RuntimeException {
	public ErrorResultException(String detailMessage) {
		super(detailMessage);
	}
}
