/*
 * Holds one Base64-encoded SAML token and parses it once into a namespace-aware DOM. On that
 * document it offers two operations: verifying the embedded XML digital signature, and extracting
 * token details into a SecurityTokenDetailsResponse. getInstance caches one manager and replaces
 * it when a different token arrives, so the parsed document is reused only across calls with the
 * same token. parse chooses SAML 1 or SAML 2 extraction from the namespace of the single Response
 * element. Both extractors find elements by local name in any namespace, and most fields are read
 * only when exactly one matching element exists.
 */
package com.telravio.directcontrol.sso;

import android.util.Base64;
import android.util.Log;

import com.telravio.android.sso.aidl.SecurityTokenDetailsResponse;
import com.telravio.directcontrol.utilities.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.Init;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class SecurityTokenManager {
	private final static String TAG = "SecurityTokenManager";

	private static SecurityTokenManager sInstance;

	/**
	 * The Base64 text this manager was built for; getInstance compares against it to decide
	 * whether to reuse the instance.
	 */
	private String mToken;
	/**
	 * Parsed form of mToken, filled lazily by getXmlDocument. It stays null while parsing fails,
	 * so every later call tries again.
	 */
	private Document mDoc;

	private final static String TAG_SIGNATURE = "Signature";
	private final static String TAG_ISSUER = "Issuer";
	private final static String TAG_ASSERTION = "Assertion";
	private final static String TAG_ATTRIBUTE = "Attribute";
	private final static String TAG_ATTRIBUTE_VALUE = "AttributeValue";
	private final static String ATTR_NAME = "Name";
	private final static String ATTR_FORMAT = "Format";

	private final static String TAG1_AUTHENTICATION_STATEMENT = "AuthenticationStatement";
	private final static String TAG1_NAME_IDENTIFIER = "NameIdentifier";
	private final static String TAG1_CONFIRMATION_METHOD = "ConfirmationMethod";
	private final static String TAG_AUTHN_CONTEXT_CLASS_REF = "AuthnContextClassRef";
	// SAML 1 attribute constants
	private final static String ATTR1_ATTRIBUTE_NAME = "AttributeName";
	private final static String ATTR1_AUTHENTICATION_METHOD = "AuthenticationMethod";
	// Further tag and attribute constants
	private final static String ATTR_ISSUER = "Issuer";
	private final static String TAG_NAME_ID = "NameID";
	private final static String TAG_SUBJECT_CONFIRMATION = "SubjectConfirmation";
	private final static String ATTR_RECIPIENT = "Recipient";
	private final static String ATTR_METHOD = "Method";
	private final static String ATTR_NOT_ON_OR_AFTER = "NotOnOrAfter";
	private final static String TAG_SUBJECT_CONFIRMATION_DATA = "SubjectConfirmationData";
	private final static String TAG_CONDITIONS = "Conditions";
	private final static String TAG_AUDIENCE = "Audience";

	// SAML 1 and 2 protocol constants
	private final static String NS_SAML1 = "urn:oasis:names:tc:SAML:1.0:protocol";
	/**
	 * The Response element's namespace decides the parser: this value selects parseSAML2, and the
	 * SAML 1 protocol namespace above selects parseSAML1.
	 */
	private final static String NS_SAML2 = "urn:oasis:names:tc:SAML:2.0:protocol";
	private final static String TAG_RESPONSE = "Response";
	/**
	 * Stored as the signature type when the signature is on the whole Response; the Assertion
	 * value below marks a signed assertion.
	 */
	private final static String SIGNATURE_TYPE_RESPONSE = "Response";
	private final static String SIGNATURE_TYPE_ASSERTION = "Assertion";

	static {
		// The Apache XML Security library must be initialised before any XMLSignature is built, so
		// this runs once when the class loads.
		Init.init();
	}

	private SecurityTokenManager(String token) {
		mToken = token;
	}

	/**
	 * Returns the cached manager when the token equals the previous one, keeping its parsed
	 * document. Any other token replaces the instance and drops the old document.
	 */
	public static SecurityTokenManager getInstance(String token) {
		if (sInstance == null) {
			sInstance = new SecurityTokenManager(token);
		} else if (!sInstance.mToken.equals(token)) {
			sInstance = new SecurityTokenManager(token);
		}

		return sInstance;
	}

	/**
	 * Returns false when no signature or key is found, or when the signature
	 * value does not verify against that key.
	 * 
	 * @return true if the signature verifies, false otherwise
	 */
	public boolean checkSignature() {
		try {
			// If the token could not be decoded or parsed, doc is null and the next line throws,
			// which the catch below turns into false.
			Document doc = getXmlDocument();

			// Only the first element in the XML Signature namespace is verified; any further
			// signatures are ignored.
			NodeList nl = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", TAG_SIGNATURE);
			if (nl.getLength() == 0) {
				Log.w(TAG, "Signature is not found."); //$NON-NLS-1$
				return false;
			}
			Element sigElement = (Element) nl.item(0);
			XMLSignature signature = new XMLSignature(sigElement, ""); //$NON-NLS-1$

			KeyInfo ki = signature.getKeyInfo();
			if (ki == null) {
				Log.w(TAG, "Did not find KeyInfo"); //$NON-NLS-1$
				return false;
			}
			// An embedded certificate is preferred; a bare public key is used only when no
			// certificate is present.
			X509Certificate cert = ki.getX509Certificate();
			if (cert == null) {
				PublicKey pk = ki.getPublicKey();
				if (pk == null) {
					Log.w(TAG, "Did not find Certificate or Public Key"); //$NON-NLS-1$
					return false;
				}
				return signature.checkSignatureValue(pk);
			} else {
				return signature.checkSignatureValue(cert);
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		return false;
	}

	public SecurityTokenDetailsResponse parse() {
		Document doc = getXmlDocument();
		SecurityTokenDetailsResponse result = new SecurityTokenDetailsResponse();
		if (doc == null) {
			return result;
		}
		// The version is chosen only when exactly one Response element exists. With none or
		// several, the result comes back with nothing filled in.
		NodeList responseNodeList = doc.getElementsByTagNameNS("*", TAG_RESPONSE); //$NON-NLS-1$
		if (responseNodeList.getLength() == 1) {
			String ns = responseNodeList.item(0).getNamespaceURI();
			if (ns.equals(NS_SAML2)) {
				result.setVersion(2);
				parseSAML2(doc, result);
			} else if (ns.equals(NS_SAML1)) {
				result.setVersion(1);
				parseSAML1(doc, result);
			} else {
				// Unlike the other failure paths, this throws, so an unknown protocol namespace
				// reaches the caller instead of producing an empty result.
				throw new RuntimeException("Unsupported SAML version."); //$NON-NLS-1$
			}
		}
		return result;
	}

	private Document getXmlDocument() {
		if (mDoc == null) {
			InputStream in = null;
			try {
				in = new ByteArrayInputStream(Base64.decode(mToken, Base64.DEFAULT));
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// The namespace and local-name lookups used throughout depend on a namespace-aware
				// parse.
				dbf.setNamespaceAware(true);
				// Reject DOCTYPE declarations to block external entities, where the parser supports it
				try {
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				// Any failure here, including invalid Base64, is logged and leaves mDoc null.
				mDoc = db.parse(in);
			} catch (Exception e) {
				Log.w(TAG, e);
			} finally {
				IOUtils.closeSilently(in);
			}
		}
		return mDoc;
	}

	private void parseSAML2(Document doc, SecurityTokenDetailsResponse result) {
		// The type is set only when there is exactly one signature. A parent named Assertion means
		// the assertion is signed; any other parent is recorded as a signed Response.
		NodeList nl = doc.getElementsByTagNameNS("*", TAG_SIGNATURE); //$NON-NLS-1$
		if (nl.getLength() == 1) {
			if (TAG_ASSERTION.equals(nl.item(0).getParentNode().getLocalName())) {
				result.setSignatureType(SIGNATURE_TYPE_ASSERTION);
			} else {
				result.setSignatureType(SIGNATURE_TYPE_RESPONSE);
			}
		}

		nl = doc.getElementsByTagNameNS("*", TAG_ISSUER); //$NON-NLS-1$
		// Only Issuer elements directly under an Assertion count; if several match, the last one
		// in document order wins.
		for (int i = 0; i < nl.getLength(); i++) {
			if (TAG_ASSERTION.equals(nl.item(i).getParentNode().getLocalName())) {
				result.setIssuer(nl.item(i).getTextContent());
			}
		}

		nl = doc.getElementsByTagNameNS("*", TAG_NAME_ID); //$NON-NLS-1$
		if (nl.getLength() == 1) {
			Node format = nl.item(0).getAttributes().getNamedItem(ATTR_FORMAT);
			if (format != null) {
				result.setNameFormat(format.getTextContent());
			}
			result.setSubjectName(nl.item(0).getTextContent());
		}

		nl = doc.getElementsByTagNameNS("*", TAG_SUBJECT_CONFIRMATION); //$NON-NLS-1$
		if (nl.getLength() == 1) {
			// getNamedItem returns null when an attribute is absent. So a missing Method here,
			// like a missing Recipient, NotOnOrAfter or attribute Name below, throws out of parse.
			result.setSubjectConfirmationMethod(nl.item(0).getAttributes().getNamedItem(ATTR_METHOD).getTextContent());
		}

		nl = doc.getElementsByTagNameNS("*", TAG_SUBJECT_CONFIRMATION_DATA); //$NON-NLS-1$
		if (nl.getLength() == 1) {
			result.setRecipient(nl.item(0).getAttributes().getNamedItem(ATTR_RECIPIENT).getTextContent());
		}

		nl = doc.getElementsByTagNameNS("*", TAG_CONDITIONS); //$NON-NLS-1$
		if (nl.getLength() == 1) {
			String expired = nl.item(0).getAttributes().getNamedItem(ATTR_NOT_ON_OR_AFTER).getTextContent();
			Log.i(TAG, "Get token attributes: NotOnOrAfter=" + expired);
			// A timestamp that fails to parse gives a null expiry rather than an error.
			result.setExpiredTime(parseTokenTime(expired));
		}

		nl = doc.getElementsByTagNameNS("*", TAG_AUDIENCE); //$NON-NLS-1$
		if (nl.getLength() == 1) {
			result.setAudience(nl.item(0).getTextContent());
		}

		nl = doc.getElementsByTagNameNS("*", TAG_AUTHN_CONTEXT_CLASS_REF); //$NON-NLS-1$
		if (nl.getLength() == 1) {
			result.setAuthenticationMethod(nl.item(0).getTextContent());
		}

		nl = doc.getElementsByTagNameNS("*", TAG_ATTRIBUTE); //$NON-NLS-1$
		// Each Attribute contributes only its first AttributeValue child, keyed by its Name. A
		// later Attribute with the same name overwrites the earlier entry, and one with no
		// AttributeValue adds nothing.
		for (int i = 0; i < nl.getLength(); i++) {
			Node item = nl.item(i);
			String name = item.getAttributes().getNamedItem(ATTR_NAME).getTextContent();

			NodeList child = item.getChildNodes();
			for (int j = 0; j < child.getLength(); j++) {
				if (TAG_ATTRIBUTE_VALUE.equals(child.item(j).getLocalName())) {
					result.getAttributes().put(name, child.item(j).getTextContent());
					break;
				}
			}
		}
	}

	private void parseSAML1(Document doc, SecurityTokenDetailsResponse result) {
		// SAML 1 tokens are always reported as Response-signed, without checking where the
		// signature sits.
		result.setSignatureType(SIGNATURE_TYPE_RESPONSE);
		NodeList nl = doc.getElementsByTagNameNS("*", TAG_ASSERTION); //$NON-NLS-1$
		if (nl.getLength() == 1) {
			// Here the issuer is an attribute of the Assertion element, not a child element as in
			// SAML 2.
			result.setIssuer(nl.item(0).getAttributes().getNamedItem(ATTR_ISSUER).getTextContent());
		}

		nl = doc.getElementsByTagNameNS("*", TAG1_AUTHENTICATION_STATEMENT); //$NON-NLS-1$
		if (nl.getLength() == 1) {
			// SAML 1 carries the authentication method as an attribute of AuthenticationStatement,
			// where SAML 2 uses the text of AuthnContextClassRef.
			result.setAuthenticationMethod(nl.item(0).getAttributes().getNamedItem(ATTR1_AUTHENTICATION_METHOD)
					.getTextContent());
		}

		nl = doc.getElementsByTagNameNS("*", TAG1_NAME_IDENTIFIER); //$NON-NLS-1$
		if (nl.getLength() == 1) {
			result.setSubjectName(nl.item(0).getTextContent());
		}

		nl = doc.getElementsByTagNameNS("*", TAG1_CONFIRMATION_METHOD); //$NON-NLS-1$
		if (nl.getLength() == 1) {
			result.setSubjectConfirmationMethod(nl.item(0).getTextContent());
		}

		nl = doc.getElementsByTagNameNS("*", TAG_CONDITIONS); //$NON-NLS-1$
		if (nl.getLength() == 1) {
			String expired = nl.item(0).getAttributes().getNamedItem(ATTR_NOT_ON_OR_AFTER).getTextContent();
			Log.i(TAG, "Get token attributes: NotOnOrAfter=" + expired);
			result.setExpiredTime(parseTokenTime(expired));
		}

		nl = doc.getElementsByTagNameNS("*", TAG_AUDIENCE); //$NON-NLS-1$
		if (nl.getLength() == 1) {
			result.setAudience(nl.item(0).getTextContent());
		}

		nl = doc.getElementsByTagNameNS("*", TAG_ATTRIBUTE); //$NON-NLS-1$
		for (int i = 0; i < nl.getLength(); i++) {
			Node item = nl.item(i);
			// SAML 1 names attributes with AttributeName instead of Name; values are taken the
			// same way as in parseSAML2.
			String name = item.getAttributes().getNamedItem(ATTR1_ATTRIBUTE_NAME).getTextContent();

			NodeList child = item.getChildNodes();
			for (int j = 0; j < child.getLength(); j++) {
				if (TAG_ATTRIBUTE_VALUE.equals(child.item(j).getLocalName())) {
					result.getAttributes().put(name, child.item(j).getTextContent());
					break;
				}
			}
		}
	}

	private Date parseTokenTime(String time) {
		// The pattern depends on whether the text contains a '.', meaning fractional seconds. 'Z'
		// is matched as a literal, so the UTC zone set next supplies the offset; without it, the
		// device's zone would shift the result.
		SimpleDateFormat sdf = new SimpleDateFormat(time.indexOf('.') >= 0 ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" //$NON-NLS-1$
				: "yyyy-MM-dd'T'HH:mm:ss'Z'"); //$NON-NLS-1$
		sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
		Date result;
		try {
			result = sdf.parse(time);
		} catch (ParseException e) {
			Log.w(TAG, e);
			result = null;
		}
		return result;
	}

	// Certain core SAML verification is not implemented:
	//
	// * SAML Protocol sanity check
	// * Response.attribute consistency verification
	// * Assertion.OneTimeUse
	// * Assertion.ProxyRestriction
	// * Response.MajorVersion/MinorVersion
	// * Response.InResponseTo
	//
	// Currently not all SAML1/SAML2 attributes are implemented, such as
	// SAML1/Assertion/Advice, SAML2/Assertion/ID
}
