package stubs.device;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
    /** IntentServices still working on their intent on their own thread. */
    private final List<Service> working = new ArrayList<>();

    public Device() {
        // Android's runtime sets the default HTTP user agent property; a plain JVM leaves it unset.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android " + android.os.Build.VERSION.RELEASE + "; "
                + android.os.Build.MODEL + " Build/" + android.os.Build.ID + ")");
        AndroidKeyStore.install();
        // The phone's shared storage (Music/ and the like) is mounted, at a path as short as a phone's.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        try {
            java.nio.file.Path sd = java.nio.file.Files.createTempDirectory("sd");
            org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(sd);
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(sd);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // Every phone has an Android id; read through Settings.System, the phone answers it from Settings.Secure.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        android.provider.Settings.System.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    /** Services that live on (bound or started, not IntentServices): the system holds them and hands them later starts. */
    private final java.util.Map<Class<?>, Service> live = new java.util.HashMap<>();

    /** Makes bindService() on this class hand out the binder of a created instance of it. */
    public <S extends Service> S bindable(Class<S> cls) {
        S service = Robolectric.buildService(cls).create().get();
        live.put(cls, service);
        IBinder binder = service.onBind(new Intent(app, cls));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), new ComponentName(app, cls), binder);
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
                    closeWindows(c.get());
                    if (i == stack.size() && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
                    busy = true;
                }
            }
            working.removeIf(s -> shadowOf(s).isStoppedBySelf());
            showSearching();
            if (current() != null && play(current().getWindow().getDecorView())) busy = true;
            if (web.run(windows())) busy = true;
            quiet = busy || !working.isEmpty() ? 0 : quiet + 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return current();
    }

    /** The activity whose window the device shows as a phone does (visible, with the input focus), or null. */
    private ActivityController<? extends Activity> shown;

    /**
     * As the window manager does, the top activity's window is visible and has the input focus; here only while a
     * field offering completions (a search field) has the focus in it, whose drop-down needs both. Other windows stay
     * hidden, so that what they animate does not keep the looper's idle from ending.
     */
    private void showSearching() {
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        boolean searching = top != null && searching(top.get().getWindow().getDecorView());
        if (shown != null && (shown != top || !searching)) hide();
        if (!searching || shown != null) return;
        android.view.ViewRootImpl root = top.get().getWindow().getDecorView().getViewRootImpl();
        if (root == null) return;
        appVisible(root, true);
        top.windowFocusChanged(true);
        shown = top;
    }

    /** Whether a field offering completions (a search field) under this view has the focus. */
    private static boolean searching(View v) {
        if (v instanceof android.widget.AutoCompleteTextView) return v.isFocused() && v.isShown();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (searching(((ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }

    /** The shown window loses the input focus and is hidden, as when another activity comes over it. */
    private void hide() {
        android.view.ViewRootImpl root = shown == null ? null : shown.get().getWindow().getDecorView().getViewRootImpl();
        if (root != null) {
            shown.windowFocusChanged(false);
            appVisible(root, false);
        }
        shown = null;
    }

    private static void appVisible(android.view.ViewRootImpl root, boolean visible) {
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(root, "handleAppVisibility",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, visible));
    }

    /** The web engine behind the app's WebViews. */
    private final WebEngine web = new WebEngine();

    /** The windows on screen: the top activity's and the dialogs showing over it. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        if (current() != null) roots.add(current().getWindow().getDecorView());
        for (Dialog d : showing()) roots.add(d.getWindow().getDecorView());
        return roots;
    }

    /** The user fills in the form of the web page on screen (name, value pairs) and presses its button with this text. */
    public Activity submit(String button, String... fields) {
        web.submit(button, fields);
        return settle();
    }

    /** What the dialogs showing say, read as screen() reads an activity. */
    public String dialogs() {
        StringBuilder out = new StringBuilder();
        for (Dialog d : showing()) collect(d.getWindow().getDecorView(), out.append("-- dialog\n"));
        return out.toString();
    }

    /** The text of the web page on screen last, or "". */
    public String page() {
        return web.text();
    }

    /** Dialogs whose window went with their activity. */
    private final java.util.Set<Dialog> closed = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /** The dialogs on screen, oldest first. */
    public List<Dialog> showing() {
        List<Dialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && !closed.contains(d)) out.add(d);
        return out;
    }

    /** As the window manager does when an activity is destroyed: the windows of its dialogs go with it (no dismiss callbacks). */
    private void closeWindows(Activity activity) {
        for (Dialog d : showing()) {
            android.content.Context c = d.getContext();
            while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper) c = ((android.content.ContextWrapper) c).getBaseContext();
            if (c != activity) continue;
            closed.add(d);
            try {
                d.getWindow().getWindowManager().removeViewImmediate(d.getWindow().getDecorView());
            } catch (IllegalArgumentException notAttached) {
                // its window was never added
            }
        }
    }

    /** Videos the device has played. */
    private final java.util.Set<VideoView> played = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /** Plays the videos set on screen as the phone's media player does with a short clip: prepared, then completed. */
    private boolean play(View v) {
        boolean any = false;
        if (v instanceof VideoView && !played.contains(v)) {
            ShadowVideoView video = org.robolectric.shadow.api.Shadow.extract(v);
            if (video.getVideoURIString() != null && video.getOnPreparedListener() != null) {
                played.add((VideoView) v);
                MediaPlayer player = new MediaPlayer();
                video.getOnPreparedListener().onPrepared(player);
                if (video.getOnCompletionListener() != null) video.getOnCompletionListener().onCompletion(player);
                player.release();
                any = true;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) any |= play(((ViewGroup) v).getChildAt(i));
        }
        return any;
    }

    /** Lets the display run for a while: the clock advances frame by frame and each frame draws the top window, which moves scrolls and slides on. */
    public void frames(long ms) {
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Activity top = current();
            if (top == null) continue;
            View decor = top.getWindow().getDecorView();
            decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888)));
        }
    }

    /** The user picks the row of the search field's drop-down showing this text, once the drop-down offers it (within 10 s). */
    public Activity pickSuggestion(String text) {
        for (long end = System.currentTimeMillis() + 10000; ; settle(300)) {
            frames(100);
            for (android.view.ViewRootImpl popup : android.view.WindowManagerGlobal.getInstance().getRootViews(current().getWindow().getDecorView().getWindowToken())) {
                android.widget.ListView list = list(popup.getView());
                for (int i = 0; list != null && list.isShown() && i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    if (!text.equals(String.valueOf(((TextView) row.findViewById(android.R.id.text1)).getText()))) continue;
                    int position = list.getPositionForView(row);
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    frames(500);
                    return settle();
                }
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("not suggested: " + text + "\n" + screen(current()));
        }
    }

    private static android.widget.ListView list(View v) {
        if (v instanceof android.widget.ListView) return (android.widget.ListView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            android.widget.ListView l = list(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /** Presses back on the top activity. */
    public Activity back() {
        Activity top = current();
        if (top != null) top.onBackPressed();
        return settle();
    }

    /** Lets this much time pass on the device's clock (timeouts the app posted run), then follows the app. */
    public Activity elapse(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        return settle();
    }

    /** The dialog showing now, or null. */
    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (closed.contains(d)) return null;
        return d != null && d.isShowing() ? d : null;
    }

    /** Answers the top activity's last permission request as the user does in the system dialog: all allowed or all denied. */
    public Activity answerPermissions(boolean allow) {
        Activity top = current();
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(app).grantPermissions(request.requestedPermissions);
        else shadowOf(app).denyPermissions(request.requestedPermissions);
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return settle();
    }

    /** An SMS arrives from this sender (letters, digits and plain punctuation) as the phone delivers it: SMS_RECEIVED with a GSM PDU. */
    public Activity receiveSms(String sender, String body) {
        byte[] from = septets(sender);
        byte[] text = septets(body);
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        pdu.write((sender.length() * 7 + 3) / 4); // address length in semi-octets
        pdu.write(0xD0); // alphanumeric address
        pdu.write(from, 0, from.length);
        pdu.write(0x00); // protocol id
        pdu.write(0x00); // GSM 7-bit alphabet
        pdu.write(new byte[] {0x52, 0x10, 0x51, 0x21, 0x00, 0x00, 0x00}, 0, 7); // service centre time stamp
        pdu.write(body.length());
        pdu.write(text, 0, text.length);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp");
        app.sendOrderedBroadcast(sms, null);
        settle();
        // Play services' SMS user consent: an app listening for it gets the consent screen, and the user lets it read this message.
        Intent consent = new Intent("com.google.android.gms.auth.api.phone.USER_CONSENT").setPackage("com.google.android.gms");
        app.sendBroadcast(new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS", new com.google.android.gms.common.api.Status(0))
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT", consent),
                "com.google.android.gms.auth.api.phone.permission.SEND"); // sent as Play services, which holds it; Robolectric matches it to the receiver's permission
        settle();
        for (Intent shown : new ArrayList<>(outside)) {
            if (!consent.getAction().equals(shown.getAction())) continue;
            outside.remove(shown);
            shadowOf(current()).receiveResult(shown, Activity.RESULT_OK, new Intent().putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", body));
        }
        return settle();
    }

    /** Packs text into GSM 7-bit septets (the GSM default alphabet agrees with ASCII on letters, digits, space and .,:!?). */
    private static byte[] septets(String text) {
        byte[] out = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i) & 0x7F, bit = i * 7;
            out[bit / 8] |= (byte) (c << (bit % 8));
            if (bit % 8 > 1) out[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
        }
        return out;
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
        Intent explicit = new Intent(intent).setComponent(cn);
        if (!stack.isEmpty() && current().getClass() == cls && !current().isFinishing() && singleTop(cn, intent)) {
            stack.get(stack.size() - 1).pause().newIntent(explicit).resume(); // the top instance takes the intent
            return;
        }
        hide();
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, explicit);
        stack.add(c);
        // As on a phone, the new window's first frame (attach, layout) comes before the messages the app queued meanwhile.
        android.os.MessageQueue queue = Looper.getMainLooper().getQueue();
        int barrier = org.robolectric.util.ReflectionHelpers.callInstanceMethod(queue, "postSyncBarrier");
        try {
            c.setup();
            frames(16);
        } finally {
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(queue, "removeSyncBarrier",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, barrier));
        }
        if (!stack.isEmpty() && stack.size() > 1 && !c.get().isFinishing()) stack.get(stack.size() - 2).stop();
    }

    private boolean singleTop(ComponentName cn, Intent intent) {
        try {
            return (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    || app.getPackageManager().getActivityInfo(cn, 0).launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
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
            if (live.containsKey(cls)) {
                live.get(cls).onStartCommand(new Intent(intent).setComponent(cn), 0, 1);
                return;
            }
            Service s = Robolectric.buildService(cls, new Intent(intent).setComponent(cn)).create().startCommand(0, 1).get();
            if (s instanceof IntentService) working.add(s);
            else live.put(cls, s);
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
        if (v instanceof android.webkit.WebView) out.append(WebEngine.text((android.webkit.WebView) v)).append('\n');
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
