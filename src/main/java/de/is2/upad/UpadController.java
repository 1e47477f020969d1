/*
 * Spring singleton that drives signature pad bridges in one of two polling loops, chosen by the
 * UPADBRIDGESIMPLE property. Both loops start the socket listener thread and repeat until that
 * thread stops running or the kill flag is set. The standalone loop reacts to the directAquire
 * flag and starts signing itself. The inSign loop reacts to codeReceived and hands the found pad
 * to the service listener thread. Pads come from the UPadBridge beans in the context:
 * initHardwarePads reuses an available bridge from bridgeList, or stops them all and probes each
 * bean in turn. Flags set through the setters steer the loops, and loopState also sets the inSign
 * sleep in seconds.
 */
package de.is2.upad;

import de.is2.upad.iface.UPadBridge;
import de.is2.upad.iface.UPadException;
import de.is2.upad.insigncom.INotificationSender;
import de.is2.upad.insigncom.NotificationSender;
import de.is2.upad.insigncom.NotificationSenderSimpleMode;
import de.is2.upad.insigncom.ServiceListenerThread;
import de.is2.upad.insigncom.SocketListenerThread;
import de.is2.upad.logging.Log;
import de.is2.upad.util.SingleInstanceApplication;
import de.is2.upad.util.Version;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@Configuration
public class UpadController {

	/**
	 * Bridges that were initialised and found a device. getBridgeList creates the list lazily and
	 * disconnectOtherPads sets it to null, so read it only through getBridgeList.
	 */
	private ArrayList<UPadBridge> bridgeList;
	
	/**
	 * Set through the setter to ask the inSign loop for a pad, and cleared by the loop after each
	 * attempt. It is volatile so that the polling loop sees writes made by other threads.
	 */
	private volatile boolean codeReceived = false;

	private boolean found = false;
	
	private boolean killSignalRecived = false;

	private String response = "";
	
	/**
	 * Mode for run4inSign: 0 restarts the listener and socket threads, 1 pre-initialises StepOver
	 * bridges, and 2 is idle. The value also gives the sleep in seconds after each pass.
	 */
	private int loopState = 2; 
	
	/**
	 * Standalone counterpart of codeReceived. runStandalone clears it after each attempt, whether
	 * that attempt succeeds, finds no device or throws.
	 */
	private boolean directAquire = false;	
	
	@Autowired
	@Qualifier("applicationContext")
	private ApplicationContext context;
	
	@Autowired
	@Qualifier("serviceListenerThread")
	private ServiceListenerThread listenerThread;

	@Autowired
	@Qualifier("socketListenerThread")
	private SocketListenerThread socketThread;

	@Value("${UPADBRIDGESIMPLE}")
	private boolean simpleMode;

	@Autowired
	@Qualifier("singleInstanceApplication")
  private SingleInstanceApplication singleInstanceApplication;

	private UPadBridge initializedPad;
	
	private byte[] backgroundImageb64;
	
	/**
	 * Millisecond timestamp of a localhost connection, where 0 means none. checkLastConnections
	 * clears it and forces a restart once it is older than twice the unpair wait.
	 */
	private long localhostConnection = 0;


	/**
	 * Points the native and JNA library paths at UPAD_FOLDER and creates that folder. A failure to
	 * create the folder is only printed, and the loop chosen by simpleMode still runs.
	 */
	public void run() {
		System.setProperty("java.library.path", UPadBridge.UPAD_FOLDER.getAbsolutePath());
		System.setProperty("jna.library.path", UPadBridge.UPAD_FOLDER.getAbsolutePath());
	
		try {
			FileUtils.forceMkdir(UPadBridge.UPAD_FOLDER);
		} catch (IOException e) {
		  e.printStackTrace();
		}
		if (isSimpleMode()) runStandalone();
		else run4inSign();
	}

	@Bean
	public INotificationSender getNotificationSender(){
		return isSimpleMode() ? new NotificationSenderSimpleMode() : new NotificationSender();
	}
	
	/**
	 * Polls every 100 ms. Each directAquire request either finds a pad, registers a pull-out
	 * listener that marks the current notification as nodevice, starts signing and marks it
	 * running, or sets the no-device response. Exceptions are logged and clear the request, so the
	 * loop keeps polling.
	 */
	public void runStandalone() {
		Log.jlog.info("running in standalone mode");
		((NotificationSenderSimpleMode) getNotificationSender()).cleanNotifications();
		singleInstanceApplication.init();
		socketThread.start();
		while (socketThread.isRun()) {
			if (isKillSignalRecived() == false) {
				try {
					if (isDirectAquire()) {
						initializedPad = initHardwarePads();
						if (initializedPad != null) {
		          /* PulloutListener */
		          initializedPad.setDisconnectListerner(() -> {
		            NotificationSenderSimpleMode.setState(NotificationSenderSimpleMode.currentid, "nodevice");
		          });
							setResponse("");
							// A failing startSign is treated as a leftover signature process, so
							// it is cancelled and started once more. A second failure reaches the
							// outer catch, which logs it and drops the request.
							try {
								initializedPad.startSign();	
							} catch (UPadException e) {
								Log.jlog.debug("Signaturprozess vorhanden, probiere es erneut.");
								try {
									initializedPad.cancelSign();
								} catch (Exception e1) {
									Log.jlog.error(e1);
								}
								initializedPad.startSign();
							}
							NotificationSenderSimpleMode.setState(NotificationSenderSimpleMode.currentid, "running");
							setFound(true);
						} else {
							NotificationSenderSimpleMode.setState(NotificationSenderSimpleMode.currentid, "nodevice");
							setResponse("Keine Geräte gefunden! Bitte schließen Sie das Signaturpad an und probieren Sie es noch einmal!");								
						} 
						setDirectAquire(false);								
					}
					Thread.sleep(100);
				} catch (Exception e) {
					Log.jlog.error("UpadController.run() : ",e);
					setDirectAquire(false);
				}
			} else {
				// On kill, both threads are told to stop and the loop ends, which lets run return.
				listenerThread.stopRun();
				socketThread.stopRun();
				break;
			}
    }
	}
	
	/**
	 * On each codeReceived request, it acquires a pad and passes it to the listener thread. found
	 * is set to true even when no pad turned up.
	 */
	public void run4inSign() {
		Log.jlog.info("running in inSign mode");
		singleInstanceApplication.init();
		socketThread.start();
		listenerThread.start();
		while (socketThread.isRun()) {
			if (isKillSignalRecived() == false) {
				try {
					if (isCodeReceived()) {
						initializedPad = initHardwarePads();
						if (initializedPad != null) {
              // If the pad is pulled out while the listener is running, it sends a cancel to the
              // pad, unpairs the mobile and stops the listener. The lambda reads initializedPad
              // when it runs, so it acts on whichever pad is current at that time.
              initializedPad.setDisconnectListerner(() -> {
								if (listenerThread != null && listenerThread.isRun()) {
									try {
										if (initializedPad != null) {
											initializedPad.sendCancelSign();
                    }
										listenerThread.unpairmobile();
									} catch (Exception e1) {
										Log.jlog.error(e1);
									}
									listenerThread.stopRun();
								}
              });
							// The listener is re-autowired and restarted only if it is not already
							// running.
							if (false == listenerThread.isRun()) {
	              context.getAutowireCapableBeanFactory().autowireBean(listenerThread);
								listenerThread.startRun();
							}
							setResponse("");
						} else {
							setResponse("Keine Geräte gefunden! Bitte schließen Sie das Signaturpad an und probieren Sie es noch einmal!");
						}
						// This also runs when no pad was found, so in that case the listener
						// receives null.
						listenerThread.setBridge(initializedPad);
						setCodeReceived(false);
						setFound(true);
					}
					if (getLoopState() == 1) {
						tryPreinitStepover();
						setLoopState(2);
					}
					// Restart order: stop the listener and all pads, then stop, interrupt,
					// re-autowire and restart the socket thread. loopState returns to 2 afterwards.
					if (getLoopState() == 0) {
						listenerThread.stopRun();
						//bridge hardstop
						disconnectOtherPads();								
						context.getAutowireCapableBeanFactory().autowireBean(listenerThread);							
	          //socket hardstop
						socketThread.stopRun();		
						// A thread that is still alive after stopRun is interrupted before it is
						// re-autowired and started again.
						if (socketThread.isAlive()) socketThread.interrupt();
	          context.getAutowireCapableBeanFactory().autowireBean(socketThread);							
	          socketThread.startRun();
						setLoopState(2);
						System.gc();
					}
					// This may set loopState to 0, so the next sleep is zero and the restart runs at
					// once.
					checkLastConnections();
					// With loopState 2 the loop sleeps 2000 ms.
					Thread.sleep(1000 * getLoopState());	

				} catch (Exception e) {
					Log.jlog.error("UpadController.run() : ",e);
				}
			} else {
				listenerThread.stopRun();
				socketThread.stopRun();
				break;
			}
    }
	}
	
	/**
	 * Either of two timeouts forces a restart by setting loopState to 0 and clearing both
	 * timestamps: half the unpair wait after the listener's unpair timestamp, or twice that wait
	 * after localhostConnection. Example: with a wait of 60000 and an unpair timestamp T, the
	 * restart is triggered once the clock passes T + 30000.
	 */
	private void checkLastConnections() {
		if (listenerThread.getTimeStamptoUnpair() != 0 && System.currentTimeMillis() > listenerThread.getTimeStamptoUnpair() + listenerThread.waitTimetoUnpair() / 2) {
			listenerThread.setTimeStamptoUnpair(0);
			localhostConnection = 0;
			setLoopState(0);		
		}
		// The 2L makes this multiplication use long arithmetic.
		if (localhostConnection != 0 && System.currentTimeMillis() > localhostConnection + listenerThread.waitTimetoUnpair() * 2L) {
			listenerThread.setTimeStamptoUnpair(0);
			localhostConnection = 0;
			setLoopState(0);
		}
	}
	
	/**
	 * Every StepOver bridge bean that is not yet available but finds a device gets init and is
	 * added to bridgeList. Errors are logged separately for each bridge, and the remaining bridges
	 * are still tried.
	 */
	private void tryPreinitStepover() {
		Map<String, UPadBridge> bridgeMap = context.getBeansOfType(UPadBridge.class);					
		for (Map.Entry<String, UPadBridge> bridge : bridgeMap.entrySet()){
			if (bridge != null && bridge.getValue() != null && bridge.getValue().getVendorName() != null && bridge.getValue().getVendorName().equals("StepOver")) {
			  try {
			  	if (bridge.getValue().isAvailable() == false && bridge.getValue().findDevice()) {
				    bridge.getValue().init();		
			    	getBridgeList().add(bridge.getValue());
			  	}
	      } catch (UPadException e) {
	      	Log.jlog.error("Installed Bridge: " + e);
				}				
			}
		}
	}

	/**
	 * Returns the first listed bridge whose isAvailable is true. Otherwise it stops and clears the
	 * listed bridges, then tries each UPadBridge bean in map order. A bean that throws is stopped
	 * and retried once, and after a second failure it is stopped again. The first bridge that
	 * finds a device gets the jar version and the stored background image. A null result means no
	 * bean found a device.
	 */
	private UPadBridge initHardwarePads() {
		if (false == getBridgeList().isEmpty()) {
			Iterator<UPadBridge> iter = getBridgeList().iterator();
			while (iter.hasNext()) {
				UPadBridge bridge = iter.next();
				if (bridge.isAvailable()) {
		      return bridge;
				}
			}
		}

		disconnectOtherPads();

	  Map<String, UPadBridge> bridgeMap = context.getBeansOfType(UPadBridge.class);					
    UPadBridge selectedBridge = null;
    
		if(Log.jlog.isDebugEnabled()){			
			for (Map.Entry<String, UPadBridge> bridge : bridgeMap.entrySet()){
				Log.jlog.debug("Installed Bridge: " + bridge.getValue().getVendorName());
			}
		}

    for (Map.Entry<String, UPadBridge> bridge : bridgeMap.entrySet()){
	    try {
        selectedBridge = initBridge(bridge);	    
      } catch (UPadException e) {
				Log.jlog.debug("Bridge " + bridge.getValue().getVendorName() + " failed to init: ",e);	    	
        try {
          bridge.getValue().stop();
          selectedBridge = initBridge(bridge);         
        } catch (UPadException e1) {
    			try {
    	      bridge.getValue().stop();
        	} catch (UPadException e2) {
        	}
 		  		Log.jlog.debug("Bridge " + bridge.getValue().getVendorName() + " failed to init: ",e1);	    	        	
      	}
	  	}
     	if (selectedBridge != null) {
	 	    Version version = new Version();
	    	selectedBridge.setJarVersionNumber(version.getVersion());
	    	selectedBridge.setBackgroundImage(backgroundImageb64);
	    	return selectedBridge;
	 	  }
    }
    return selectedBridge;
	}
	
	/**
	 * Runs init, and then runs initDevice only if findDevice reports a device. Otherwise it
	 * returns null. Exceptions propagate to the retry in initHardwarePads. If initDevice throws,
	 * the bridge is left out of bridgeList.
	 */
	private UPadBridge initBridge(Map.Entry<String, UPadBridge> bridge) throws UPadException {
	  UPadBridge selectedBridge = null;
	  
    bridge.getValue().init();
    if (bridge.getValue().findDevice()) {
      Log.jlog.debug("Available Bridge: " + bridge.getValue().getVendorName());
      selectedBridge = bridge.getValue();
      Log.jlog.debug("Selected Bridge: " + bridge.getValue().getVendorName());
      selectedBridge.initDevice();
  		getBridgeList().add(selectedBridge);
    }
    return selectedBridge;
	}
	
	/**
	 * Stops every listed bridge and removes each one that stopped; a bridge whose stop throws is
	 * only logged. The list is then dropped anyway, so the next getBridgeList call starts a new
	 * empty one.
	 */
	private void disconnectOtherPads() {
		Iterator<UPadBridge> iter = getBridgeList().iterator();
		while (iter.hasNext()) {
			UPadBridge bridge = iter.next();
	    try {
	      bridge.stop();
	      iter.remove();
			} catch (UPadException e) {
				Log.jlog.error("Could not stop " + bridge.getVendorName() + "Bridge.");
			}
		}
		bridgeList = null;
	}
	
	public ArrayList<UPadBridge> getBridgeList() {
		if (bridgeList == null) {
			bridgeList = new ArrayList<UPadBridge>();
		} 
		return bridgeList;
	}
	
	/**
	 * Stores the image for pads selected later, and also passes it straight to the current pad if
	 * there is one.
	 */
	public void setBackgroundImage(byte[] backgroundImageb64) {
		this.backgroundImageb64 = backgroundImageb64;
		if (initializedPad != null) {
			initializedPad.setBackgroundImage(backgroundImageb64);
		}
	}

	public boolean isCodeReceived() {
		return codeReceived;
	}

	public void setCodeReceived(boolean codeReceived) {
		this.codeReceived = codeReceived;
	}

	public boolean isFound() {
		return found;
	}

	public void setFound(boolean found) {
		this.found = found;
	}

	public boolean isKillSignalRecived() {
		return killSignalRecived;
	}

	public void setKillSignalRecived(boolean killSignalRecived) {
		this.killSignalRecived = killSignalRecived;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public int getLoopState() {
		return loopState;
	}

	public void setLoopState(int loopState) {
		this.loopState = loopState;
	}

	public boolean isDirectAquire() {
		return directAquire;
	}

	public void setDirectAquire(boolean directAquire) {
		this.directAquire = directAquire;
	}

	public ServiceListenerThread getListenerThread() {
		return listenerThread;
	}

	public boolean isSimpleMode() {
		return simpleMode;
	}

	public UPadBridge getInitializedPad() {
		return initializedPad;
	}

	public long getLocalhostConnection() {
		return localhostConnection;
	}

	public void setLocalhostConnection(long localhostConnection) {
		this.localhostConnection = localhostConnection;
	}	
}
