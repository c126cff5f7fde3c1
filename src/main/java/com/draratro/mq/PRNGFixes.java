package com.draratro.mq;

import android.os.Build;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * Fixes for the output of the default PRNG on Android 4.1 to 4.3 (API 16 to 18), whose
 * SHA1PRNG could be seeded with too little entropy: on those versions the
 * SecureRandom.SHA1PRNG algorithm is taken over by a provider that reads /dev/urandom.
 * Other versions are left as they are.
 */
final class PRNGFixes {

    private static final File URANDOM_FILE = new File("/dev/urandom");

    private PRNGFixes() {
    }

    /**
     * Applies the fix once; later calls do nothing.
     */
    static void apply() {
        // Only API 16 to 18 are changed; on every other version the installed providers stay
        // untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                || Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
        // The provider goes in only when it is not already first for SHA1PRNG, so repeated calls
        // add nothing. Position 1 puts it ahead of every other provider.
        if (providers == null || providers.length < 1
                || !LinuxPRNGProvider.NAME.equals(providers[0].getName())) {
            Security.insertProviderAt(new LinuxPRNGProvider(), 1);
        }
    }

    private static class LinuxPRNGProvider extends Provider {
        static final String NAME = "LinuxPRNG";
        private static final long serialVersionUID = 1L;

        LinuxPRNGProvider() {
            super(NAME, 1.0, "SHA1PRNG backed by /dev/urandom");
            put("SecureRandom.SHA1PRNG", LinuxPRNGSecureRandom.class.getName());
            put("SecureRandom.SHA1PRNG ImplementationType", "Software");
        }
    }

    /**
     * Reads every random byte from /dev/urandom; a seed is written back to it.
     */
    public static class LinuxPRNGSecureRandom extends SecureRandomSpi {
        private static final long serialVersionUID = 1L;
        private static final Object LOCK = new Object();
        /**
         * One stream shared by all instances, opened on first use and kept open; it is read only
         * while holding LOCK.
         */
        private static DataInputStream sUrandomIn;

        @Override
        protected void engineSetSeed(byte[] bytes) {
            try (OutputStream out = new FileOutputStream(URANDOM_FILE)) {
                out.write(bytes);
            } catch (IOException e) {
                // A seed that can't be mixed in leaves the output as random as before.
            }
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            try {
                synchronized (LOCK) {
                    if (sUrandomIn == null) {
                        sUrandomIn = new DataInputStream(new FileInputStream(URANDOM_FILE));
                    }
                    // readFully fills the whole array or throws, so a short read never returns
                    // partly filled bytes; the failure becomes a SecurityException.
                    sUrandomIn.readFully(bytes);
                }
            } catch (IOException e) {
                throw new SecurityException("Failed to read from " + URANDOM_FILE, e);
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int size) {
            // A size of 0 returns an empty array.
            byte[] seed = new byte[size];
            engineNextBytes(seed);
            return seed;
        }
    }
}
