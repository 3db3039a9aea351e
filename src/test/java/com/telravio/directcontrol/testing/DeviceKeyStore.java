/*
 * Provides the platform key store as a JCA provider named "AndroidKeyStore". It has two services,
 * a KeyStore and an RSA KeyPairGenerator, and both read and write one static alias map. The
 * generator stores each new private key under its spec's alias with a self-signed certificate, so
 * a KeyStore opened afterwards finds it. Because the map is static, every Store instance sees the
 * same entries until install() clears them and replaces the provider.
 */
package com.telravio.directcontrol.testing;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The device's platform key store ("AndroidKeyStore"), which Robolectric doesn't provide: a JCA
 * provider of that name with an in-memory KeyStore (key entries with their chains, no passwords)
 * and an RSA KeyPairGenerator that takes a KeyGenParameterSpec, stores the new key under the spec's
 * alias with a self-signed certificate, as the platform does. {@link #install()} puts a fresh one
 * in place (a new device's empty store); the tests' SystemPlugin does so before every test.
 */
public final class DeviceKeyStore {
    /**
     * The name used both for the provider and for its KeyStore type.
     */
    public static final String NAME = "AndroidKeyStore";
    /**
     * Shared by every Store and Generator instance. The concurrent map lets several threads read
     * and write without the class lock, which only install() takes.
     */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    private DeviceKeyStore() {
    }

    private static final class Entry {
        final Key key;
        final Certificate[] chain;
        /**
         * Set when the entry is built, so writing to an alias again resets the creation date it
         * reports.
         */
        final Date created = new Date();

        Entry(Key key, Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    /** Installs an empty platform key store, replacing one installed before. */
    public static synchronized void install() {
        // Clears the entries before the new provider goes in, so no key from an earlier test
        // survives.
        ENTRIES.clear();
        // The old provider is removed first because Security.addProvider does nothing and returns
        // -1 when a provider of the same name is already installed.
        Security.removeProvider(NAME);
        Security.addProvider(new Provider(NAME, "1.0", "The device's platform key store (tests)") {
            {
                // Services are registered by class name and created by JCA through reflection,
                // which is why Store and Generator are public with no-argument constructors.
                put("KeyStore." + NAME, Store.class.getName());
                put("KeyPairGenerator.RSA", Generator.class.getName());
            }
        });
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry e = ENTRIES.get(alias);
            // Returns a copy, so a caller that changes the array can't change the stored chain.
            return e == null || e.chain == null ? null : e.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null || e.chain == null || e.chain.length == 0 ? null : e.chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The password is ignored, and the chain is copied so later changes to the caller's
            // array can't reach the store.
            ENTRIES.put(alias, new Entry(key, chain == null ? null : chain.clone()));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Encoded keys are not imported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // Certificate entries have a null key, which is how engineIsKeyEntry and
            // engineIsCertificateEntry tell the two kinds apart.
            ENTRIES.put(alias, new Entry(null, new Certificate[]{cert}));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry e = ENTRIES.get(alias);
            return e != null && e.key != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry e = ENTRIES.get(alias);
            return e != null && e.key == null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
                // Compares only the first certificate of each chain. The map's iteration order is
                // unspecified, so when two aliases share that certificate, either alias may be
                // returned.
                if (e.getValue().chain != null && e.getValue().chain.length > 0 && e.getValue().chain[0].equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }

        /** Entries are read without a password, as from the platform store. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Entry e = ENTRIES.get(alias);
            if (e == null) {
                return null;
            }
            // A private key is returned with its stored chain; any other entry is returned as a
            // trusted certificate built from the chain's first element.
            if (e.key instanceof PrivateKey) {
                return new KeyStore.PrivateKeyEntry((PrivateKey) e.key, e.chain);
            }
            return new KeyStore.TrustedCertificateEntry(e.chain[0]);
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The platform key store is not exported");
        }

        /**
         * Loading is a no-op because the entries already exist from install(), so
         * KeyStore.load(null) only marks the store as initialized.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String mAlias;
        /**
         * Used when the spec gives no positive size.
         */
        private int mKeySize = 2048;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            mKeySize = keysize;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // android.security.keystore.KeyGenParameterSpec, read by name (it lives in the sandbox).
            try {
                mAlias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                // A size of 0 or less keeps the previous size, so an unset size leaves 2048.
                int size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
                if (size > 0) {
                    mKeySize = size;
                }
            } catch (ReflectiveOperationException e) {
                // Any spec that lacks either method is rejected.
                throw new IllegalArgumentException("Not a KeyGenParameterSpec: " + params, e);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // Names SunRsaSign explicitly so that the real key generation can never resolve
                // back to this provider's Generator.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(mKeySize);
                KeyPair pair = generator.generateKeyPair();
                if (mAlias != null) {
                    // Replaces characters that are special in a distinguished name, so that an
                    // alias such as "a,b" becomes "CN=a_b".
                    X500Name name = new X500Name("CN=" + mAlias.replaceAll("[,=+<>#;\"\\\\]", "_"));
                    long now = System.currentTimeMillis();
                    // Uses the current milliseconds as the serial number, with validity from one
                    // minute before now to 3650 days after.
                    byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60_000L),
                            new Date(now + 3650L * 24 * 3600_000L), name, pair.getPublic())
                            .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(pair.getPrivate()))
                            .getEncoded();
                    // Parses the DER bytes through the SUN X.509 factory, so the stored
                    // certificate is one made by the JDK's own factory.
                    Certificate cert = CertificateFactory.getInstance("X.509", "SUN").generateCertificate(new ByteArrayInputStream(der));
                    // Without an alias, as after initialize(int, SecureRandom) alone, the pair is
                    // returned but never stored.
                    ENTRIES.put(mAlias, new Entry(pair.getPrivate(), new Certificate[]{cert}));
                }
                return pair;
            } catch (Exception e) {
                // generateKeyPair can't declare checked exceptions, so any failure is wrapped in
                // an IllegalStateException.
                throw new IllegalStateException("Cannot generate the key pair", e);
            }
        }
    }
}
