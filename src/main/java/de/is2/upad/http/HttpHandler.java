/*
 * Answers the local HTTP requests that drive a signature pad, with the URL path selecting the
 * action. handle serves CORS preflights directly; for other requests it checks the Origin header
 * against an optional whitelist, reads the UTF-8 body, and passes the decoded URI to
 * interpretResult, which works on the shared UpadController, StatusKeeper and
 * NotificationSenderSimpleMode state. Several actions block the request thread and poll that
 * shared state every 200 ms until another thread changes it or a timeout passes. The result bytes
 * become the response entity, with a content type guessed from their first byte.
 */
package de.is2.upad.http;

import com.google.gson.Gson;

import de.is2.sign.service.rest.json.JSONPagePosition;
import de.is2.sign.service.rest.json.JSONUpadCode;
import de.is2.sign.service.rest.json.NotificationId;
import de.is2.upad.UpadController;
import de.is2.upad.comhelper.JsonHelper;
import de.is2.upad.iface.UPadException;
import de.is2.upad.insigncom.NotificationSenderSimpleMode;
import de.is2.upad.logging.Log;
import de.is2.upad.util.StatusKeeper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.util.encoders.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every injection point its own instance, so idcount is not shared between
 * handler instances.
 */
@Component
@Scope("prototype")
public class HttpHandler implements HttpRequestHandler {

  // Autowiring
  @Autowired
  private UpadController upadController;

  @Autowired
  private JsonHelper json;

  @Autowired
  private StatusKeeper status;

  /**
   * Counter behind the ids handed out by /aquiresignature; "id" plus its current value is also the
   * default id for /waitforsignature.
   */
  private int idcount = 0;

  /**
   * Read once when the class loads; a later change to the system property has no effect.
   */
  private static final String whitelistPattern =
      System.getProperty("whitelistPattern");

  public void handle(HttpRequest request, HttpResponse response,
      HttpContext context) throws IOException {

    Log.jlog.debug("Request line: " + request.getRequestLine());

    String originHeader = "";
    Header origin = request.getFirstHeader("Origin");
    if (origin != null) {
      // getOriginHeader throws a RuntimeException for a rejected origin, and handle does not catch
      // it, so no headers are set for that request.
      originHeader = getOriginHeader(origin.getValue());
    }
    Log.jlog.debug("originHeader: " + originHeader);

    String method = request.getRequestLine().getMethod()
        .toUpperCase(Locale.ENGLISH);

    if (method.equals("OPTIONS")) {
      // CORS preflight request
      response.setStatusCode(HttpStatus.SC_OK);
      // A preflight without an Origin header is answered with the wildcard; normal requests take
      // no such fallback.
      response.addHeader("Access-Control-Allow-Origin",
          originHeader.isEmpty() ? "*" : originHeader);
      response.addHeader("Access-Control-Allow-Methods",
          "GET, PUT,POST, OPTIONS");
      response.addHeader("Access-Control-Max-Age", "1728000");
      Header header = request.getFirstHeader("Access-Control-Request-Headers");
      if (null != header) {
        response.addHeader("Access-Control-Allow-Headers", header.getValue());
      }
      Log.jlog.debug("Responding to OPTIONS");
      return;
    }

    Log.jlog.debug("Start POST");

    // else handle request normally
    headerConfig(response, originHeader);

    // get post content
    String content = "";
    if (request instanceof HttpEntityEnclosingRequest) {
      HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
      // Only requests that carry an entity have a body; GET requests reach interpretResult with an
      // empty string.
      content = EntityUtils.toString(entity, "UTF-8");
    }

    // The URI is URL-decoded once here; pairing arguments are decoded a second time in decodeURI.
    byte[] ret =
        interpretResult(method, URLDecoder.decode(request
            .getRequestLine().getUri(), "UTF-8"), content);
    response.setEntity(getByteArrayEntity(ret));

    Log.jlog.debug("End POST");
  }

  protected String getOriginHeader(String header) {
    // A blank property, or the literal placeholder left by unfiltered configuration, disables the
    // check and echoes the origin unchanged.
    if (StringUtils.isBlank(whitelistPattern)
        || whitelistPattern.equals("${whitelistPattern}")) {
      return header;
    }
    Pattern pattern = Pattern.compile(whitelistPattern);
    Matcher matcher = pattern.matcher(header);
    // The whole header must match and the pattern must have exactly two groups; the result joins
    // them, e.g. "(x)-(y)" on "x-y" returns "xy".
    if (matcher.matches() && matcher.groupCount() == 2) {
      return matcher.group(1) + matcher.group(2);
    }
    throw new RuntimeException("Origin: " + header + " not allowed");
  }

  protected boolean decodeURI(String args) throws UnsupportedEncodingException {
    // hier kommt z.B.
    // insignpad://<code>#<URL-kodierte inSign-URL>
    if (args.equals("")) {
      // An empty argument string is rejected before decoding, so the caller's pairing branch fails
      // with this exception.
      throw new IllegalArgumentException("Pairing-Parameter fehlt!");
    }
    return parseUPadCode(URLDecoder.decode(args, "UTF-8"));
  }

  /**
   * Versucht URL zu parsen
   * 
   * @param args
   * @return true, wenn eine inSign-URL enthalten ist
   */
  protected boolean parseUPadCode(String args) {
    String[] splited = args.replace("insignpad://", "").split("#");
    // split drops trailing empty strings, so "AB12#" yields one part and is rejected, as is any
    // argument with a second '#'.
    if (splited.length != 2) {
      throw new IllegalArgumentException("Pairing-Parameter # fehlt!");
    }
    JSONUpadCode jsonUpadCODE = new JSONUpadCode();
    jsonUpadCODE.setCode(splited[0].replaceAll("/", ""));
    String insignURL = splited[1];
    jsonUpadCODE.setInsignURL(addTrailingSlash(insignURL));
    status.setUpadCode(jsonUpadCODE);
    return StringUtils.isNotEmpty(insignURL);
  }

  protected String addTrailingSlash(String url) {
    // Appends '/' only to non-blank URLs that lack it, so "a" becomes "a/" while "a/" and "" are
    // returned unchanged.
    return (!url.endsWith("/") && !StringUtils.isBlank(url)) ? url + "/" : url;
  }

  private void headerConfig(HttpResponse response, String originHeader) {
    response.setStatusCode(HttpStatus.SC_OK);
    // For a request without an Origin header the value written here is an empty string.
    response.addHeader("Access-Control-Allow-Origin", originHeader);
    response.addHeader("Connection", " keep-alive");
  }

  private ByteArrayEntity getByteArrayEntity(byte[] ret) {
    if (ret != null) {
      ByteArrayEntity be = new ByteArrayEntity(ret);
      // A first byte of 0x89, the first byte of the PNG signature, gives image/png; '{' gives
      // JSON; anything else, including an empty array, is labelled image/gif.
      be.setContentType(ret.length > 0 && ret[0] == (byte) 0x89 ? "image/png"
          : ret.length > 0 && ret[0] == '{' ? "application/json" : "image/gif");
      return be;
    }
    return null;
  }

  private byte[] interpretResult(String method, String url, String content)
      throws UnsupportedEncodingException {
    byte[] ret = null;
    // set localhostConnection timestamp
    upadController.setLocalhostConnection(System.currentTimeMillis());
    // The checks down to /confirm are separate ifs, so one URL can trigger several of them and the
    // last assignment to ret wins.
    if (url.contains("/detection") || url.contains("/calldetected")) {

      if (url.contains("/calldetected")) {
        // wait until the pairing result has been reset
        while (upadController.getListenerThread().getStatus()
            .getPairingResult() != null) {
          try {
            Thread.sleep(200);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }

      upadController.setLoopState(1);
      ret =
          Base64
              .decode("R0lGODlhAQABAPAAAAAAAAAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw=="
                  .getBytes());
    }
    if (url.contains("/idle")) {
      upadController.setLoopState(0);
      ret =
          Base64
              .decode("R0lGODlhAQABAPAAAAAAAAAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw=="
                  .getBytes());

    }
    // This also matches "/cancelaquisition", so that request runs this pad cancel too and returns
    // the result set here.
    if (url.contains("/cancel")) {
      try {
        if (upadController.getInitializedPad() == null) {
          throw new UPadException("no pad initialized");
        }
        upadController.getInitializedPad().cancelSign();
        upadController.getInitializedPad().sendCancelSign();
        ret =
            Base64
                .decode("R0lGODlhAQABAPAAAAAAAAAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw=="
                    .getBytes());
      } catch (UPadException e) {
        ret =
            Base64
                .decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAABmJLR0QA/wD/AP+gvaeTAAAACXBIWXMAAAsTAAALEwEAmpwYAAAAB3RJTUUH3ggZDgoG4JPkngAAAAxpVFh0Q29tbWVudAAAAAAAvK6ymQAAAAtJREFUCNdjYEAHAAASAAHviVSkAAAAAElFTkSuQmCC"
                        .getBytes());
        Log.jlog.error(e);
      }
    }
    if (url.contains("/confirm")) {
      try {
        if (upadController.getInitializedPad() == null) {
          throw new UPadException("no pad initialized");
        }
        upadController.getInitializedPad().confirmSign();
        upadController.getInitializedPad().sendCancelSign();
        ret =
            Base64
                .decode("R0lGODlhAQABAPAAAAAAAAAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw=="
                    .getBytes());
      } catch (UPadException e) {
        ret =
            Base64
                .decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAABmJLR0QA/wD/AP+gvaeTAAAACXBIWXMAAAsTAAALEwEAmpwYAAAAB3RJTUUH3ggZDgoG4JPkngAAAAxpVFh0Q29tbWVudAAAAAAAvK6ymQAAAAtJREFUCNdjYEAHAAASAAHviVSkAAAAAElFTkSuQmCC"
                        .getBytes());
        Log.jlog.error(e);
      }
    }
    // From here the checks form one else-if chain, so the later actions run only when the URL does
    // not contain "/delete".
    if (url.contains("/delete")) {
      try {
        if (upadController.getInitializedPad() == null) {
          throw new UPadException("no pad initialized");
        }
        upadController.getInitializedPad().startSign();
        ret =
            Base64
                .decode("R0lGODlhAQABAPAAAAAAAAAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw=="
                    .getBytes());
      } catch (UPadException e) {
        ret =
            Base64
                .decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAABmJLR0QA/wD/AP+gvaeTAAAACXBIWXMAAAsTAAALEwEAmpwYAAAAB3RJTUUH3ggZDgoG4JPkngAAAAxpVFh0Q29tbWVudAAAAAAAvK6ymQAAAAtJREFUCNdjYEAHAAASAAHviVSkAAAAAElFTkSuQmCC"
                        .getBytes());
        Log.jlog.error(e);
      }
    } else if (url.contains("/kill")) {
      // ret stays null, so getByteArrayEntity returns null and no entity is set on the response.
      upadController.setKillSignalRecived(true);
    } else if (url.contains("/showbuttons")) {
      if (upadController.getInitializedPad() != null
          && upadController.getInitializedPad().showButtons()) {
        ret =
            Base64
                .decode("R0lGODlhAQABAPAAAAAAAAAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw=="
                    .getBytes());
      } else {
        ret =
            Base64
                .decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAABmJLR0QA/wD/AP+gvaeTAAAACXBIWXMAAAsTAAALEwEAmpwYAAAAB3RJTUUH3ggZDgoG4JPkngAAAAxpVFh0Q29tbWVudAAAAAAAvK6ymQAAAAtJREFUCNdjYEAHAAASAAHviVSkAAAAAElFTkSuQmCC"
                        .getBytes());
      }
    } else if (url.contains("insignpad://")) {
      String args = url.substring(url.indexOf("insignpad://"))
          .split("insignpadend")[0];

      if (decodeURI(args)) {
        // The pairing code is now in StatusKeeper; setFound(false) ensures the loop below waits
        // for a fresh result from the other thread.
        upadController.setCodeReceived(true);
        upadController.setFound(false);
        long tstart = System.currentTimeMillis();
        // Polls every 200 ms; after 25 s it stores "failed" so the request ends with the failure
        // payload.
        while (!upadController.isFound()) {
          try {
            Thread.sleep(200);
            // Timeout in ms:
            if (System.currentTimeMillis() > tstart + 25000) {
              upadController.setResponse("failed");
              break;
            }
          } catch (InterruptedException e) {
            Log.jlog.error(e);
          }
        }
      } else {
        upadController.getResponse().equals("Uri not Whitlisted");
      }
      // An empty response string is taken as success; it is cleared afterwards so the next pairing
      // request starts clean.
      if (upadController.getResponse().equals("")) {
        ret =
            Base64
                .decode("R0lGODlhAQABAPAAAAAAAAAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw=="
                    .getBytes());
      } else {
        ret =
            Base64
                .decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAABmJLR0QA/wD/AP+gvaeTAAAACXBIWXMAAAsTAAALEwEAmpwYAAAAB3RJTUUH3ggZDgoG4JPkngAAAAxpVFh0Q29tbWVudAAAAAAAvK6ymQAAAAtJREFUCNdjYEAHAAASAAHviVSkAAAAAElFTkSuQmCC"
                        .getBytes());
      }
      upadController.setResponse("");
    } else if (url.contains("/getstatus")) {
      boolean threadRuns = true;
      try {
        // Any exception, such as no listener thread existing yet, is treated as not running and
        // gives the failure payload.
        threadRuns = upadController.getListenerThread().isRun();
      } catch (Exception e) {
        threadRuns = false;
      }
      if (threadRuns) {
        ret =
            Base64
                .decode("R0lGODlhAQABAPAAAAAAAAAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw=="
                    .getBytes());
      } else {
        ret =
            Base64
                .decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAABmJLR0QA/wD/AP+gvaeTAAAACXBIWXMAAAsTAAALEwEAmpwYAAAAB3RJTUUH3ggZDgoG4JPkngAAAAxpVFh0Q29tbWVudAAAAAAAvK6ymQAAAAtJREFUCNdjYEAHAAASAAHviVSkAAAAAElFTkSuQmCC"
                        .getBytes());
      }
    } else if (url.contains("/aquiresignature")) {
      // Marks every earlier acquisition as cancelled so clients still waiting on an old id stop
      // waiting.
      NotificationSenderSimpleMode.setAllState("cancel");
      // Gson returns null for an empty body, so a request without content falls back to a default
      // input object.
      AquireSignatureInput input =
          new Gson().fromJson(content, AquireSignatureInput.class);
      if (input == null) {
        input = new AquireSignatureInput();
      }
      this.idcount++;
      // Example: the third acquisition on this instance answers {"id":"id3"}, and that id is
      // stored as the signature id.
      ret = ("{\"id\":\"id" + this.idcount + "\"}").getBytes("UTF-8");
      this.status.setDocID(null);
      this.status.setSignatureID("id" + this.idcount);
      this.status.setPosition(null);
      // A fixed position on page 0 with origin (0.5, 0.5), width 0.5 and height 0.1 replaces any
      // document-based position.
      JSONPagePosition posi = new JSONPagePosition();
      posi.setW(0.5d);
      posi.setH(0.1d);
      posi.setPage(0);
      posi.setX0(0.5d);
      posi.setY0(0.5d);
      this.status.setPositionobj(posi);
      this.status.setRole(input.getReasonText());
      this.status.setAnrede(null);
      this.status.setVorname(null);
      this.status.setNachname(null);
      this.status.setGebdat(null);
      this.status.setOrt(null);
      this.status.setInfostring(input.getReasonText());
      this.status.setDocumenttype(null);
      this.status.setTan(null);
      this.status.setDocchecksum(null);
      this.status.setDocname(null);
      this.status.setPublicKey(null);
      this.status.setHasChecksum(false);
      this.status.setLastNotification(NotificationId.UNTERSCHRIFT_METADATEN);
      // The background image arrives base64 encoded in the JSON and is decoded before it is handed
      // to the controller.
      if (input.getBackgroundImageb64() != null) {
        this.upadController.setBackgroundImage(Base64.decode(input
            .getBackgroundImageb64()));
      }
      this.upadController.setDirectAquire(true);
      NotificationSenderSimpleMode.currentid = "id" + this.idcount;
      // The id starts as "waiting"; /waitforsignature polls this state until it changes.
      NotificationSenderSimpleMode.setState("id" + this.idcount, "waiting");

    } else if (url.contains("/cancelaquisition")) {
      NotificationSenderSimpleMode.setAllState("cancel");
      this.upadController.setDirectAquire(false);
      if (this.upadController.getInitializedPad() != null) {
        try {
          this.upadController.getInitializedPad().cancelSign();
        } catch (UPadException e) {
        }
      }
    } else if (url.contains("/waitforsignature")) {
      // The greedy ".*" makes the group start at the last "id" in the URL, e.g.
      // "/waitforsignature/id7" gives "id7"; without a match the newest id is used.
      Matcher m = Pattern.compile(".*(id.*)").matcher(url);
      String id = "id" + this.idcount;
      if (m.find()) {
        id = m.group(1);
      }
      long start = System.currentTimeMillis();
      ret = null;
      boolean timedOut = false;
      // "running" and "waiting" keep the loop polling, while terminal states return at once as
      // JSON.
      do {
        String state = NotificationSenderSimpleMode.getState(id);
        if (state.equalsIgnoreCase("timeout")) {
          return "{\"timeout\":true}".getBytes();
        } else if (state.equalsIgnoreCase("cancel")) {
          return "{\"cancel\":true}".getBytes();
        } else if (state.equalsIgnoreCase("running")) {

        } else if (state.equalsIgnoreCase("nodevice")) {
          return "{\"error\":\"nodevice\"}".getBytes();
        } else if (state.equalsIgnoreCase("waiting")) {

        } else if (state.equalsIgnoreCase("done")) {
          return json.object2String(
              NotificationSenderSimpleMode.getStored(id)).getBytes();
        } else {
          Log.jlog.debug("Undefined state: " + state);
        }
        try {
          Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        // After 5 s the call returns {"wait":true}, so the client must call again to keep waiting.
        timedOut = System.currentTimeMillis() > start + 5000;
      } while (!timedOut);
      // still waiting after 5s
      return "{\"wait\":true}".getBytes();

    }
    // Null when no branch set a result, for example for /kill or an unknown path.
    return ret;
  }
}
