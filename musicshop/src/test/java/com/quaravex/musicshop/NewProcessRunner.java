package com.quaravex.musicshop;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.SandboxManager;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs each test as the phone runs each start of the app after installing it: in a process of its own. Robolectric
 * keeps one sandbox (class loader) for all tests of a configuration, so the app's singletons and caches would carry
 * over from test to test; here each test gets a sandbox of its own. The JVM-wide URL stream handler factory, which
 * the app sets once per process, is cleared before each test.
 */
public class NewProcessRunner extends RobolectricTestRunner {
    private static final Map<String, Integer> processes = new HashMap<>();
    private Sandbox process;

    public NewProcessRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        Integer process = processes.computeIfAbsent(getTestClass().getName() + "#" + method.getName(), k -> processes.size() + 1);
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).addInstrumentedClass("process" + process).build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        Field factory = URL.class.getDeclaredField("factory");
        unsafe.putObjectVolatile(unsafe.staticFieldBase(factory), unsafe.staticFieldOffset(factory), null);
        process = sandbox;
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /** The process ends with its test: its sandbox is dropped from Robolectric's cache of sandboxes. */
    @Override
    protected void finallyAfterTest(FrameworkMethod method) {
        super.finallyAfterTest(method);
        try {
            Field manager = RobolectricTestRunner.class.getDeclaredField("sandboxManager");
            manager.setAccessible(true);
            Field sandboxes = SandboxManager.class.getDeclaredField("sandboxesByKey");
            sandboxes.setAccessible(true);
            ((Map<?, ?>) sandboxes.get(manager.get(this))).values().remove(process);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
