package de.is2.upad.standin;

import de.is2.sign.service.rest.json.JSONPagePosition;
import de.is2.sign.service.rest.json.JSONSignatureLine;
import de.is2.sign.service.rest.json.JSONStoreSignature;
import de.is2.upad.bitmaptransform.ISignature2Image;
import de.is2.upad.comhelper.JsonHelper;
import de.is2.upad.encryption.IEncryptionUtils;
import de.is2.upad.iface.UPadBridge;
import de.is2.upad.iface.UPadException;
import de.is2.upad.insigncom.INotificationSender;
import de.is2.upad.logging.Log;
import de.is2.upad.util.StatusKeeper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for a signature pad and its driver, for running the bridge where no pad can be had.
 * The pad is plugged in while its pen file (setting upad.standin.penfile) exists; the file's
 * lines are the pen strokes, "x y" a point and a blank line lifting the pen. The OK button is
 * confirmSign().
 */
@Component
public class PenFilePad implements UPadBridge {

	@Value("${upad.standin.penfile:upad-pen.txt}")
	private String penFile;

	@Autowired
	private INotificationSender sender;

	@Autowired
	private ISignature2Image signature2Image;

	@Autowired
	private IEncryptionUtils encryptionUtils;

	@Autowired
	private JsonHelper json;

	@Autowired
	private StatusKeeper status;

	/** Checks the pen file about once a second while the pad is initialised, else null. */
	private volatile Thread watcher;
	private volatile boolean signing;
	private Runnable disconnectListener;
	private byte[] backgroundImage;

	public String getVendorName() {
		return "PenFile";
	}

	public boolean isAvailable() {
		return watcher != null && findDevice();
	}

	public boolean findDevice() {
		return new File(penFile).exists();
	}

	public void init() {
		Log.jlog.info("pad: init, pen file " + new File(penFile).getAbsolutePath());
	}

	public void initDevice() {
		Thread thread = new Thread(this::watch, "pen file watcher");
		thread.setDaemon(true);
		watcher = thread;
		thread.start();
	}

	private void watch() {
		while (watcher == Thread.currentThread()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			if (watcher == Thread.currentThread() && !findDevice()) {
				Log.jlog.info("pad: pulled out");
				watcher = null;
				signing = false;
				if (disconnectListener != null) {
					disconnectListener.run();
				}
			}
		}
	}

	public void stop() {
		stop(null);
	}

	public void stop(String message) {
		Log.jlog.info("pad: stop " + message);
		watcher = null;
		signing = false;
	}

	public void setDisconnectListerner(Runnable listener) {
		disconnectListener = listener;
	}

	public void setJarVersionNumber(String version) {
		Log.jlog.info("pad: bridge version " + version);
	}

	public void setBackgroundImage(byte[] backgroundImage) {
		Log.jlog.info("pad: background image of " + (backgroundImage == null ? 0 : backgroundImage.length) + " bytes");
		this.backgroundImage = backgroundImage;
	}

	public byte[] getBackgroundImage() {
		return backgroundImage;
	}

	public synchronized void startSign() throws UPadException {
		if (signing) {
			throw new UPadException("signing already running");
		}
		Log.jlog.info("pad: signing started");
		sender.resetPointcollector();
		signing = true;
	}

	public synchronized void cancelSign() throws UPadException {
		if (signing) {
			Log.jlog.info("pad: signing cancelled");
			signing = false;
			try {
				sender.cancelNotification();
			} catch (IOException | URISyntaxException e) {
				throw new UPadException(e.getMessage());
			}
		}
	}

	/**
	 * The pad's OK button: sends the pen file's strokes as the signature, or goes on signing while
	 * the file holds none.
	 */
	public synchronized void confirmSign() throws UPadException {
		if (!signing) {
			throw new UPadException("no signing running");
		}
		try {
			List<JSONSignatureLine> lines = readStrokes();
			long time = System.currentTimeMillis();
			for (JSONSignatureLine line : lines) {
				sender.addToPoinatcollector(time++, (float) line.getMx(), (float) line.getMy(), (float) line.getLx(),
						(float) line.getLy());
			}
			if (!sender.hasSignature()) {
				Log.jlog.info("pad: no strokes, signing goes on");
				return;
			}
			JSONSignatureLine[] data = lines.toArray(new JSONSignatureLine[0]);
			JSONPagePosition position = status.getPositionobj();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(signature2Image.createSignatureImageAWT(data, position.getW(), position.getH()), "png", png);
			byte[] penData = json.object2String(data).getBytes(StandardCharsets.UTF_8);
			byte[] encrypted = encryptionUtils.encrypt(encryptionUtils.compress(penData), status.getPublicKey());
			JSONStoreSignature signature = new JSONStoreSignature();
			signature.setImage(new String(encryptionUtils.base64encode(png.toByteArray()), StandardCharsets.US_ASCII));
			signature.setBiodata(new String(encryptionUtils.base64encode(encrypted), StandardCharsets.US_ASCII));
			signing = false;
			sender.sendSignatureData(signature);
			Log.jlog.info("pad: signature of " + data.length + " segments sent");
		} catch (IOException | URISyntaxException | GeneralSecurityException e) {
			throw new UPadException(e.getMessage());
		}
	}

	private List<JSONSignatureLine> readStrokes() throws IOException {
		List<JSONSignatureLine> lines = new ArrayList<>();
		double[] last = null;
		for (String row : Files.readAllLines(new File(penFile).toPath())) {
			String[] xy = row.trim().split("\\s+");
			if (xy.length < 2) {
				last = null;
				continue;
			}
			double[] point = { Double.parseDouble(xy[0]), Double.parseDouble(xy[1]) };
			if (last != null) {
				lines.add(new JSONSignatureLine(last[0], last[1], point[0], point[1]));
			}
			last = point;
		}
		return lines;
	}

	public void sendCancelSign() {
		Log.jlog.info("pad: idle screen");
	}

	public boolean showButtons() {
		return signing;
	}

	public boolean isBusy() {
		return signing;
	}

	public void showMessage(String message) {
		Log.jlog.info("pad: message " + message);
	}

	public void setLED_Green() {
		Log.jlog.debug("pad: LED green");
	}

	public void setLED_OFF() {
		Log.jlog.debug("pad: LED off");
	}
}
