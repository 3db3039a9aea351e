package com.telravio.agent.samsung.knox.email;

import java.util.List;

/**
 * Interface to provide email account policy api for Knox
 */

public interface IEmailAccountPolicy {
    /**
     * For these setters, accId refers to an account returned by addNewAccount. Each returns the
     * platform's outcome.
     */
    boolean setAccountName(String accountName, long accId);
    /**
     * Returns a long, unlike the neighbouring setters. The implementation shown passes the
     * platform value back unchanged.
     */
    long setEmailAddress(String emailAddress, long accId);
    boolean setSenderName(String senderName, long accId);
    boolean setSignature(String signature, long accId);
    boolean setAlwaysVibrateOnEmailNotification(boolean alwaysVibrate, long accId);
    boolean setSilentVibrateOnEmailNotification(boolean silentVibrate, long accId);

    /**
     * True when emailAddress matches, ignoring case, an Exchange account already on the device.
     */
    boolean isEmailDuplicateWithDeviceEas(String emailAddress);

    /** Sets the access protocol to be used for email ('pop3' or 'imap')
     * where accId is obtained from addNewAccount
     * @param protocol
     *   The protocol to be used for email. ('pop3' or 'imap')
     */
    boolean setInComingProtocol(String protocol, long accId);


    /**
     * Sets the address of the incoming server for an email account
     * @param address
     *   The address to be used for the server.
     */
    long setInComingServerAddress(String address, long accId);

    /**
     * Sets the number of the incoming port for an email account
     * @param port
     *   The number of the  port.
     */
    boolean setInComingServerPort(int port, long accId);

    /**
     * Sets whether SSL will be used or not for an incoming email account
     * @param ssl
     *   True if SSL is to be used on the incoming server.
     */
    boolean setInComingServerSSL(boolean ssl, long accId);

    /**
     * Sets whether all SSL certificates will be accepted for incoming emails
     * @param accept
     *   True if all certificates will be accepted for the incoming server.
     */
    boolean setInComingServerAcceptAllCertificates(boolean accept, long accId);

    /**
     * Sets the address of the outgoing server for an email account
     * @param address
     *   The address of the outgoing server for an email account
     */
    long setOutGoingServerAddress(String address, long accId);

    /**
     * Sets the number of the outgoing port for an email account
     * @param port
     *   The number of the outgoing port
     */
    boolean setOutGoingServerPort(int port, long accId);

    /**
     * Sets whether SSL will be used or not for an outgoing email account
     * @param ssl
     *   True if SSL is to be used on the outgoing server.
     */
    boolean setOutGoingServerSSL(boolean ssl, long accId);

    /**
     * Sets whether all SSL certificates will be accepted for outgoing emails
     * @param accept
     *   True if all certificates will be accepted for the outgoing server.
     */
    boolean setOutGoingServerAcceptAllCertificates(boolean accept, long accId);

    /**
     * Sets an email account as the default account where accId is obtained from addNewAccount
     */
    boolean setAsDefaultAccount(long accId);

    /**
     * Returns null when the platform has no account for id.
     */
    KnoxEmailAccount getAccountDetails(long id);

    // get all added accounts. If there is no account added, return null
    List<KnoxEmailAccount> getAllEmailAccounts();

    /**
     * Deletes an email account
     * where accId is obtained from addNewAccount
     */
    boolean deleteAccount(long accId);

    // broadcast config change
    void sendAccountsChangedBroadcast();
    /**
     * Identifies the pending account by address, incoming protocol and incoming server together.
     */
    void removePendingAccount(String emailAddress, String inComingProtocol, String inComingServer);

    /**
     * The returned id is the accId that the other methods expect.
     */
    long addNewAccount(KnoxEmailAccount emailAccount);
}
