package de.is2.upad;

import de.is2.upad.util.SingleInstanceApplication;

/**
 *
 * Stop.class to kill running Application
 */
public class Stop {
	public static void main(String[] args) throws Exception {
    // Same as starting Main with a kill argument.
    SingleInstanceApplication.quitOthers();
    System.exit(0);
	}
}
