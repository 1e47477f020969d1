/*
 * Inherits error and message, so a failed pairing shows as a non-zero error. The pairingToken kept
 * here comes back in later calls: the signing test finds the token of the registerclient poll
 * again in the stored signature.
 */
package de.is2.sign.service.rest.json;

/**
 * Answer of rest/mobilepairing/pairmobile, kept by the bridge as its pairing.
 */
public class JSONUpadPairingResult extends JSONBasicResult {

	private String insignURL;
	private String sessionid;
	private String userID;
	private String pairingToken;

	public String getInsignURL() {
		return insignURL;
	}

	public void setInsignURL(String insignURL) {
		this.insignURL = insignURL;
	}

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getPairingToken() {
		return pairingToken;
	}

	public void setPairingToken(String pairingToken) {
		this.pairingToken = pairingToken;
	}
}
