/*
 * The contract a pad driver implements. The bridge drives the pad through these calls and learns
 * that it was unplugged through the Runnable passed to setDisconnectListerner. Calls that touch
 * the pad throw UPadException when it refuses.
 */
package de.is2.upad.iface;

import java.io.File;

/**
 * A pad driver. Drivers are other jars on the class path, found as beans of this type.
 */
public interface UPadBridge {

	/** Folder for the bridge's files in the user's home. */
	File UPAD_FOLDER = new File(System.getProperty("user.home"), ".upadbridge");

	String getVendorName();

	boolean isAvailable();

	boolean findDevice() throws UPadException;

	void init() throws UPadException;

	void initDevice() throws UPadException;

	void stop() throws UPadException;

	void stop(String message) throws UPadException;

	void setDisconnectListerner(Runnable listener);

	void setJarVersionNumber(String version);

	void setBackgroundImage(byte[] backgroundImage);

	void startSign() throws UPadException;

	void cancelSign() throws UPadException;

	void confirmSign() throws UPadException;

	void sendCancelSign() throws UPadException;

	boolean showButtons();

	boolean isBusy();

	void showMessage(String message) throws UPadException;

	void setLED_Green() throws UPadException;

	void setLED_OFF() throws UPadException;
}
