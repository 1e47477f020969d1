/*
 * Gson builds this from a notification's payload string. Fields match JSON keys by their names, so
 * renaming a field breaks the mapping. Several fields have only getters and are set by Gson alone.
 */
package de.is2.sign.service.rest.json;

import com.google.gson.Gson;

/**
 * Payload of UNTERSCHRIFT_METADATEN: the signature field to sign and who signs it.
 */
public class JSONInsignSignatureMetadata {

	private String sessionid;
	private String docid;
	private String signatureid;
	/**
	 * Held as an object; it leaves this class only as a JSON string, through
	 * getPositionAsJSONString.
	 */
	private JSONPagePosition position;
	private String role;
	private String anrede;
	private String vorname;
	private String nachname;
	private String gebdat;
	private String ort;
	private String infostring;
	private String documenttype;
	private String tanumber;
	private String docchecksum;
	private String docname;
	private String publickey;
	private String oneTimePassword;

	/**
	 * Serializes the position back to JSON with a new Gson on each call. With no position set it
	 * returns the text null, as Gson does for a null object.
	 */
	public String getPositionAsJSONString() {
		return new Gson().toJson(position);
	}

	public void setPosition(JSONPagePosition position) {
		this.position = position;
	}

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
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

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getAnrede() {
		return anrede;
	}

	public String getVorname() {
		return vorname;
	}

	public void setVorname(String vorname) {
		this.vorname = vorname;
	}

	public String getNachname() {
		return nachname;
	}

	public void setNachname(String nachname) {
		this.nachname = nachname;
	}

	public String getGebdat() {
		return gebdat;
	}

	public String getOrt() {
		return ort;
	}

	public String getInfostring() {
		return infostring;
	}

	public String getDocumenttype() {
		return documenttype;
	}

	public String getTanumber() {
		return tanumber;
	}

	public String getDocchecksum() {
		return docchecksum;
	}

	public String getDocname() {
		return docname;
	}

	public void setDocname(String docname) {
		this.docname = docname;
	}

	public String getPublickey() {
		return publickey;
	}

	public void setPublickey(String publickey) {
		this.publickey = publickey;
	}

	public String getOneTimePassword() {
		return oneTimePassword;
	}
}
