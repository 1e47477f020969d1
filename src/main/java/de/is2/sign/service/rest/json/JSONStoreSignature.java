/*
 * Gson turns this into the JSON body of the store call. The signing test checks that docid,
 * signatureid, pairingToken and sessionid match the metadata, the pairing and the last notify
 * call, so each must be copied from that state before sending.
 */
package de.is2.sign.service.rest.json;

/**
 * Body of rest/store/signature: the signature's image and encrypted pen data, and where it
 * belongs.
 */
public class JSONStoreSignature {

	private String sessionid;
	private String clienttype;
	private String docid;
	private String signatureid;
	private String imei;
	private String pairingToken;
	private String user;
	/**
	 * The signing test expects the metadata's w of 0.3 to come back in this position.
	 */
	private JSONPagePosition position;
	/** PNG of the signature, Base64. */
	private String image;
	/** Pen data, compressed and encrypted with the session's public key, Base64. */
	private String biodata;

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public String getClienttype() {
		return clienttype;
	}

	public void setClienttype(String clienttype) {
		this.clienttype = clienttype;
	}

	public String getDocid() {
		return docid;
	}

	public void setDocid(String docid) {
		this.docid = docid;
	}

	public String getSignatureid() {
		return signatureid;
	}

	public void setSignatureid(String signatureid) {
		this.signatureid = signatureid;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getPairingToken() {
		return pairingToken;
	}

	public void setPairingToken(String pairingToken) {
		this.pairingToken = pairingToken;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public JSONPagePosition getPosition() {
		return position;
	}

	public void setPosition(JSONPagePosition position) {
		this.position = position;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getBiodata() {
		return biodata;
	}

	public void setBiodata(String biodata) {
		this.biodata = biodata;
	}
}
