/*
 * A single static log4j2 logger named de.is2.upad, shared by every class instead of one logger per
 * class.
 */
package de.is2.upad.logging;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The bridge's one logger, configured by log4j2.xml.
 */
public class Log {
	public static final Logger jlog = LogManager.getLogger("de.is2.upad");
}
