package de.is2.upad.comhelper;

import de.is2.upad.logging.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.security.KeyManagementException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Consts;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Class to make Http POST requests and process the response.
 *
 */
@Component
@Scope("singleton")
public class RequestHelper {

    @Autowired
    private HttpClientWithOwnRequest clientWithOwnRequest;

    @Autowired
    private ProxyHandling proxy;

    /**
     * Do a http json request.
     *
     * @param json
     * @param targetURL
     *
     * @return Returns the response body.
     *
     * @throws KeyManagementException
     * @throws IOException
     * @throws URISyntaxException
     */
    public String doHTTPJSONRequest(JSONObject json, String targetURL) throws KeyManagementException, IOException, URISyntaxException{
        return doHTTPJSONRequest(json.toString(), targetURL, null, null);
    }

    /**
     * Do a http json request.
     *
     * @param json
     * @param targetURL
     * @param longtime
     *
     * @return Returns the response body.
     *
     * @throws KeyManagementException
     * @throws IOException
     * @throws URISyntaxException
     */
    public String doHTTPJSONRequest(JSONObject json, String targetURL, boolean longtime) throws KeyManagementException, IOException, URISyntaxException {
        return doHTTPJSONRequest(json.toString(), targetURL, null, null, longtime);
    }

    /**
     * Do a http json request.
     *
     * @param json
     * @param targetURL
     * @param username
     * @param password
     *
     * @return Returns the response body.
     *
     * @throws IOException
     * @throws URISyntaxException
     */
    public String doHTTPJSONRequest(String json, String targetURL, String username, String password) throws URISyntaxException, IOException{
        return doHTTPJSONRequest(json, targetURL, username, password, false);
    }

    /**
     * Do a http json request.
     *
     * @param json
     * @param targetURL
     * @param username
     * @param password
     * @param longtime
     *
     * @return Returns the response body.
     *
     * @throws URISyntaxException
     * @throws IOException
     */
    public String doHTTPJSONRequest(String json, String targetURL, String username, String password, boolean longtime) throws URISyntaxException, IOException {
        // Five attempts, each IOException or redirect using one. Both timeouts grow by 1000 ms per
        // IOException, so after four the fifth uses 9000 ms, or 34000 ms for the socket when longtime.
        String stringResponse = null;
        int retry = 0;
        int maxretries = 5;
        int connecttimeout = 5000;
        int sockettimeout = longtime ? 30000 : 5000;

        if (!targetURL.toLowerCase().matches("^\\w+://.*")) {
            targetURL = "http://" + targetURL;
        }

        while (retry < maxretries) {
            // A new request and entity is built for each attempt.
            HttpPost httpRequest = new HttpPost(targetURL);
            StringEntity se = new StringEntity(json, Consts.UTF_8);
            se.setContentType(new BasicHeader("Content-Type", "application/json"));
            httpRequest.setEntity(se);

            // The Authorization header is sent only when both username and password are given.
            if ((username != null) && (password != null)) {
                httpRequest.addHeader("Authorization", encodeBasicAuth(username, password));
            }

            // The proxy is looked up on every attempt and mostly served from the ProxyHandling
            // cache.
            InetSocketAddress proxyAdress = this.proxy.getProxyAdress(targetURL);
            Log.jlog.debug("Proxyadress " + (proxyAdress != null ? proxyAdress.getAddress() : "none"));
            httpRequest.setConfig(configure(connecttimeout, sockettimeout, proxyAdress));

            Log.jlog.debug("Starting Request to target: " + targetURL);
            try {
                HttpResponse response = this.clientWithOwnRequest.getCloseableHttpClient().execute(httpRequest);

                // A 302 or 307 repeats the post against the same URL, not the Location header, and
                // counts as one of the five attempts.
                if ((response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) || (response.getStatusLine().getStatusCode() == HttpStatus.SC_TEMPORARY_REDIRECT)) {
                    httpRequest.releaseConnection();
                    Log.jlog.debug("Received HTTP " + response.getStatusLine().getStatusCode() + " - retry request to new node");
                    retry++;
                    continue;
                }

                Log.jlog.debug("Getting Response ... StatusCode: " + response.getStatusLine().getStatusCode());
                stringResponse = getResponseString(response);
                Log.jlog.debug("Response: " + stringResponse);
                httpRequest.releaseConnection();
                return stringResponse;

            } catch (IOException e) {
                // The connection is released on every path before a retry or return.
                httpRequest.releaseConnection();
                Log.jlog.debug("Received IOException", e);
                retry++;
                // Raise connect and socket timeouts, to overcome connection trouble
                connecttimeout += 1000;
                sockettimeout += 1000;
                Log.jlog.warn("Retrying request to " + targetURL + " #" + retry);
            }
        }
        Log.jlog.error("Max retry count of " + maxretries + " reached. Finally giving up.");
        throw new IOException("Request Failed");
    }

    /**
     * Encode the username and password with the Base64 algorithm and return String in format "Basic [encoded]".
     *
     * @param username
     * @param password
     *
     * @return Returns the encoded String.
     */
    public String encodeBasicAuth(String username, String password) {
        String userpassencoded;

        Base64 base64 = new Base64();

        // The bytes use the platform default charset. "user","pass" gives "Basic dXNlcjpwYXNz".
        userpassencoded = new String(base64.encode((username + ":" + password).getBytes()));
        userpassencoded = "Basic " + userpassencoded;
        return userpassencoded;
    }

    /**
     * Returns a String from the response.
     *
     * @param response
     *
     * @return Returns a String.
     *
     * @throws IOException
     */
    public String getResponseString(HttpResponse response) throws IOException {
        // The entity is read as UTF-8 and then consumed, so the connection can be reused.
        String stringResponse = EntityUtils.toString(response.getEntity(), Consts.UTF_8);
        EntityUtils.consumeQuietly(response.getEntity());
        return stringResponse;
    }

    /**
     * Configure a RequestConfig with its timeouts and proxy address (if needed).
     *
     * @param connectionTimeout
     * @param socketTimeout
     * @param proxyAdress
     *
     * @return Returns the built RequestConfig.
     */
    protected RequestConfig configure(int connectionTimeout, int socketTimeout, InetSocketAddress proxyAdress) {
        RequestConfig.Builder builder = RequestConfig.custom();
        builder.setConnectTimeout(connectionTimeout);
        builder.setSocketTimeout(socketTimeout);
        // The wait for a pooled connection uses the same limit as the connect timeout.
        builder.setConnectionRequestTimeout(connectionTimeout);

        if (proxyAdress != null) {
            // The proxy is addressed by host name and port, with the default scheme.
            HttpHost proxyHost = new HttpHost(proxyAdress.getHostName(), proxyAdress.getPort());
            builder.setProxy(proxyHost);
            Log.jlog.debug("Requestconfig proxy set to " + proxyHost.getHostName() + ":" + proxyHost.getPort());
        }
        return builder.build();
    }
}
