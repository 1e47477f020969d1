/*
 * Reads version.properties from the class path on every call and returns its version key, or null
 * where that key is absent. A read error is logged, not thrown.
 */
package de.is2.upad.util;

import de.is2.upad.logging.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The build's own version, written into version.properties by the build.
 */
public class Version {

	public String getVersion() {
		Properties props = new Properties();
		try (InputStream in = Version.class.getClassLoader().getResourceAsStream("version.properties")) {
			props.load(in);
		} catch (IOException e) {
			Log.jlog.error(e);
		}
		return props.getProperty("version");
	}
}
