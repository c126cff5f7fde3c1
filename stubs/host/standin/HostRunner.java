/*
 * The host's part for the tests and the start: a Robolectric runner that installs the
 * stand-ins that must be in place before the app starts (Android's key store).
 */
package standin;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.security.Security;

public class HostRunner extends RobolectricTestRunner {

    static {
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }
}
