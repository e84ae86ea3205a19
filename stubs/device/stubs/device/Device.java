package stubs.device;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device: Robolectric hosts the app but does not run what the app starts by itself.
 * This driver plays the system's part: it launches each activity and service intent the app starts,
 * binds the services the app binds, idles the main looper and waits for background answers.
 */
public final class Device {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents the app started that no component of its own answers (browser, store, ...). */
    public final List<Intent> outside = new ArrayList<>();

    /** Makes bindService() on this class hand out the binder of a created instance of it. */
    public <S extends Service> S bindable(Class<S> cls) {
        S service = Robolectric.buildService(cls).create().get();
        IBinder binder = service.onBind(new Intent(app, cls));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
        return service;
    }

    /** Starts the app's launcher activity and follows the app until it settles. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        return start(main);
    }

    /** Starts an activity for an intent (explicit or resolved like the system does) and follows the app. */
    public Activity start(Intent intent) {
        open(intent);
        return settle();
    }

    /** The activity on top. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Idles the loopers, follows started activities and services, finishes finished activities, until quiet. */
    public Activity settle() {
        return settle(15000);
    }

    public Activity settle(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 6) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                open(next);
                busy = true;
            }
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                runService(next);
                busy = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing() || c.get().isDestroyed()) {
                    stack.remove(i);
                    if (!c.get().isDestroyed()) c.pause().stop().destroy();
                    if (i == stack.size() && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
                    busy = true;
                }
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return current();
    }

    /** Presses back on the top activity. */
    public Activity back() {
        Activity top = current();
        if (top != null) top.onBackPressed();
        return settle();
    }

    private void open(Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri == null || ri.activityInfo == null || !app.getPackageName().equals(ri.activityInfo.packageName)) {
                outside.add(intent);
                return;
            }
            cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            outside.add(intent);
            return;
        }
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
        Intent explicit = new Intent(intent).setComponent(cn);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, explicit);
        stack.add(c);
        c.setup();
        if (!stack.isEmpty() && stack.size() > 1 && !c.get().isFinishing()) stack.get(stack.size() - 2).stop();
    }

    private void runService(Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
            if (ri == null) {
                outside.add(intent);
                return;
            }
            cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
        }
        try {
            Class<? extends Service> cls = Class.forName(cn.getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, new Intent(intent).setComponent(cn)).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            outside.add(intent);
        }
    }

    /** The screen as a user reads it: title, then the visible texts, buttons in brackets. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("== ").append(activity.getClass().getSimpleName())
                .append(": ").append(activity.getTitle()).append('\n');
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                String s = t.toString().trim().replace('\n', ' ');
                out.append(v instanceof Button ? "[" + s + "]" : s).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
