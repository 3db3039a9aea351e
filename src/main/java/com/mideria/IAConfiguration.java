package com.mideria;

import android.content.Context;
import android.support.annotation.NonNull;
import android.webkit.URLUtil;

import com.mideria.mcm.HostThreadWrapper;
import com.mideria.myIDSecurityLibrary.UnlicencedException;
import com.mideria.util.Prefs;

/**
 * This class provides methods for receiving settings about the URL used for sending requests to the MyID server and the current version of the
 * Identity Agent SDK.
 */
public final class IAConfiguration extends ActionGate
{
    private Context                     context;
    private HostThreadWrapper           threadWrapper;

    /**
     * Instantiates an IAConfiguration object.
     *
     * @param context The application context of the application this is used in.
     */
    public IAConfiguration(Context context)
    {
        this.context       = context;
        this.threadWrapper = HostThreadWrapper.getInstance();
    }

    /**
     * Get the current server address to be used by the SDK for sending requests to MyID.
     *
     * @return The current server address to be used by the SDK for sending requests to MyID.
     *
     * @throws UnlicencedException Thrown when the device has not been licenced to use the SDK.
     */
    public String getServerAddress() throws UnlicencedException
    {
        this.threadWrapper.initActivity(this.context, true);
        // Read from the "main_url" preference, not from the workflow properties that
        // setServerAddress writes.
        return Prefs.getString(this.context, "main_url");
    }

    /**
     * Get the current version of the Identity Agent SDK.
     *
     * @return The current version of the Identity Agent SDK.
     */
    public String getVersion()
    {
        return  IdentityAgentInterface.getVersion();
    }

    /**
     * Sets the server address for the SDK to use for future communications and resets the host thread.
     *
     * @param serverAddress The REST web service path part of the MyID server address, up to but excluding the version portion of the
     * path.
     *
     * @throws InvalidURLException When the address is not a valid URL.
     *
     * @throws UnlicencedException Thrown when the device has not been licenced to use the SDK.
     */
    public void setServerAddress(@NonNull String serverAddress) throws InvalidURLException, UnlicencedException
    {
        // URLUtil.isValidUrl only checks the scheme prefix. Validation runs before initActivity,
        // so an invalid address throws without initialising anything.
        if (URLUtil.isValidUrl(serverAddress))
        {
            this.threadWrapper.initActivity(this.context, true);
            this.threadWrapper.getWorkflowProperties().setUrl(serverAddress);
            // The host thread is reset only after the new URL has been stored.
            this.threadWrapper.resetHostThread();
        }
        else
        {
            throw new InvalidURLException();
        }
    }
}
