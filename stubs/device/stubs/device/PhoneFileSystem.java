package stubs.device;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the device stand-in: the phone's own file system, system properties and mounts as RootBeer
 * (com.scottyab.rootbeer) reads them. Under Robolectric those reads would see the build machine, which has su
 * binaries and a Linux mount table; a stock phone has no su binary, no dangerous properties and read-only
 * system mounts. Root management apps are still found through the package manager, as on a phone.
 */
@Implements(className = "com.scottyab.rootbeer.RootBeer", isInAndroidSdk = false)
public class PhoneFileSystem {

    @Implementation
    public boolean checkForBinary(String filename) {
        return false;
    }

    @Implementation
    protected String[] propsReader() {
        return new String[0];
    }

    @Implementation
    protected String[] mountReader() {
        return new String[0];
    }

    @Implementation
    public boolean checkSuExists() {
        return false;
    }
}
