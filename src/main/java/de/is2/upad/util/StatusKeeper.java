/*
 * A single Spring bean holding the state of one pairing and one signing at a time. It keeps the
 * code from the page, the server's pairing result, the last notification, and a copy of the
 * current signature's metadata, with fields that mirror JSONInsignSignatureMetadata. Setters
 * overwrite one value each, so a new metadata payload must set every field or earlier values stay.
 * The signing test waits for getSignatureID to match before confirming. Several values have
 * setters only and are never read back in this class.
 */
package de.is2.upad.util;

import de.is2.sign.service.rest.json.JSONPagePosition;
import de.is2.sign.service.rest.json.JSONUpadCode;
import de.is2.sign.service.rest.json.JSONUpadPairingResult;
import de.is2.sign.service.rest.json.NotificationId;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The pairing and signing state that the local server, the listener and the pad driver share.
 */
@Component
@Scope("singleton")
public class StatusKeeper {

	private JSONUpadCode upadCode;
	/**
	 * Only this field is volatile, so a new pairing result written by one thread is seen at once
	 * by the others. The other fields carry no such guarantee.
	 */
	private volatile JSONUpadPairingResult pairingResult;
	private String code;
	private String tan;
	private NotificationId lastNotification;
	private String docID;
	private String signatureID;
	/**
	 * The position is kept twice, as a string and as an object, and setting one does not update
	 * the other.
	 */
	private String position;
	private JSONPagePosition positionobj;
	private String role;
	private String anrede;
	private String vorname;
	private String nachname;
	private String gebdat;
	private String ort;
	private String infostring;
	private String documenttype;
	private String docchecksum;
	private String docname;
	private String publicKey;
	/**
	 * A plain flag, false until it is set, with no getter here.
	 */
	private boolean hasChecksum;
	private String oneTimePassword;

	public JSONUpadCode getUpadCode() {
		return upadCode;
	}

	public void setUpadCode(JSONUpadCode upadCode) {
		this.upadCode = upadCode;
	}

	public JSONUpadPairingResult getPairingResult() {
		return pairingResult;
	}

	public void setPairingResult(JSONUpadPairingResult pairingResult) {
		this.pairingResult = pairingResult;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setTan(String tan) {
		this.tan = tan;
	}

	public NotificationId getLastNotification() {
		return lastNotification;
	}

	public void setLastNotification(NotificationId lastNotification) {
		this.lastNotification = lastNotification;
	}

	public String getDocID() {
		return docID;
	}

	public void setDocID(String docID) {
		this.docID = docID;
	}

	public String getSignatureID() {
		return signatureID;
	}

	public void setSignatureID(String signatureID) {
		this.signatureID = signatureID;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public JSONPagePosition getPositionobj() {
		return positionobj;
	}

	public void setPositionobj(JSONPagePosition positionobj) {
		this.positionobj = positionobj;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setAnrede(String anrede) {
		this.anrede = anrede;
	}

	public void setVorname(String vorname) {
		this.vorname = vorname;
	}

	public void setNachname(String nachname) {
		this.nachname = nachname;
	}

	public void setGebdat(String gebdat) {
		this.gebdat = gebdat;
	}

	public void setOrt(String ort) {
		this.ort = ort;
	}

	public void setInfostring(String infostring) {
		this.infostring = infostring;
	}

	public void setDocumenttype(String documenttype) {
		this.documenttype = documenttype;
	}

	public void setDocchecksum(String docchecksum) {
		this.docchecksum = docchecksum;
	}

	public void setDocname(String docname) {
		this.docname = docname;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public void setHasChecksum(boolean hasChecksum) {
		this.hasChecksum = hasChecksum;
	}

	public void setOneTimePassword(String oneTimePassword) {
		this.oneTimePassword = oneTimePassword;
	}
}
