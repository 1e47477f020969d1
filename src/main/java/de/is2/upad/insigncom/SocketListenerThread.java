/*
 * Keeps a local HTTP server alive through ServerBase, and also an HTTPS server when the Windows
 * root store holds a matching localhost certificate. The run loop wakes every 2 s. While run is
 * true, it creates and starts the servers whenever ServerBase has no local server, then sleeps, so
 * later passes only wait. Because run starts true, work begins as soon as the thread starts.
 * stopRun tears the servers down and clears the flag, and startRun sets it again.
 */
package de.is2.upad.insigncom;

import de.is2.upad.http.HttpHandler;
import de.is2.upad.http.ServerBase;
import de.is2.upad.logging.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Startet den lokalen HTTP-Server (und, falls das localhost-Zertifikat
 * installiert ist, den HTTPS-Server) und haelt ihn am Laufen.
 * 
 */
@Component
@Scope("singleton")
public class SocketListenerThread extends Thread {
    public final static int[] ports = {
            56431,
            56437,
            56439
    };
    
    public final static int[] sslports = {
            56231,
            56237,
            56239
    };
    /**
     * Starts true, unlike a flag that needs startRun first, so servers are created on the first
     * pass.
     */
    private volatile boolean run = true;
    
    @Autowired
    @Qualifier ("httpHandler")
    private HttpHandler httpHandler;
    
    /**
     * Classpath resource path of the certificate compared against the Windows root store.
     */
    @Value ("${upad.certificate}")
    private String certPath;
    
    @Autowired
    @Qualifier("serverBase")
    private ServerBase serverBase;

    public SocketListenerThread() {
        
        setName("SocketListenerThread");
        setDaemon(true);
        
    }
    
    public void run() {
        
        while (!isInterrupted()) {
            try {
                Thread.sleep(2000);
            }
            catch (InterruptedException e) {
                // The interrupt is only logged, and the flag stays cleared, so the outer loop
                // keeps running.
                Log.jlog.error("InterruptedException: " + e.getMessage());
            }
            while (isRun()) {
                try {
                    
                    // no server created yet
                    if (serverBase.getLocalServer() == null ) {
                        
                        // If creation throws, the error is logged and getLocalServer stays as it
                        // was, so creation is retried on a later pass.
                        try {
                            boolean certInstalled = checkWindowsKeystore4LocalhostCert();
                            serverBase.createServer(certInstalled, httpHandler);

                            // The SSL server is started only when the certificate check matched,
                            // and always before the plain server.
                            if (certInstalled) {
                                serverBase.startLocalSSLServer();
                            }

                            serverBase.startLocalServer();

                        }
                        catch (KeyManagementException | NoSuchAlgorithmException | NoSuchProviderException | IOException e) {
                            
                            Log.jlog.error("Server Exception: " + e.getMessage());
                        }
                    }
                    
                    // Because && binds tighter than ||, this reads as "either server exists and
                    // runs". In that case a pass waits 4 s in total instead of 2 s.
                    if (serverBase.getLocalServer() != null && serverBase.getLocalServer().isRun() || serverBase.getLocalSSLServer() != null && serverBase.getLocalSSLServer().isRun()) {
                        try {
                            Thread.sleep(2000);
                        }
                        catch (InterruptedException e) {
                            Log.jlog.error("InterruptedException: " + e.getMessage());
                        }
                    }
                    
                    try {
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException e) {
                        Log.jlog.error("InterruptedException: " + e.getMessage());
                        
                    }
                }
                catch (Exception e) {
                    Log.jlog.error("Exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * checks if the certificate is correct installed
     * in Windows database.
     * 
     * @return
     */
    public boolean checkWindowsKeystore4LocalhostCert() {

        KeyStore root;
        Certificate windowsLocalhostCert;

        try {
            // Windows-ROOT is the Windows root store keystore type, available only on Windows
            // JREs. Elsewhere getInstance throws, and the method returns false.
            root = KeyStore.getInstance("Windows-ROOT");
            root.load(null);
            windowsLocalhostCert = root.getCertificate("localhost");

            // load our own cacert file from the resources for comparison
            final URL url = getClass().getClassLoader().getResource(certPath);

            // A missing resource is only logged here; the openStream call below then fails into
            // the catch, which returns false.
            if (url == null) {
                Log.jlog.error("cert not found");
            }

            Log.jlog.debug("Windows-ROOT: " + windowsLocalhostCert.getPublicKey());

            InputStream in = url.openStream();
            final X509Certificate cacert = (X509Certificate) CertificateFactory
                    .getInstance("X.509").generateCertificate(in);
            Log.jlog.debug("Windows-ROOT: " + cacert.getPublicKey());
            
            // seems to be correct, using SSL ..
            if (windowsLocalhostCert.getPublicKey().equals(cacert.getPublicKey())) {
                Log.jlog.debug("Certificates found!  Using SSL ! ");
                return true;
            }
            else {
                Log.jlog.debug("Certificates did not match!");
                Log.jlog.debug("Loaded from own Truststore: " + windowsLocalhostCert.getPublicKey());
                Log.jlog.debug("Loaded from Windows-ROOT: " + cacert.getPublicKey());
                return false;
            }
            
            
        }
        catch (Exception e) {
            // Any failure, such as no localhost alias, a missing resource or an unparsable
            // certificate, means HTTPS is not used.
            Log.jlog.error("Could not parse Certificate, can just recive pairing Code over http. ");
            return false;
        }
    }
    
    public synchronized boolean isRun() {
        return run;
    }
    
    
    public void stopRun() {
        Log.jlog.error("stopRun()");
        
        try {
            // Teardown errors are printed, and the flag is cleared regardless.
            serverBase.tearDown();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        this.run = false;
    }
    
    /**
     * Starts the thread for synchronization
     */
    public void startRun() {
        Log.jlog.debug("Listener: startRun");
        run = true;
    }
}
