/*
 * The tests compare notificationid strings against these constant names, so renaming a constant
 * changes what is sent and matched.
 */
package de.is2.sign.service.rest.json;

/**
 * The notifications that the signing server and its clients exchange.
 */
public enum NotificationId {
	NO_NOTIFICATION, NO_SESSION, SESSION_VORHANDEN, SMARTPHONE_READY, SMARTPHONE_UNPAIRED,
	UNTERSCHRIFT_METADATEN, UNTERSCHRIFT_ABBRUCH, FOTO_METADATEN, FOTO_ABBRUCH
}
