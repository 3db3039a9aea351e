// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.accounts;

/**
 * Settings of a new POP3/IMAP account for EmailAccountPolicy.addNewAccount.
 */
public class EmailAccount {

    public String emailAddress;
    public String signature;
    public boolean isNotify;

    public String incomingProtocol;
    public String incomingServerAddress;
    public int incomingServerPort;
    public String incomingServerLogin;
    public String incomingServerPassword;
    public boolean incomingServerUseSSL;
    public boolean incomingServerUseTLS;
    public boolean incomingServerAcceptAllCertificates;

    public String outgoingProtocol;
    public String outgoingServerAddress;
    public int outgoingServerPort;
    public String outgoingServerLogin;
    public String outgoingServerPassword;
    public boolean outgoingServerUseSSL;
    public boolean outgoingServerUseTLS;
    public boolean outgoingServerAcceptAllCertificates;

    public EmailAccount() {
    }

    public EmailAccount(String emailAddress, String incomingProtocol, String incomingServerAddress, int incomingServerPort,
            String incomingServerLogin, String incomingServerPassword, String outgoingProtocol, String outgoingServerAddress,
            int outgoingServerPort, String outgoingServerLogin, String outgoingServerPassword) {
        this.emailAddress = emailAddress;
        this.incomingProtocol = incomingProtocol;
        this.incomingServerAddress = incomingServerAddress;
        this.incomingServerPort = incomingServerPort;
        this.incomingServerLogin = incomingServerLogin;
        this.incomingServerPassword = incomingServerPassword;
        this.outgoingProtocol = outgoingProtocol;
        this.outgoingServerAddress = outgoingServerAddress;
        this.outgoingServerPort = outgoingServerPort;
        this.outgoingServerLogin = outgoingServerLogin;
        this.outgoingServerPassword = outgoingServerPassword;
    }
}
