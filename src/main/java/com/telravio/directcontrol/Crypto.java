/*
 * Generates RSA key pairs and self-signed certificates, keeps them in in-memory PKCS12 key stores,
 * and produces and unpacks CMS signed data through the Spongy Castle provider registered in the
 * static block. generateNewSelfSignedCertificate builds a key pair, certifies it under a
 * one-component name that is both subject and issuer, and wraps key and certificate with
 * makePkcs12 under the host name. The store-based signWithCert overloads pull the first key and
 * first certificate back out of such a store and hand them to the key-and-certificate overloads,
 * which emit an encapsulated SHA1withRSA signature that getSignedData can later unwrap. Stores are
 * built and read with a null password.
 */
package com.telravio.directcontrol;

import com.telravio.android.AppConfig;
import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.DERBMPString;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.X509Extensions;
import org.spongycastle.asn1.x509.X509Name;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessable;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.DefaultSignedAttributeTableGenerator;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.jce.interfaces.PKCS12BagAttributeCarrier;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.util.Store;
import org.spongycastle.x509.X509V3CertificateGenerator;

/**
 * Crypto helpers built on Spongy Castle: key pairs, PKCS12 stores and CMS signing.
 */
public final class Crypto {
   
   static {
      //register the Spongy Castle provider once, before any certificate related classes are used
      Security.addProvider(new BouncyCastleProvider());
   }
   

   /**
    * Private constructor; every member is static.
    */
   private Crypto() {
   } // cannot be instantiated

   /**
    * Returns the first alias the store enumerates, whatever its entry type; on a store with no
    * entries nextElement throws NoSuchElementException.
    */
   public static String extractFirstAlias(KeyStore store) throws KeyStoreException {
      Enumeration<String> aliases = store.aliases();
      String alias = aliases.nextElement();
      return alias;
   }
   
   /**
    * Make an RSA keypair of the requested key size.
    * 
    * @param bits
    *           key size in bits
    * @return a KeyPair
    * @throws NoSuchAlgorithmException
    */
   public static KeyPair makeKeyPair(int bits)
      throws NoSuchAlgorithmException {

      // Generate an RSA key pair of the requested size
      KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
      // A fresh SecureRandom drives generation, so each call yields a different pair; a size the
      // generator does not support makes initialize throw InvalidParameterException.
      keyGen.initialize(bits, new SecureRandom());
      KeyPair keyPair = keyGen.generateKeyPair();
      return keyPair;

   }

   /**
    * Wraps Public and Private Key in PKCS12 format.
    * 
    * @param thisKey
    *           Key to wrap.
    * @param certificate
    *           associated Certificate.
    * @param name
    *           friendly Name
    * @return PKCS12 Store
    * @throws KeyStoreException
    * @throws NoSuchAlgorithmException
    * @throws CertificateException
    * @throws IOException
    * @throws NoSuchProviderException 
    */
   public static KeyStore makePkcs12(Key thisKey, X509Certificate certificate, String name) throws KeyStoreException,
      NoSuchAlgorithmException, CertificateException, IOException, NoSuchProviderException {

      //set the certificate's friendly name
      PKCS12BagAttributeCarrier bagAttr = (PKCS12BagAttributeCarrier) certificate;
      // The cast requires a certificate object that carries PKCS12 bag attributes, otherwise it
      // throws ClassCastException; the friendly name is set on the certificate object itself, even
      // when no store is built afterwards.
      bagAttr.setBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(name));

      // One-element chain: the certificate stands alone as its own chain, as for the self-signed
      // ones made below.
      Certificate[] chain = { certificate };

      KeyStore store = null;
      // With a null key no store is created and the method returns null, so callers must check the
      // result.
      if (thisKey != null) {
         //create a new in-memory keystore with password given as null
         store = KeyStore.getInstance("PKCS12", AppConfig.SECURITY_PROVIDER);
         // Loading from a null stream initialises an empty store; the null password matches the
         // null password passed to getKey in privateKeyFromPkcs12.
         store.load(null, null);
         // The name is also the alias, so in generateNewSelfSignedCertificate the alias is the
         // host name.
         store.setKeyEntry(name, thisKey, null, chain);
      }

      return store;
   }

   //================= get private key and cert from certstore
   //only the first keypair in the store is returned
   
   public static Key privateKeyFromPkcs12(KeyStore store) throws KeyStoreException,
      NoSuchAlgorithmException, UnrecoverableKeyException {

      Key entry = null;
      // Aliases are scanned in the store's enumeration order; aliases for which getKey returns
      // null, such as certificate-only entries, are skipped.
      Enumeration<String> aliases = store.aliases();

      while (aliases.hasMoreElements()) {
         String alias = aliases.nextElement();
         // Reads with a null password, matching how makePkcs12 stores keys; a key that needs
         // another password makes getKey throw UnrecoverableKeyException rather than being
         // skipped.
         entry = store.getKey(alias, null);
         
         //stop after getting the first keypair in the store
         if (entry != null) {
            break;
         }
      }

      // Null when no alias yields a key.
      return entry;
   }
   
   /**
    * Scans aliases separately from privateKeyFromPkcs12; each returns the first match in alias
    * order, so in a one-entry store from makePkcs12 both come from the same entry.
    */
   public static X509Certificate certificateFromPkcs12(KeyStore store) throws KeyStoreException
   {
      X509Certificate cert = null;
      Enumeration<String> aliases = store.aliases();
      while (aliases.hasMoreElements()) {
         String alias = aliases.nextElement();
         // The cast assumes an X.509 certificate; any other certificate type throws
         // ClassCastException.
         cert = (X509Certificate) store.getCertificate(alias);
         
         //break if we got the first cert in the store
         if (cert != null) {
            break;
         }
      }
      
      // Null when no alias has a certificate.
      return cert;
   }



   /**
    * Creates a bitNumber-bit RSA key and a version 3 certificate whose subject and issuer are both
    * cn=hostName, returned inside a PKCS12 store whose alias is hostName.
    */
   public static KeyStore generateNewSelfSignedCertificate(
           String hostName,
           int bitNumber)
      throws InvalidKeyException, IllegalStateException, 
      NoSuchAlgorithmException, SignatureException, KeyStoreException, 
      CertificateException, IOException, OperatorCreationException, NoSuchProviderException {

      //valid it from 2 days before this time
      Date startDate = new Date(System.currentTimeMillis()
         - (2 * 24L * 60 * 60 * 1000));
      // Validity runs from 2*24*60*60*1000 = 172,800,000 ms ago to twenty 365-day years ahead,
      // 20*365*24*60*60*1000 = 630,720,000,000 ms, beyond the int range; 20*365 = 7,300 still fits
      // an int and the 24L makes the rest of the product long. Leap days are not counted.
      Date expiryDate = new Date(System.currentTimeMillis()
         + (20 * 365 * 24L * 60 * 60 * 1000)); // Valid for 20 years

      // Every certificate generated here carries serial number 1.
      BigInteger serialNumber = new BigInteger("1");      

      // Generate the key pair
      KeyPair keyPair = makeKeyPair(bitNumber);
      
      //Do the magic now with all these pieces above
      X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
      // The name is parsed from this string, so characters such as commas or equals signs in
      // hostName are read as name syntax rather than literal text.
      X509Name dnName = new X509Name("cn=" + hostName);

      certGen.setSerialNumber(serialNumber);
      certGen.setIssuerDN(dnName);
      certGen.setNotBefore(startDate);
      certGen.setNotAfter(expiryDate);
      certGen.setSubjectDN(dnName); // note: same as issuer
      certGen.setPublicKey(keyPair.getPublic());
      // The same algorithm name is used for CMS signing below.
      certGen.setSignatureAlgorithm("SHA1withRSA");
      // Adds a critical basic constraints extension with the CA flag set.
      certGen.addExtension(X509Extensions.BasicConstraints, true,
         new BasicConstraints(true));

      // Signed with the pair's own private key, which makes the certificate self-signed.
      X509Certificate cert = certGen.generate(keyPair.getPrivate());

      // Stores the private key with the certificate as its chain; the host name becomes both
      // friendly name and alias.
      return makePkcs12(keyPair.getPrivate(), cert, hostName);
   }
   
   /*
    * ==========================Signing starts =======================
    */
   public static Store x509StoreWithCertificate(X509Certificate cert) 
      throws CertificateEncodingException{

      List<X509Certificate> certList = new ArrayList<X509Certificate>();
            certList.add(cert); 

      // Wraps the single certificate in a Store the CMS generator can embed; building it encodes
      // the certificate, hence CertificateEncodingException.
      Store certs = new JcaCertStore(certList);
      return certs;      
   }

   /**
    * Signs data with SHA1withRSA and adds the caller's attributes to the signed attributes;
    * DefaultSignedAttributeTableGenerator still supplies its standard attributes, such as content
    * type and message digest, when the table lacks them.
    */
   public static byte[] signWithCert(byte[] data, X509Certificate cert, PrivateKey privateKey, ASN1EncodableVector attributes) 
           throws OperatorCreationException, CertificateEncodingException, CMSException, IOException  {
       
      CMSSignedDataGenerator generator = new CMSSignedDataGenerator();

      DefaultSignedAttributeTableGenerator dsaTGenerator = new DefaultSignedAttributeTableGenerator(
              new AttributeTable(attributes));
      
      // Signer and digest calculator both come from the provider named by
      // AppConfig.SECURITY_PROVIDER.
      ContentSigner sha1Signer = new JcaContentSignerBuilder(
            "SHA1withRSA").setProvider(AppConfig.SECURITY_PROVIDER).build(privateKey);

      //add the signer with the given signed attributes
      generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
            new JcaDigestCalculatorProviderBuilder().setProvider(
            AppConfig.SECURITY_PROVIDER).build())
            .setSignedAttributeGenerator(dsaTGenerator)
            .build(sha1Signer, cert));

      // Embeds the signer certificate so the output carries what a verifier needs to identify the
      // signer.
      generator.addCertificates(x509StoreWithCertificate(cert));

      //generate the signed data
      CMSSignedData signedData  = generator.generate(new 
              CMSProcessableByteArray(data), true);

      // The true passed to generate encapsulates the data inside the structure, which is what lets
      // getSignedData recover it; getEncoded returns the ASN.1 encoding of the whole structure.
      return signedData.getEncoded();
   }

   /**
    * Same as the attribute overload, but the signed attributes are only the generator's defaults.
    */
   public static byte[] signWithCert(byte[] data, X509Certificate cert, PrivateKey privateKey) 
           throws OperatorCreationException, CertificateEncodingException, CMSException, IOException  {
       
      CMSSignedDataGenerator generator = new CMSSignedDataGenerator();

      ContentSigner sha1Signer = new JcaContentSignerBuilder(
            "SHA1withRSA").setProvider(AppConfig.SECURITY_PROVIDER).build(privateKey);

      //add the signer
      generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
            new JcaDigestCalculatorProviderBuilder().setProvider(
            AppConfig.SECURITY_PROVIDER).build()).build(sha1Signer, cert));

      generator.addCertificates(x509StoreWithCertificate(cert));

      //generate the signed data
      CMSSignedData signedData  = generator.generate(new 
              CMSProcessableByteArray(data), true);

      return signedData.getEncoded();
   }
   
   
   public static byte[]  signWithCert(byte[] data, 
           KeyStore store, ASN1EncodableVector attributes)  throws 
           KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
           CertificateEncodingException, OperatorCreationException, CMSException, IOException
   {
      Key privateKey = privateKeyFromPkcs12(store);
      X509Certificate cert = certificateFromPkcs12(store);
      
      // The cast requires the first key found to be a private key, otherwise ClassCastException.
      return signWithCert(data, cert, (PrivateKey)privateKey, attributes);
   }
   
   public static byte[]  signWithCert(byte[] data,KeyStore store)
      throws  KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
      CertificateEncodingException, OperatorCreationException, CMSException, IOException
   {
      Key privateKey = privateKeyFromPkcs12(store);
      X509Certificate cert = certificateFromPkcs12(store);
      return signWithCert(data, cert, (PrivateKey)privateKey);
   }
   
   
   /**
    * Converts the dictionary to text with PListUtils.toJSONPropertyList and signs its UTF-8 bytes,
    * so a verifier has to compare against the same text form.
    */
   public static byte[] signWithCert(NSDictionary data, KeyStore _store) 
   throws IOException, CertificateEncodingException, KeyStoreException, NoSuchAlgorithmException,
          UnrecoverableKeyException, OperatorCreationException, CMSException
   {
      //convert data to Plist 
      String plist = PListUtils.toJSONPropertyList(data);
      // A fixed UTF-8 encoding keeps the signed bytes independent of the platform default charset.
      byte[] plistData =  plist.getBytes("UTF-8");

      return signWithCert(plistData, _store);
   }
          
   //get the content carried inside a cms/pkcs7 signed envelope
   public static byte[] getSignedData(byte[]signedData)throws CMSException
   {      
      //parse the envelope
      CMSSignedData signed = new CMSSignedData(signedData);
      // Null when the content is detached, that is, not carried inside the envelope.
      CMSProcessable content = signed.getSignedContent();
      
      // The cast assumes the content object is a byte array, as with data wrapped by signWithCert.
      return content != null ? (byte[])content.getContent(): null;     
   }
}
