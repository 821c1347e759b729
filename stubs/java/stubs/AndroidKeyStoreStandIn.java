/*
 * Provides a process-wide key store under the AndroidKeyStore name so the migration can look up
 * and delete old keys on a JVM.
 */
package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * Stand-in for the device's AndroidKeyStore, which Android installs at process start and
 * Robolectric does not have: a provider named AndroidKeyStore whose key store is held in memory
 * for the whole process, handing the storing on to a JDK PKCS12 key store. Only the members that
 * the migration calls, and setKeyEntry to place a key, do work.
 */
public final class AndroidKeyStoreStandIn extends Provider {
    private static final KeyStore ENTRIES = newEntries();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the device's AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Spi.class.getName());
    }

    private static KeyStore newEntries() {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            return store;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Spi extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // The entries live as long as the process, as the device's outlive each load.
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            try {
                return ENTRIES.containsAlias(alias);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void engineDeleteEntry(String alias) throws java.security.KeyStoreException {
            ENTRIES.deleteEntry(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws java.security.KeyStoreException {
            ENTRIES.setKeyEntry(alias, key, password, chain);
        }

        /**
         * Reading a key back always throws here, unlike the device's AndroidKeyStore, which
         * returns the stored key.
         */
        @Override
        public Key engineGetKey(String alias, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Enumeration<String> engineAliases() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int engineSize() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
