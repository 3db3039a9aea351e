package com.galnevan.android.mtk.api.bio;

import android.os.RemoteException;

import com.galnevan.android.mtk.PBLog;
import com.galnevan.android.mtk.api.bio.PBBiometryGUI.PBEvent;
import com.galnevan.android.mtk.biometrics.BiometryErrorCode;
import com.galnevan.android.mtk.biometrics.IPBBiometryGUI;
import com.galnevan.android.mtk.biometrics.PBBiometryFinger;
import com.galnevan.android.mtk.biometrics.PBBiometryImage;

/**
 * The wrapper class encapsulates the gui and makes it available for remote method invocation.
 * 
 * @see PBBiometryGUI
 */
public class PBBiometryGUIWrapper extends IPBBiometryGUI.Stub {
	
	 /**
   * Generic alert event
   */
  private static final int PB_EVENT_ALERT = 0x2000;
  
  /**
   * Requested finger was rejected.
   */
  public static final int PB_EVENT_ALERT_FINGER_REJECTED = 0x2011;
  
  /**
   * Latent print on reader device.
   */
  public static final int PB_EVENT_ALERT_LATENT_FINGER = 0x200F;
  
  /**
   * Alert on template extraction from an image
   */
  public static final int PB_EVENT_ALERT_TEMPLATE_EXTRACTED = 0x200B;
  
  /**
   * Alert on template enrolled in database
   */
  public static final int PB_EVENT_ALERT_TEMPLATE_ENROLLED = 0x200C;
  
  /**
   * Alert on failed due to a too fast finger swipe
   */
  private static final int PB_EVENT_ALERT_SWIPE_TOO_FAST = PB_EVENT_ALERT | 0x0001;
  
  /**
   * The image contained too little area in the oval
   */
  private static final int PB_EVENT_ALERT_AREA_TOO_SMALL = PB_EVENT_ALERT | 0x0006;
  
  /**
   * A capture of an image was successfully completed
   */
  private static final int PB_EVENT_ALERT_IMAGE_CAPTURED = PB_EVENT_ALERT | 0x0007;
  /**
   * Generic user prompt
   */
  private static final int PB_EVENT_PROMPT = 0x1000;

  /**
   * Generic user prompt; swipe finger again
   */
  private static final int PB_EVENT_PROMPT_SWIPE_FINGER = PB_EVENT_PROMPT | 0x0003;
  
  /**
   * The finger image quality was too bad to be accepted.
   */
  private static final int PB_EVENT_ALERT_QUALITY_TOO_BAD = PB_EVENT_ALERT | 0x0005;
  
	/**
	 * The gui to encapsulate.
	 */
	private final PBBiometryGUI biometryGUI;
	
	/**
	 * Creates new PBBiometryGUIWrapper
	 * 
	 * @param biometryGUI the gui to encapsulate.
	 */
	public PBBiometryGUIWrapper(PBBiometryGUI biometryGUI) {
		this.biometryGUI = biometryGUI;
	}


	@Override
	public void displayChosenImage(PBBiometryImage image,
			BiometryErrorCode errorCode) throws RemoteException {
		
		// Every display call is logged at verbose level before it is forwarded.
		PBLog.logV("MTKA Library", "PBBiometryGUIWrapper.displayChosenImage called");
		
		try {
			biometryGUI.displayChosenImage(image);
		} catch (PBBiometryException e) {
			errorCode.setErrorCode(e.getBiometryError());
		}
		
	}

	@Override
	public void displayImage(PBBiometryImage image, BiometryErrorCode errorCode)
			throws RemoteException {
		
		PBLog.logV("MTKA Library", "PBBiometryGUIWrapper.displayImage called");

		try {
			biometryGUI.displayImage(image);
		} catch (PBBiometryException e) {
			errorCode.setErrorCode(e.getBiometryError());
		}

	}

	@Override
	public void displayQuality(int first, int second, int third, int fourth,
			BiometryErrorCode errorCode) throws RemoteException {
		
		PBLog.logV("MTKA Library", "PBBiometryGUIWrapper.displayQuality called");
		
		try {
			biometryGUI.displayQuality(first, second, third, fourth);
		} catch (PBBiometryException e) {
			errorCode.setErrorCode(e.getBiometryError());
		}

	}


	@Override
	public void displayEvent(int event, PBBiometryFinger finger,
			BiometryErrorCode errorCode) throws RemoteException {

		PBLog.logV("MTKA Library", "PBBiometryGUIWrapper.displayEvent called: " + event);

		// Event codes not listed here, such as PB_EVENT_ALERT_LATENT_FINGER (0x200F), reach no GUI
		// call and leave errorCode unchanged. Each case maps one integer code to its PBEvent, so
		// adding an event needs both a constant and a case.
		switch (event) {
    // Every case catches PBBiometryException on its own and copies the biometry error into
    // errorCode. The remote caller gets no exception and only sees the filled errorCode.
    case PB_EVENT_ALERT_FINGER_REJECTED:
    	try {
    		biometryGUI.displayEvent(PBEvent.PBEventAlertFingerRejected, finger);
			} catch (PBBiometryException e) {
				errorCode.setErrorCode(e.getBiometryError());
			}
			break;
    case PB_EVENT_ALERT_TEMPLATE_EXTRACTED:
    	try {
    		biometryGUI.displayEvent(PBEvent.PBEventAlertTemplateExtracted, finger);
			} catch (PBBiometryException e) {
				errorCode.setErrorCode(e.getBiometryError());
			}
			break;
    case PB_EVENT_ALERT_TEMPLATE_ENROLLED:
    	try {
    		biometryGUI.displayEvent(PBEvent.PBEventAlertTemplateEnrolled, finger);
			} catch (PBBiometryException e) {
				errorCode.setErrorCode(e.getBiometryError());
			}
			break;
    // PB_EVENT_ALERT_IMAGE_CAPTURED is PB_EVENT_ALERT | 0x0007, which gives 0x2007.
    case PB_EVENT_ALERT_IMAGE_CAPTURED:
    	try {
    		biometryGUI.displayEvent(PBEvent.PBEventAlertImageCaptured, finger);
			} catch (PBBiometryException e) {
				errorCode.setErrorCode(e.getBiometryError());
			}
			break;
    // PB_EVENT_ALERT | 0x0001 gives 0x2001, so the sender must use that exact value.
    case PB_EVENT_ALERT_SWIPE_TOO_FAST:
    	try {
    		biometryGUI.displayEvent(PBEvent.PBEventAlertSwipeTooFast, finger);
			} catch (PBBiometryException e) {
				errorCode.setErrorCode(e.getBiometryError());
			}
			break;
    // 0x2000 | 0x0005 gives 0x2005.
    case PB_EVENT_ALERT_QUALITY_TOO_BAD:
    	try {
    		biometryGUI.displayEvent(PBEvent.PBEventAlertQualityTooBad, finger);
			} catch (PBBiometryException e) {
				errorCode.setErrorCode(e.getBiometryError());
			}
			break;
    // 0x2000 | 0x0006 gives 0x2006.
    case PB_EVENT_ALERT_AREA_TOO_SMALL:
    	try {
    		biometryGUI.displayEvent(PBEvent.PBEventAlertAreaTooSmall, finger);
			} catch (PBBiometryException e) {
				errorCode.setErrorCode(e.getBiometryError());
			}
			break;
		// PB_EVENT_PROMPT | 0x0003 gives 0x1003, in the prompt range rather than the alert range.
		case PB_EVENT_PROMPT_SWIPE_FINGER:
    	try {
    		biometryGUI.displayEvent(PBEvent.PBEventPromptSwipeFinger, finger);
			} catch (PBBiometryException e) {
				errorCode.setErrorCode(e.getBiometryError());
			}
			break;
    }
		
	}

}
