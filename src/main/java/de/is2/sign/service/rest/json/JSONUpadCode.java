/*
 * A Gson-filled pair: the pairing code and the server's base URL. These are the two parts a
 * pairing request carries on either side of its #.
 */
package de.is2.sign.service.rest.json;

/**
 * The pairing code and the signing server's URL, as the page hands them to the bridge.
 */
public class JSONUpadCode {

	private String code;
	private String insignURL;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getInsignURL() {
		return insignURL;
	}

	public void setInsignURL(String insignURL) {
		this.insignURL = insignURL;
	}
}
