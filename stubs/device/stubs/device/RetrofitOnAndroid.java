package stubs.device;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Part of the device stand-in: Retrofit (retrofit2.Platform) tells Android from a plain JVM by the VM's name
 * ("Dalvik") and on Android hands every asynchronous answer to the main thread. Under Robolectric the VM is a
 * plain JVM, so Retrofit is told here that it runs on Android, as it does on the phone.
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class RetrofitOnAndroid {

    @Implementation
    protected static Object findPlatform() {
        return ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(RetrofitOnAndroid.class.getClassLoader(), "retrofit2.Platform$Android"));
    }
}
