/*
 * Builds the XML command strings sent to the agent and parses the agent's Configuration reply back
 * into an ExchangeAccount. Each builder nests one or more format strings inside HEADER, so every
 * command has the shape AgentCommands/Command type='...'/body. Account values pass through
 * checkSymbols before they are placed in the single-quoted attributes. getAccountFromXml goes the
 * other way, with DOM parsing, and returns null whenever the input cannot be read. The class has
 * only static members and is never instantiated.
 */
package com.telravio.directcontrol.exchange;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class XMLUtils {
	private final static String CONFIGURE = "configure";
	private final static String SETUSERCONFIGURATION = "SetUserConfiguration";
	private final static String SETSUPPRESSIONS = "SetSuppressions";
	private final static String EMAILSYNCHISTORY = "EmailSyncHistory";
	
	private final static int QUICK_CONFIGURATION_BUTTON = 101;
	private final static int CONNECTION_MODE = 102;
	private final static int USERID_DOMAIN_EMAIL = 103;
	private final static int SERVER_INFORMATION = 150;
	private final static int ISA_FLAG_SETTINGS = 151;
	private final static int DEVICE_TYPE_STRING = 202;
	private final static int CLIENT_CERTIFICATE_SETTINGS = 225;
	private final static int VIEW_SECURITY_POLICIES = 229;
	private final static int BACKUP_SETTINGS = 230;
	private final static int RESTORE_SETTINGS = 231;
	private final static int EXPORT_SETTINGS = 232;
	private final static int BACKUP_DATABASE = 300;
	private final static int RESTORE_DATABASE = 301;
	private final static int WIPE_DATA = 302;
	private final static int WIPE_SD_ON_REMOTE_WIPE = 303;
	private final static int MAX_EMAILSYNCDAYS = 1000;
	/**
	 * Shared envelope: the first %s becomes the Command type attribute and the second becomes the
	 * raw inner XML, so callers must escape their values before nesting them.
	 */
	private final static String HEADER = "<?xml version='1.0' encoding='utf-8'?><AgentCommands><Command type='%s'>%s</Command></AgentCommands>";
	private final static String CONFIGURE_FORMAT = "<Configure correlationid='%s' userid='%s' email='%s' server='%s' domain='%s' deviceid='%s' allowanyservercert='0'>%s</Configure>";
	private final static String CONFIGURE_FORMAT_WITHOUT_DOMAIN = "<Configure correlationid='%s' userid='%s' email='%s' server='%s' deviceid='%s' allowanyservercert='0'>%s</Configure>";
	private final static String SETUSERCONFIGURATION_FORMAT = "<SetUserConfiguration userid='%s'>%s</SetUserConfiguration>";
	private final static String POLICIES_FORMAT = "<Policies>%s</Policies>";
	private final static String POLICY_FORMAT = "<Policy name='%s' value='%s'/>";
	private static final String LT = "&lt;";
	private static final String GT = "&gt;";
	private static final String AND = "&amp;";
	private static final String QUOT = "&quot;";
	private static final String APOS = "&apos;";

	private final static String WIPE = "wipe";
	private final static String WIPE_FORMAT = "<wipe %s></wipe>";

	private final static String GETPOLICIES = "getpolicies";
	private final static String GETPOLICIES_FORMAT = "<GetPolicies>%s</GetPolicies>";
	private final static String SETPOLICIES = "setpolicies";
	
	/**
	 * Private constructor, so the class is used only through its static methods.
	 */
	private XMLUtils() {
	}

	/**
	 * Escapes the five XML special characters so values can sit inside the single-quoted
	 * attributes of the formats above, e.g. "a&b'c" becomes "a&amp;b&apos;c". Null input returns
	 * null.
	 */
	static private String checkSymbols(String str) {
		if (str == null) {
			return null;
		}
		StringBuffer retVal = new StringBuffer();
		char[] chars = str.toCharArray();
		int length = chars.length;
		for (int i = 0; i < length; i++) {
			if ('&' == chars[i]) {
				retVal.append(AND);
			} else if ('<' == chars[i]) {
				retVal.append(LT);
			} else if ('>' == chars[i]) {
				retVal.append(GT);
			} else if ('\'' == chars[i]) {
				retVal.append(APOS);
			} else if ('"' == chars[i]) {
				retVal.append(QUOT);
			} else {
				retVal.append(chars[i]);
			}
		}
		return retVal.toString();
	}

	public static String setConfigXML(ExchangeAccount account, String deviceID) {
		StringBuffer xml = new StringBuffer();
		int numberOfDays = account.mMailNumberOfPastDaysToSync;
		// A stored value of 0 is sent as MAX_EMAILSYNCDAYS, so an account with 0 past days
		// produces EmailSyncHistory value '1000'.
		if (numberOfDays == 0) {
			numberOfDays = MAX_EMAILSYNCDAYS;
		}
		// Produces a configure Command whose Configure element carries the escaped correlation id,
		// user id, email, server, domain and device id. Its body is a SetUserConfiguration element
		// holding the EmailSyncHistory policy, directly followed by a Policies element holding the
		// SetSuppressions policy. A null account field reaches String.format as null and is
		// written as the text null.
		xml.append(String.format(
				HEADER,
				CONFIGURE,
				String.format(CONFIGURE_FORMAT, checkSymbols(account.mCorrelationID),
						checkSymbols(account.mUserID), checkSymbols(account.mEmail),
						checkSymbols(account.mServer), checkSymbols(account.mDomain), checkSymbols(deviceID),
						String.format(SETUSERCONFIGURATION_FORMAT, checkSymbols(account.mUserID),
								String.format(POLICY_FORMAT, XMLUtils.EMAILSYNCHISTORY, numberOfDays)) +String.format(
								POLICIES_FORMAT,
								String.format(
										POLICY_FORMAT,
										XMLUtils.SETSUPPRESSIONS,
										QUICK_CONFIGURATION_BUTTON + "," + CONNECTION_MODE + "," + USERID_DOMAIN_EMAIL + "," + SERVER_INFORMATION
												+ "," + ISA_FLAG_SETTINGS + "," + DEVICE_TYPE_STRING + "," + CLIENT_CERTIFICATE_SETTINGS + ","
												+ VIEW_SECURITY_POLICIES + "," + BACKUP_SETTINGS + "," + RESTORE_SETTINGS + "," + EXPORT_SETTINGS
												+ "," + BACKUP_DATABASE + "," + RESTORE_DATABASE + "," + WIPE_DATA + "," + WIPE_SD_ON_REMOTE_WIPE)))));
		return xml.toString();
	}

	public static String setWipeXML() {
		StringBuffer xml = new StringBuffer();
		// The wipe command carries an empty wipe element because an empty string fills its
		// attribute slot.
		xml.append(String.format(HEADER, WIPE, String.format(WIPE_FORMAT, "")));
		return xml.toString();
	}

	public static String getPoliciesXML() {
		StringBuffer xml = new StringBuffer();
		xml.append(String.format(HEADER, GETPOLICIES, String.format(GETPOLICIES_FORMAT, "")));
		return xml.toString();
	}

	public static String getGetLogXML() {
		// The getlogs command has an empty Command body, with no inner element.
		return String.format(HEADER, "getlogs", "");
	}

	public static String setPoliciesXML(ExchangeAccount account) {
		// only updates the EmailSyncHistory setting of the user
		StringBuffer xml = new StringBuffer();
		// Applies the same 0-to-MAX_EMAILSYNCDAYS substitution as setConfigXML, so both commands
		// send the same day count.
		int numberOfDays = account.mMailNumberOfPastDaysToSync;
		if (numberOfDays == 0) {
			numberOfDays = MAX_EMAILSYNCDAYS;
		}
		// The Command type here is the mixed-case SetUserConfiguration, and the body has no
		// Policies or suppression list.
		xml.append(String.format(HEADER, SETUSERCONFIGURATION, String.format(
				SETUSERCONFIGURATION_FORMAT, checkSymbols(account.mUserID),
				String.format(POLICY_FORMAT, XMLUtils.EMAILSYNCHISTORY, numberOfDays))));
		return xml.toString();
	}

	public static ExchangeAccount getAccountFromXml(String xmlString) {
		// Returns null for null input. It also returns null on parser setup failure, on parse
		// failure, and when no Configuration element is found.
		if (xmlString == null) {
			return null;
		}
		ExchangeAccount account = null;
		DocumentBuilder db = null;
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// Asks the parser to reject any DOCTYPE declaration. Parsers that do not know this
			// feature throw, and parsing then continues without it.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		try {
			// Failures here and during parsing print the stack trace and return the still-null
			// account rather than throwing.
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return account;
		}
		InputSource is = new InputSource();
		// Reads the XML from the string through a character stream, so no byte encoding is
		// involved.
		is.setCharacterStream(new StringReader(xmlString));
		try {
			doc = db.parse(is);
		} catch (SAXException e) {
			e.printStackTrace();
			return account;
		} catch (IOException e) {
			e.printStackTrace();
			return account;
		}
		doc.getDocumentElement().normalize();
		// Searches the whole document by tag name and uses only the first Configuration element;
		// any others are ignored.
		NodeList nList = doc.getElementsByTagName("Configuration");
		Element eElement = (Element) nList.item(0);
		if (eElement == null) {
			return account;
		}
		eElement.getNodeName();
		eElement.getLocalName();
		if (eElement.getNodeName().equals("Configuration")) {
			account = new ExchangeAccount();
			// DOM getAttribute returns an empty string for a missing attribute, so absent fields
			// become "" rather than null. Fields other than these five keep the defaults of a new
			// ExchangeAccount.
			account.mUserID = eElement.getAttribute("userid");
			account.mEmail = eElement.getAttribute("email");
			account.mServer = eElement.getAttribute("server");
			account.mDomain = eElement.getAttribute("domain");
			account.mEASID = eElement.getAttribute("deviceid");
		}
		return account;
	}
}
