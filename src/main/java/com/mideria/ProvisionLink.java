/*
 * Holds the job ID, GUID, OTP and server address that startProvisioning copies into
 * WorkflowProperties, built either by parsing a link's parameters or from separate values.
 */
package com.mideria;

import com.mideria.mcm.IntentExtras;
import com.mideria.mcm.IntentUriParser;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public final class ProvisionLink {
  public String mUrl = null;
  public String mJobId = null;
  public String mGuid = null;
  public String mOtp = null;
  public String mServerAddress = null;

  public ProvisionLink(String url) throws ProvisionLinkException {

    mUrl = url;

    // parse the link for details
    try {
      // Any exception from parsing is replaced by a ProvisionLinkException without its message,
      // while a parameter absent from the map just leaves its field null.
      IntentUriParser parser = new IntentUriParser(mUrl);
      Map<String,String> parameters = parser.getParameters();

      mJobId = parameters.get(IntentExtras.EXTRA_JOB_ID);
      mGuid = parameters.get(IntentExtras.EXTRA_GUID);
      mOtp = parameters.get(IntentExtras.EXTRA_OTP);
      mServerAddress = parameters.get(IntentExtras.EXTRA_SERVER_ADDRESS);
    } catch (Exception e) {
      throw new ProvisionLinkException();
    }
  }

  public ProvisionLink(String jobId, String guid, String otp, String serverAddress) throws ProvisionLinkException {
    mJobId = jobId;
    mGuid = guid;
    mOtp = otp;
    mServerAddress = serverAddress;
    // Only the server address is checked, by parsing it as a java.net.URL; the other values are
    // stored as given and mUrl stays null.
    try {
      new URL(mServerAddress);
    } catch (MalformedURLException e) {
      throw new ProvisionLinkException(e.getMessage());
    }
  }
}
