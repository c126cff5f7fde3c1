/*
 * The host's part for the tests and the start: a Robolectric runner that installs the
 * stand-ins that must be in place before the app starts: Android's key store, and the cloud
 * server stand-in on loopback, to which the app's server settings (system properties) point
 * unless -Dsmartlock.api names another server. The server's classes stay outside Robolectric's
 * sandbox, so the tests and the runner share the one server.
 */
package standin;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.Security;

import standin.server.CloudServer;

public class HostRunner extends RobolectricTestRunner {

    private static CloudServer sServer;

    static {
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        server();
    }

    /** The cloud server stand-in that the app talks to, or null when -Dsmartlock.api names another. */
    public static synchronized CloudServer server() {
        if (sServer == null && System.getProperty("smartlock.api") == null) {
            try {
                sServer = CloudServer.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            sServer.settings().forEach(System::setProperty);
        }
        return sServer;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(HostRunner.class)
                .doNotAcquirePackage("standin.server")
                .build();
    }
}
