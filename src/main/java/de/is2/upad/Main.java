/*
 * Registers the BouncyCastle provider, then either asks other running instances to quit when the
 * first argument contains "kill", or runs the upadController bean from the beans.xml Spring
 * context and closes that context afterwards.
 */
package de.is2.upad;

import de.is2.upad.util.SingleInstanceApplication;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Main {
	public static void main(String[] args) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
    System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");

    if(args.length > 0 && args[0].contains("kill")) {
      SingleInstanceApplication.quitOthers();
      System.exit(0);
    }
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("beans.xml");
		UpadController upadController = (UpadController) context.getBean("upadController");
		upadController.run();
		context.close(); 
	}
}
