/*
 * Unchecked exception for graphics failures. Each constructor passes a message, a cause, or both
 * straight to RuntimeException.
 */
package com.velvitec.medievalandroid.graphics;

public class GraphicsRuntimeException extends RuntimeException{

	public GraphicsRuntimeException(Throwable throwable) {
		super(throwable);
	}

	public GraphicsRuntimeException(String detailMessage) {
		super(detailMessage);
	}

	public GraphicsRuntimeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
