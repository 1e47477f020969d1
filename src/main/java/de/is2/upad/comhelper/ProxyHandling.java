package de.is2.upad.comhelper;

import com.github.markusbernhardt.proxy.ProxySearch;

import de.is2.upad.iface.UPadBridge;
import de.is2.upad.logging.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Class to search for proxy-settings.
 *
 */
@Component
@Scope("singleton")
public class ProxyHandling {
    /**
     * Maps a target URL to its proxy. A null value means a direct connection. It is persisted to
     * the cache file.
     */
    private Map<String, InetSocketAddress> proxyadress = new HashMap<>();
    private volatile ProxySelector myProxySelector = null;
    private volatile boolean proxySelectorValid = false;
    private File cachefile;

    @Value("${disableProxyHandling}")
    private boolean disableProxyHandling;

    /**
     * initialize Class ProxyHandling
     */
    @PostConstruct
    private void init() {
        // Returns before cachefile is set. Every other method checks the same flag first, so a
        // null cachefile is never used.
        if (this.disableProxyHandling) {
            return;
        }
        this.cachefile = new File(UPadBridge.UPAD_FOLDER, "insign-upadbridge-proxycache.properties");
        // Cached entries are served at once while the slower proxy search runs in the background.
        loadProxyURLCache();

        // The search runs on a daemon thread so startup does not wait and shutdown is not blocked.
        // findProxyAdress waits on proxySelectorValid.
        Thread t = new Thread() {

            @Override
            public void run() {
                ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
                myProxySelector = proxySearch.getProxySelector();


                Log.jlog.info("Reading Proxy settings finished ok");
                // Set only after myProxySelector is assigned, so waiting callers see the
                // selector.
                proxySelectorValid = true;

// nachdem die settings feststehen proxyurl cache updaten
                synchronized (ProxyHandling.this) {
                    for (Map.Entry<String, InetSocketAddress> elem : proxyadress.entrySet()) {
                        try {
                            InetSocketAddress sel = findProxyAdress(elem.getKey());
                            proxyadress.put(elem.getKey(), sel);
                        } catch (URISyntaxException e) {
                            Log.jlog.error("Error while updating proxy url cache", e);
                            proxyadress.put(elem.getKey(), null);
                        }
                    }
                }
            }

        };
        t.setName("proxysearch");
        t.setDaemon(true);
        t.start();
    }

    /**
     * stores the proxy url map to the file cache
     *
     */
    private void saveProxyURLCache() {
        if (this.disableProxyHandling) {
            return;
        }
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = new FileOutputStream(this.cachefile);
            oos = new ObjectOutputStream(fos);
            // Java serialization of the whole map, read back by loadProxyURLCache.
            oos.writeObject(this.proxyadress);

        } catch (Exception exp) {
            Log.jlog.error("Error saving Proxy cache to file " + this.cachefile.getAbsolutePath(), exp);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioe) {
                    // Nothing to do here. If you cant close the stream, you cant close the stream no matter what you do with the exception.
                }
            }
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException ioe) {
                    // Nothing to do here. If you cant close the stream, you cant close the stream no matter what you do with the exception.
                }
            }
        }
    }

    /**
     * Load Proxy URLs from the file cache
     *
     */
    @SuppressWarnings("unchecked")
    private void loadProxyURLCache() {
        if (this.disableProxyHandling) {
            return;
        }
        if (this.cachefile.exists() && this.cachefile.canRead()) {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try {
                fis = new FileInputStream(this.cachefile);
                ois = new ObjectInputStream(fis);
                // Replaces the map wholesale. If reading fails, the empty initial map stays.
                this.proxyadress = (Map<String, InetSocketAddress>) ois.readObject();
            } catch (Exception exp) {
                Log.jlog.error("Error reading proxy cache from file " + this.cachefile.getAbsolutePath(), exp);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ioe) {
                        // Nothing to do here. If you cant close the stream, you cant close the stream no matter what you do with the exception.
                    }
                }
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException ioe) {
                        // Nothing to do here. If you cant close the stream, you cant close the stream no matter what you do with the exception.
                    }
                }
            }
        } else {
            Log.jlog.info("proxy cache file " + this.cachefile.getAbsolutePath() + " does not exist. skipping.");
        }
    }

    /**
     * Find a proxy address for the given target url.
     *
     * @param targetURL
     *
     * @return Proxy Address
     *
     * @throws URISyntaxException
     */
    protected InetSocketAddress findProxyAdress(String targetURL) throws URISyntaxException {
        // Any URL containing "localhost", in host or path, goes direct without waiting for the
        // search.
        if (targetURL.contains("localhost")) {
            return null;
        }
        InetSocketAddress inetSocketAddress = null;

        Log.jlog.debug("proxy: searching for proxy for url " + targetURL);

        long start = System.currentTimeMillis();
        // Polls every 200 ms for about 30 seconds. After a timeout or an interrupt the flag stays
        // false and null is returned.
        while (!proxySelectorValid) {
            Log.jlog.info("Waiting for proxy settings to settle...");
            try {
                Thread.sleep(200);
                if ((System.currentTimeMillis() - start) > 30000) {
                    Log.jlog.error("Proxy settings could not be determined within 30 seconds. Failing!");
                    break;
                }
            } catch (InterruptedException e) {
                Log.jlog.info("Waiting for proxy aborted.");
                break;
            }
        }

        if (proxySelectorValid) {
            if (myProxySelector != null) {
                Log.jlog.debug("proxy: proxyselector found: " + myProxySelector.getClass().getName());

                List<Proxy> proxies = myProxySelector.select(new URI(targetURL));
                Iterator<Proxy> iterator = proxies.iterator();

                Log.jlog.debug("proxy: select found " + proxies.size() + " entries.");

                while (iterator.hasNext()) {
                    Proxy next = iterator.next();
                    Log.jlog.debug("proxy: list: adr:" + next.address() + " type:" + next.type());
                }

                iterator = proxies.iterator();
                Proxy proxy;
                Proxy actualProxy = null;
                while (iterator.hasNext()) {
                    proxy = iterator.next();
                    Log.jlog.debug("proxy: iterating entry " + proxy.address() + " type:" + proxy.type());
                    // DIRECT entries have no address and are skipped. The first socket address
                    // wins.
                    if (proxy.address() instanceof InetSocketAddress) {
                        inetSocketAddress = (InetSocketAddress) proxy.address();
                        actualProxy = proxy;
                        Log.jlog.debug("proxy: selected entry 0: adr:" + actualProxy.address() + " type:" + actualProxy.type());
                        break;
                    }
                }
            } else {
                Log.jlog.debug("Proxy is off. Using direct Connection.");
            }
        } else {
            Log.jlog.debug("proxy: searching proxy... failed, no proxyselector found");
        }
        return inetSocketAddress;
    }

    /**
     * {@link ProxyHandling#proxyadress} is cleared to an empty HashMap and saved to the cachefile.
     *
     * @throws Exception
     */
    public synchronized void resetProxySearch() throws Exception {
        if (this.disableProxyHandling) {
            return;
        }
        Log.jlog.debug("proxy: resetting proxy search");
        this.proxyadress = new HashMap<>();
        saveProxyURLCache();
    }

    /**
     * Returns the address for the HTTP Proxy
     *
     * @param targetURL
     *
     * @return Returns the address of the HTTP Proxy or null if no proxy is used for the given URL.
     *
     * @throws URISyntaxException
     */
    public synchronized InetSocketAddress getProxyAdress(String targetURL) throws URISyntaxException {
        if (this.disableProxyHandling) {
            return null;
        }
        // A cached null reads back as null, so URLs without a proxy are resolved and saved to the
        // file again on every call.
        InetSocketAddress ret = this.proxyadress.get(targetURL);
        if (ret == null) {
            ret = findProxyAdress(targetURL);
            this.proxyadress.put(targetURL, ret);
            saveProxyURLCache();
        }
        return ret;
    }
}
