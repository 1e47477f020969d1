/*
 * A checked exception, so every caller of a driver's pad calls must catch it or pass it on. It
 * carries only a message.
 */
package de.is2.upad.iface;

/**
 * Thrown by a pad driver when the pad refuses or fails a call.
 */
public class UPadException extends Exception {

	private static final long serialVersionUID = 1L;

	public UPadException(String message) {
		super(message);
	}
}
