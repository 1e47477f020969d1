/*
 * Keeps a signature pad paired with a remote signing server and turns the server's polled
 * notifications into actions on the pad through a UPadBridge. The run loop idles until startRun
 * sets the run flag. It then repeats three steps: prepare pairs if needed, getNotification blocks
 * on the registerclient endpoint, and each response goes to a short-lived thread that calls
 * processNotification while holding this object's monitor. Pairing state lives in the shared
 * StatusKeeper: pairmobile stores the pairing result, while unpairmobile and stopRun clear it.
 * Most failures unpair and stop the run and drop the bridge, so setBridge and startRun must be
 * called again before work resumes.
 */
package de.is2.upad.insigncom;

import com.google.gson.JsonSyntaxException;

import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONClientNotification;
import de.is2.sign.service.rest.json.JSONInsignSignatureMetadata;
import de.is2.sign.service.rest.json.JSONPagePosition;
import de.is2.sign.service.rest.json.JSONUpadPairingResult;
import de.is2.sign.service.rest.json.JSONWaitForNotificationResponse;
import de.is2.sign.service.rest.json.NotificationId;
import de.is2.upad.comhelper.JsonHelper;
import de.is2.upad.comhelper.RequestHelper;
import de.is2.upad.iface.UPadBridge;
import de.is2.upad.iface.UPadException;
import de.is2.upad.logging.Log;
import de.is2.upad.security.RSAEncryptionUtil;
import de.is2.upad.util.StatusKeeper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Koppelt das U-Pad mit inSign und verarbeitet die Nachrichten, die vom
 * Server kommen. Signaturdaten werden an das U-Pad uebergeben.
 * 
 */
@Component
@Scope("prototype")
public class ServiceListenerThread extends Thread {
  /**
   * Sent as the outer clienttype of registerclient and sendnotify requests, while the nested ready
   * notification carries its own clienttype value.
   */
  public final static String CLIENT_TYPE = "upad";
  /**
   * Set by startRun and cleared by stopRun; the inner loop of run polls the server only while it
   * is true.
   */
  private volatile boolean run = false;

  /**
   * Idle minutes before an automatic unpair; waitTimetoUnpair replaces a value of 0 with 30.
   */
  @Value("${upad.unpair.after.minutes}")
  private long unpairMinutes;

  /**
   * Seconds during which a repeated metadata notification is ignored while the bridge reports
   * busy.
   */
  @Value("${upad.wait.toCall.startSignin.seconds}")
  private long waittoCall_startSigning;

  /**
   * Absolute deadline in epoch milliseconds, pushed forward by every real notification. It starts
   * at 0, so an idle response that arrives before any real notification already counts as past the
   * deadline.
   */
  private long timeStamptoUnpair;

  /**
   * Epoch milliseconds of the last signing start; it is reset to 0 on an accepted abort, so the
   * next metadata is never suppressed.
   */
  private long timeStamptoCall_startSigning;

  /**
   * Stays null until setBridge is called, and stopRun sets it back to null; prepare does nothing
   * while it is null.
   */
  private UPadBridge bridge = null;

  @Autowired
  private StatusKeeper status;

  @Autowired
  private RSAEncryptionUtil rsaeu;

  @Autowired
  private JsonHelper json;

  @Autowired
  private RequestHelper requestHelper;

  /**
   * The thread is a daemon, so it never keeps the JVM alive on its own.
   */
  public ServiceListenerThread() {
    setName("ServiceListenerThread");
    setDaemon(true);
  }

  public void run() {
    // idle until startRun() has been called
    while (!isInterrupted()) {
      try {
        Thread.sleep(500);
      }
      catch (InterruptedException e) {
        Log.jlog.error("InterruptedException: " + e.getMessage());
        // Restores the interrupt flag that the exception cleared, so the outer while condition
        // ends the thread after this pass.
        interrupt();
      }
      while (isRun()) {
        try {
          Log.jlog.debug("Warte auf Nachricht von inSign ...");

          // Runs under the same monitor as the worker threads, so pairing never overlaps the
          // processing of a notification.
          synchronized (this) {
            prepare();
          }

          // Blocks outside the lock, so the previous notification may still be processing while
          // the next poll is in flight.
          final String result = getNotification();
          Log.jlog.debug("Nachricht empfangen");
          // The shared monitor lets only one worker run at a time, but Java monitors are not fair,
          // so workers are not guaranteed to run in arrival order.
          new Thread() {
            public void run() {
              synchronized (ServiceListenerThread.this) {
                try {
                  processNotification(result);
                }
                catch (Exception e) {
                  Log.jlog.error("Listen: " + e.getMessage(), e);
                  try {
                    // On a worker failure the pad is unpaired. Non-IO errors stop the run with no
                    // message, while IOExceptions stop it with the connection-error text shown
                    // through bridge.stop.
                    unpairmobile(status.getUpadCode().getInsignURL());
                    if (!(e instanceof IOException)) {
                      stopRun();
                    }
                  }
                  catch (Exception e1) {
                    Log.jlog.error("Failed to unpair ", e1);
                  }

                  try {
                    if (e instanceof IOException) {
                      Log.jlog.error(e);
                      stopRun("Verbindungsfehler\n"
                          + "Bitte versuchen Sie es erneut.\n" + "\n"
                          + "Meldung:\n" + e.getMessage());
                    }
                  }
                  catch (Exception e1) {
                    Log.jlog.error("Failed to reset screen ... stopRun() ");
                    stopRun();
                  }
                }
              }
            }
          }.start();

        }
        catch (Exception e) {
          // Failures in prepare or getNotification unpair, reset the pad screen and stop the run.
          // IO and JSON syntax errors carry a user message, and all other errors stop the run
          // silently.
          Log.jlog.error("Listen: " + e.getMessage(), e);

          try {
            unpairmobile(status.getUpadCode().getInsignURL());
          }
          catch (Exception e1) {
            Log.jlog.error("Failed to unpair ", e1);
          }
          try {
            resetUpadScreen();

            if (e instanceof IOException
                || e instanceof JsonSyntaxException) {
              Log.jlog.error(e);
              stopRun("Verbindungsfehler\n" + "Bitte versuchen Sie es erneut.\n"
                  + "\n" + "Meldung:\n" + e.getMessage());
            }
            else {
              stopRun();
            }
          }
          catch (Exception e1) {
            Log.jlog.error("Failed to reset screen ... stopRun() ");
            stopRun();
          }
        }
      }
    }
  }

  /**
   * 
   * @throws UPadException
   * @throws ClientProtocolException
   * @throws IOException
   * @throws KeyManagementException
   * @throws NoSuchAlgorithmException
   * @throws URISyntaxException
   */
  private void prepare() throws UPadException, ClientProtocolException,
      IOException, KeyManagementException, NoSuchAlgorithmException,
      URISyntaxException {
    // Turns the green LED on, pairs when there is no pairing result or its error code is nonzero,
    // and then unpairs if the configured URL or code no longer matches the paired one.
    if (bridge != null) {
      // set leds
      bridge.setLED_Green();

      if (status.getPairingResult() == null
          || status.getPairingResult().getError().intValue() != 0) {
        pairmobile();
      }
      if (codehasChanged()) {
        unpairmobile(status.getPairingResult().getInsignURL());
      }
    }
  }

  /**
   * Shows an uPad-Message to the Display ...
   * 
   * @param message
   * @throws UPadException
   */
  private void showUpadMessage(String message) throws UPadException {
    bridge.showMessage(message);
  }

  /**
   * 
   * @param result
   * @throws IOException
   * @throws InterruptedException
   * @throws UPadException
   * @throws KeyManagementException
   * @throws NoSuchAlgorithmException
   * @throws URISyntaxException
   * @throws ClientProtocolException
   */
  private void processNotification(String result) throws IOException,
      InterruptedException, UPadException, KeyManagementException,
      NoSuchAlgorithmException, URISyntaxException, ClientProtocolException {

    // An empty response parses to null, so it triggers no action.
    JSONWaitForNotificationResponse fromJson = parseJson(result);
    if (fromJson != null && fromJson.getNotification() != null
        && status.getPairingResult() != null) {
      // The session id and transaction number from every response are copied into the status
      // before dispatch.
      status.getPairingResult().setSessionid(fromJson.getSessionid());
      status.setTan(fromJson.getTransaktionsnummer());

      // Wahl der zu verarbeitenden Benachrichtigung
      String notificationID = fromJson.getNotification().getNotificationid();
      Log.jlog.debug("Listener received notification: " + notificationID);

      // we got a notification, lets extend the unpair time ...
      if (false == NotificationId.NO_NOTIFICATION.name()
          .equals(notificationID)) {
        // Every notification except NO_NOTIFICATION extends the idle deadline. For example, with
        // unpairMinutes 30 the new deadline is now plus 1,800,000 ms.
        timeStamptoUnpair = (System.currentTimeMillis() + waitTimetoUnpair());
      }

      if (NotificationId.NO_SESSION.name().equals(notificationID)) {
        // Sleeps while holding the monitor, so the main loop's next prepare waits up to 3 s and
        // polling is throttled while no session exists.
        Thread.sleep(3000);
      }
      else if (NotificationId.NO_NOTIFICATION.name().equals(notificationID)) {
        if (bridge != null) {
          // set leds
          bridge.setLED_OFF();
        }

        // When the idle deadline has passed, the pad is unpaired and its screen cleared; prepare
        // then pairs again on the next pass.
        if (System.currentTimeMillis() > timeStamptoUnpair) {
          // try to unpair ...
          unpairmobile(status
              .getUpadCode().getInsignURL());

          resetUpadScreen();
        }
      }
      else if (NotificationId.SESSION_VORHANDEN.name().equals(notificationID)) {
        // Answers SESSION_VORHANDEN with a SMARTPHONE_READY notification.
        sendReadyNotification();
      }
      else if (NotificationId.UNTERSCHRIFT_METADATEN.name()
          .equals(notificationID)) {
        // The metadata arrives as a JSON string inside the notification field, so it is parsed a
        // second time.
        JSONInsignSignatureMetadata meta = json
            .String2Obj(fromJson.getNotification().getNotification(),
                JSONInsignSignatureMetadata.class);

        // Suppresses duplicate starts. For example, with 10 seconds configured (10,000 ms),
        // metadata arriving 4 s after the last start while the bridge is busy is ignored. After 10
        // s, or whenever the bridge is idle, signing starts again.
        if (timeStamptoCall_startSigning
            + waittoCallSigning() >= System.currentTimeMillis()
            && bridge.isBusy()) {
          Log.jlog.debug("Signaturprozess läuft gerade. Ignoriere Request");
        }
        else {
          startSigning(meta);

          timeStamptoCall_startSigning = System.currentTimeMillis();
        }
      }
      else if (NotificationId.UNTERSCHRIFT_ABBRUCH.name()
          .equals(notificationID)) {
        // letzte verarbeitete Nachricht muss eine Metadatennachricht sein
        // sonst wird Abbruch ignoriert
        if (status.getLastNotification() != null
            && status.getLastNotification()
                .equals(NotificationId.UNTERSCHRIFT_METADATEN)) {
          timeStamptoCall_startSigning = 0;
          // cancelSign
          if (bridge != null) {
            cancelSign();
          }
        }
        else {
          Log.jlog.debug("Signaturprozess läuft nicht, Unterschrift Abbruch "
              + "wird ignoriert! ");
        }
      }
      else if (NotificationId.SMARTPHONE_UNPAIRED.name()
          .equals(notificationID)) {
        Log.jlog.debug("UNPAIR empfangen!");
        Log.jlog.debug("codehasChanged() " + codehasChanged());

        // Waits 2 s before deciding. A changed URL or code drops the pairing so that prepare
        // re-pairs with the new values. A token that fails the check, or a missing session id,
        // cancels on the pad, drops the pairing and stops. In all other cases the unpair notice is
        // ignored.
        Thread.sleep(2000);

        if (codehasChanged()) {
          Log.jlog.debug("Server URL or CODE has changed !!!");
          status.setPairingResult(null);
        }
        else if (!isTokenValid(status.getPairingResult().getInsignURL())
            || fromJson.getSessionid() == null) {
          if (bridge != null) {
            bridge.sendCancelSign();
          }
          status.setPairingResult(null);
          stopRun();
        }
      }
      else if (NotificationId.FOTO_METADATEN.name().equals(notificationID)
          || NotificationId.FOTO_ABBRUCH.name().equals(notificationID)) {
        // Fotoauslösen ist explizit nicht implementiert
        // Intentional NOOP
      }
      else {
        // Unknown notification ids are only logged.
        Log.jlog.debug("Listener: invalid notification ID: "
            + fromJson.toString());
      }
    }
  }

  /**
   * 
   * @throws ClientProtocolException
   * @throws IOException
   * @throws KeyManagementException
   * @throws URISyntaxException
   */
  protected void sendReadyNotification()
      throws ClientProtocolException, IOException, KeyManagementException,
      URISyntaxException {
    // prepare a wrapper for a basic notification
    JSONClientNotification notification = new JSONClientNotification();
    notification.setClienttype("pc");
    notification.setNotificationid(NotificationId.SMARTPHONE_READY.name());
    notification.setNotification("Bereit um weitere Nachrichten "
        + "zu verarbeiten.");
    notification.setReady(true);

    // pack it in request object
    JSONObject jsonObject = new JSONObject();
    // Sends the literal NO_SESSION when no session id is known.
    jsonObject.put("sessionid",
        status.getPairingResult().getSessionid() != null
            ? status.getPairingResult().getSessionid() : "NO_SESSION");
    jsonObject.put("clienttype", CLIENT_TYPE);
    jsonObject.put("notification",
        new JSONObject(json.object2String(notification)));

    // send request as JSON string
    requestHelper.doHTTPJSONRequest(jsonObject,
        status.getPairingResult().getInsignURL()
            + "rest/signprocess/sendnotify");
  }

  /**
   * 
   * @param result
   * @return
   * @throws IOException
   */
  private JSONWaitForNotificationResponse parseJson(String result)
      throws IOException {
    JSONWaitForNotificationResponse fromJson = null;
    // An empty input yields null. A parse failure or a positive error field becomes an
    // IOException, which the worker's handler treats as a connection error.
    if (!result.isEmpty()) {
      try {
        fromJson = json.String2Obj(result,
            JSONWaitForNotificationResponse.class);
      }
      catch (Exception oExp) {
        throw new IOException("Serverkommunikation fehlgeschlagen."
            + " Ungültige Antwort.");
      }

      Log.jlog.debug(fromJson.getMessage());

      if (fromJson.getError() > 0) {
        throw new IOException(fromJson.getMessage());
      }
    }
    return fromJson;
  }

  /**
   * 
   * @param meta
   * @throws UPadException
   */
  private void startSigning(JSONInsignSignatureMetadata meta)
      throws UPadException {
    boolean valid = true;
    boolean hasChecksum = false;
    String publicKey = meta.getPublickey();

    // A key of the form key:::checksum is checked with rsaeu, and only the key part is kept. A key
    // without the separator is used as it is, and hasChecksum stays false.
    if (null != publicKey && publicKey.contains(":::")) {
      String[] publicKeySeperated = publicKey
          .split(":::");

      if (null != publicKeySeperated && publicKeySeperated.length > 1) {
        hasChecksum = true;
        String key = publicKeySeperated[0];
        String checksum = publicKeySeperated[1];

        // check public key
        try {
          if (rsaeu.checkBlockWithEncryptedChecksum(key, checksum)) {
            Log.jlog.info("public key is valid");
            meta.setPublickey(key);
          }
          else {
            // When verification fails or throws, the pad's signing is cancelled and none of the
            // metadata reaches the status.
            valid = false;
            cancelSign();
            Log.jlog.error(
                "Bei der Kommunikation mit inSign ist ein Fehler aufgetreten."
                    + " Bitte kontaktieren Sie"
                    + " den Betreiber von inSign. (3537)");
          }
        }
        catch (Exception e) {
          valid = false;
          cancelSign();
          Log.jlog.error("inSign Error (3537) " + e.getMessage(), e);
        }
      }
    }

    // All metadata is copied into the shared status before startSign. Marking metadata as the last
    // notification lets a later abort be honoured.
    if (valid) {
      status.getPairingResult().setSessionid(meta.getSessionid());

      status.setDocID(meta.getDocid());
      status.setSignatureID(meta.getSignatureid());

      status.setPosition(meta.getPositionAsJSONString());
      // The position is stored twice, once as its JSON string and once parsed into a
      // JSONPagePosition.
      status.setPositionobj(this.json.String2Obj(
          meta.getPositionAsJSONString(), JSONPagePosition.class));

      status.setRole(meta.getRole());
      status.setAnrede(meta.getAnrede());
      status.setVorname(meta.getVorname());
      status.setNachname(meta.getNachname());
      status.setGebdat(meta.getGebdat());
      status.setOrt(meta.getOrt());
      status.setInfostring(meta.getInfostring());
      status.setDocumenttype(meta.getDocumenttype());
      status.setTan(meta.getTanumber());
      status.setDocchecksum(meta.getDocchecksum());
      status.setDocname(meta.getDocname());
      status.setPublicKey(meta.getPublickey());
      status.setHasChecksum(hasChecksum);
      status.setOneTimePassword(meta.getOneTimePassword());

      status.setLastNotification(NotificationId.UNTERSCHRIFT_METADATEN);

      // A failed start is treated as an active signing process: it is cancelled and retried once.
      // A second failure propagates to the worker's handler, which unpairs and stops the run.
      try {
        bridge.startSign();
        timeStamptoCall_startSigning = System.currentTimeMillis();
      }
      catch (UPadException e) {
        Log.jlog.debug("Signaturprozess vorhanden, probiere es erneut.");
        cancelSign();
        bridge.startSign();
      }
    }
  }

  /**
   * Swallows bridge errors, so callers continue after a failed cancel.
   */
  private void cancelSign() {
    try {
      bridge.cancelSign();
    }
    catch (Exception e) {
      Log.jlog.error(e);
    }
  }

  protected String getNotification() throws ClientProtocolException,
      IOException, KeyManagementException, NoSuchAlgorithmException,
      URISyntaxException, UPadException {
    // Without a pairing, unpairmobile makes no request and returns an empty string, so the worker
    // does nothing and the loop goes back to prepare.
    if (status.getPairingResult() == null) {
      return unpairmobile(
          status.getUpadCode().getInsignURL());
    }
    else {
      JSONObject json = new JSONObject();
      json.put("sessionid",
          status.getPairingResult() != null
              && status.getPairingResult().getSessionid() != null
                  ? status.getPairingResult().getSessionid() : "NO_SESSION");
      json.put("clienttype", CLIENT_TYPE);
      json.put("userID", status.getPairingResult().getUserID());
      json.put("pairingToken",
          status.getPairingResult().getPairingToken());

      // The response body of this registerclient call, sent with the session, user and token, is
      // the text that processNotification parses.
      return requestHelper.doHTTPJSONRequest(json,
          status.getPairingResult().getInsignURL()
              + "rest/signprocess/registerclient",
          true);
    }
  }

  /**
   * 
   * @return
   */
  private boolean codehasChanged() {
    // Returns true when the pairing, pad code or stored code is missing, or when the paired URL or
    // code differs from the configured one. For example, a pairing made with code A while the pad
    // now holds code B returns true.
    if (status.getPairingResult() != null && status.getUpadCode() != null
        && status.getCode() != null) {

      if (false == status.getPairingResult().getInsignURL()
          .equals(status.getUpadCode().getInsignURL())
          || false == status.getCode().equals(status.getUpadCode().getCode())) {
        return true;
      }

      return false;
    }
    else {
      return true;
    }
  }

  /**
   * 
   * @throws ClientProtocolException
   * @throws IOException
   * @throws KeyManagementException
   * @throws NoSuchAlgorithmException
   * @throws URISyntaxException
   */
  private void pairmobile()
      throws ClientProtocolException, IOException, KeyManagementException,
      NoSuchAlgorithmException, URISyntaxException {
    JSONObject jsonPairing = new JSONObject();
    // Sends the literal NO_SESSION as the pairing code when the pad has no code.
    jsonPairing.put("pairingCode",
        status.getUpadCode().getCode() != null
            ? status.getUpadCode().getCode() : "NO_SESSION");
    if (bridge != null && bridge.getVendorName() != null
        && bridge.getVendorName().equals("stepover")) {
      jsonPairing.put("deviceDisplayName", "U-Pad stepover");
    }
    else {
      jsonPairing.put("deviceDisplayName", "U-Pad");
    }
    jsonPairing.put("deviceID", "UPAD");

    String pairResponse = requestHelper.doHTTPJSONRequest(jsonPairing,
        status.getUpadCode().getInsignURL() + "rest/mobilepairing/pairmobile");

    JSONUpadPairingResult pairResult = json
        .String2Obj(pairResponse, JSONUpadPairingResult.class);
    // The configured URL is stored on the result, so later calls use the URL the pairing was made
    // against.
    pairResult.setInsignURL(status.getUpadCode().getInsignURL());

    // A null or nonzero error stops the run, but the result and code are still stored below.
    if (pairResult.getError() == null || pairResult.getError().intValue() != 0) {
      stopRun();
    }

    status.setCode(status.getUpadCode().getCode());
    status.setPairingResult(pairResult);
  }

  /**
   * 
   * @param targetURL
   * @throws IOException
   * @throws KeyManagementException
   * @throws NoSuchAlgorithmException
   * @throws URISyntaxException
   */
  public String unpairmobile(String targetURL) throws IOException,
      KeyManagementException, NoSuchAlgorithmException, URISyntaxException {
    String response = "";
    // Sends a request only when a pairing exists and its token checks valid. Otherwise it returns
    // an empty string and leaves the pairing untouched.
    if (status.getPairingResult() != null && false != isTokenValid(targetURL)) {
      JSONObject jsonUnpair = new JSONObject();
      jsonUnpair.put("pairingToken", status
          .getPairingResult().getPairingToken());
      jsonUnpair.put("userID", status.getPairingResult().getUserID());
      jsonUnpair.put("sessionid", status.getPairingResult().getSessionid());

      response = requestHelper.doHTTPJSONRequest(jsonUnpair,
          targetURL + "rest/mobilepairing/unpair");

      Log.jlog.debug("unpairmobile() ausgeführt");
      status.setPairingResult(null);
    }
    return response;
  }

  /**
   * 
   * @throws UPadException
   */
  private synchronized void resetUpadScreen() throws UPadException {
    if (bridge != null) {
      bridge.sendCancelSign();
    }

    cancelSign();
  }

  /**
   * 
   * @param targetURL
   * @return
   */
  private boolean isTokenValid(String targetURL) {
    // Only error code 1 means invalid; any other code counts as valid. Any exception, including a
    // missing pairing result, returns false.
    try {
      JSONObject jsonToken = new JSONObject();
      jsonToken.put("pairingToken",
          status.getPairingResult().getPairingToken());
      jsonToken.put("userID", status.getPairingResult().getUserID());
      String pairResponse = requestHelper.doHTTPJSONRequest(jsonToken,
          targetURL + "rest/mobilepairing/checktoken");

      JSONBasicResult jsonTokenResult = json
          .String2Obj(pairResponse, JSONBasicResult.class);

      if (jsonTokenResult.getError().intValue() == 1) {
        return false;
      }
      else {
        return true;
      }
    }
    catch (Exception e) {
      return false;
    }
  }

  public synchronized boolean isRun() {
    return run;
  }

  /**
   * Clears the pairing only when a bridge is set, and shows the message through bridge.stop (null
   * from the plain stopRun). It then drops the bridge and clears the flag, so the loop idles until
   * setBridge and startRun are called again.
   */
  public synchronized void stopRun(String message) {
    Log.jlog.error("stopRun()");
    try {
      if (bridge != null) {
        status.setPairingResult(null);
        bridge.stop(message);
      }
    }
    catch (UPadException e) {
      Log.jlog.error("stopRun: " + e.getMessage(), e);
    }
    bridge = null;
    this.run = false;
  }

  /**
   * Stops the thread for synchronization
   */
  public void stopRun() {
    stopRun(null);
  }

  /**
   * Starts the thread for synchronization
   */
  public void startRun() {
    Log.jlog.debug("Listener: startRun");
    run = true;
  }

  /**
   * Sets the UPad Bridge
   * 
   * @param selectedBridge
   */
  public void setBridge(UPadBridge selectedBridge) {
    bridge = selectedBridge;
  }

  public long waitTimetoUnpair() {
    if (unpairMinutes == 0) {
      // Writes the default back into the field, so later calls skip this check.
      unpairMinutes = 30;
    }
    // Converts minutes to milliseconds; for example, 30 becomes 30 × 60 × 1000 = 1,800,000.
    return unpairMinutes * 60 * 1000;
  }

  public long waittoCallSigning() {
    // Converts the configured seconds to milliseconds; for example, 10 becomes 10,000.
    return waittoCall_startSigning * 1000;
  }

  public void unpairmobile() throws KeyManagementException,
      NoSuchAlgorithmException, IOException, URISyntaxException {
    // Guards every null link before unpairing against the configured URL, and does nothing if any
    // link is missing.
    if (this.status != null && status.getUpadCode() != null
        && status.getUpadCode().getInsignURL() != null) {
      unpairmobile(status
          .getUpadCode().getInsignURL());
    }
  }

  public long getTimeStamptoUnpair() {
    return timeStamptoUnpair;
  }

  public void setTimeStamptoUnpair(long timeStamptoUnpair) {
    this.timeStamptoUnpair = timeStamptoUnpair;
  }

  public StatusKeeper getStatus() {
    return status;
  }

  public JsonHelper getJson() {
    return json;
  }
}
