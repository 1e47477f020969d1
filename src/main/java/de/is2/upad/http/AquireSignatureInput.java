/*
 * Gson fills both fields from the request body. With no setters, only deserialization sets them,
 * and a missing key leaves null.
 */
package de.is2.upad.http;

/**
 * Body of a POST to /aquiresignature.
 */
public class AquireSignatureInput {

	private String reasonText;
	private String backgroundImageb64;

	public String getReasonText() {
		return reasonText;
	}

	public String getBackgroundImageb64() {
		return backgroundImageb64;
	}
}
