// Stand-in for the Adobe AIR runtime's host side (not served): it loads extensions by class name as
// the runtime does (initialize, createContext, getFunctions), calls their functions with FREObjects
// made from a calls file and prints each return value and each status event. It runs under
// Robolectric, with an Activity for FREContext.getActivity, and does the system's part as a device
// would: it launches the app's started activities and services and answers permission requests
// and the screen capture consent as a user would (granted, unless "@refuse" says otherwise).
// "@adserver" starts the ad server stand-in and points the ad SDK at it.
package com.adobe.fre;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.media.projection.MediaProjectionManager;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import adserver.AdServer;
import host.Microphone;
import host.ScreenCapture;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AirRuntime {
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    public final Activity activity;
    /** Each status event as "code level", in the order they came. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** The other apps' activities the app started (settings, chooser...), as the system showed them. */
    public final List<Intent> shown = new ArrayList<>();
    /** Whether the user grants what the app asks (permissions, screen capture); "@refuse" / "@grant". */
    public boolean granting = true;
    private final Map<String, FREContext> contexts = new HashMap<>();
    private final Map<FREContext, Map<String, FREFunction>> functions = new HashMap<>();
    private final List<ActivityController<? extends Activity>> launched = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<PermissionsRequest> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private int startId;
    private final Set<View> surfaced = Collections.newSetFromMap(new IdentityHashMap<>());
    private AdServer adServer;

    public AirRuntime(Activity activity) {
        this.activity = activity;
        Microphone.install();
    }

    /** The extension's context, loaded on first use as the runtime does. */
    public FREContext context(String extensionClass) throws ReflectiveOperationException {
        FREContext context = contexts.get(extensionClass);
        if (context == null) {
            // The runtime loads the class by name, whatever its access (FiveAdExtension is package-private).
            Constructor<?> constructor = Class.forName(extensionClass).getDeclaredConstructor();
            constructor.setAccessible(true);
            FREExtension extension = (FREExtension) constructor.newInstance();
            extension.initialize();
            context = extension.createContext("");
            context.runtime = this;
            contexts.put(extensionClass, context);
            functions.put(context, context.getFunctions());
        }
        return context;
    }

    /** Calls a function with arguments made from Java values, then lets the main looper run. */
    public FREObject call(String extensionClass, String function, Object... args)
            throws ReflectiveOperationException {
        FREObject result = invoke(extensionClass, function, args);
        idle();
        return result;
    }

    private FREObject invoke(String extensionClass, String function, Object... args)
            throws ReflectiveOperationException {
        FREContext context = context(extensionClass);
        FREFunction target = functions.get(context).get(function);
        if (target == null) {
            throw new IllegalArgumentException("no function " + function + " in " + extensionClass);
        }
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            objects[i] = args[i] instanceof FREObject ? (FREObject) args[i] : new FREObject(args[i]);
        }
        return target.call(context, objects);
    }

    /** Runs what is due on the main looper and what the system does in turn, until neither has more. */
    public void idle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (systemStep());
    }

    /**
     * One thing the system does next, if any: ends a finished activity, answers a permission request,
     * launches a started activity (the app's own; another app's is printed) or answers the screen
     * capture consent, starts a service (the app's own; one that stopped itself is ended).
     */
    private boolean systemStep() {
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            TextureView texture = withoutSurface(window);
            if (texture != null) {
                // Drawing gives a shown TextureView its surface (Robolectric's Android draws nothing).
                surfaced.add(texture);
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(
                        new SurfaceTexture(0), texture.getWidth(), texture.getHeight());
                return true;
            }
        }
        for (ActivityController<? extends Activity> controller : launched) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                launched.remove(controller);
                return true;
            }
        }
        List<Activity> running = new ArrayList<>();
        running.add(activity);
        launched.forEach(controller -> running.add(controller.get()));
        for (Activity requester : running) {
            PermissionsRequest request = shadowOf(requester).getLastRequestedPermission();
            if (request != null && answered.add(request)) {
                answerPermissions(requester, request);
                return true;
            }
        }
        ShadowApplication application = shadowOf(activity.getApplication());
        Intent intent = application.getNextStartedActivity();
        if (intent != null) {
            launch(intent, running.get(running.size() - 1));
            return true;
        }
        intent = application.getNextStartedService();
        if (intent != null) {
            startService(intent);
            return true;
        }
        return false;
    }

    private TextureView withoutSurface(View view) {
        if (view instanceof TextureView && view.isShown() && !surfaced.contains(view)
                && ((TextureView) view).getSurfaceTextureListener() != null) {
            return (TextureView) view;
        }
        if (view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
                TextureView found = withoutSurface(((ViewGroup) view).getChildAt(n));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Grants or refuses each permission; after a refusal the app is to explain before it asks again. */
    private void answerPermissions(Activity requester, PermissionsRequest request) {
        String[] permissions = request.requestedPermissions;
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            if (granting) {
                shadowOf(activity.getApplication()).grantPermissions(permissions[i]);
                results[i] = PackageManager.PERMISSION_GRANTED;
            } else {
                shadowOf(activity.getApplication()).denyPermissions(permissions[i]);
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[i], true);
                results[i] = PackageManager.PERMISSION_DENIED;
            }
            System.out.println("system permission " + permissions[i] + (granting ? " granted" : " refused"));
        }
        requester.onRequestPermissionsResult(request.requestCode, permissions, results);
    }

    /** Launches an activity of the app; the screen capture consent answers its caller, the top activity. */
    private void launch(Intent intent, Activity top) {
        ComponentName component = intent.getComponent();
        ComponentName consent =
                activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent();
        if (component != null && component.equals(consent)) {
            System.out.println("system screen capture " + (granting ? "granted" : "refused"));
            shadowOf(top).receiveResult(intent, granting ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    granting ? ScreenCapture.grant() : null);
        } else if (component != null && component.getPackageName().equals(activity.getPackageName())) {
            launched.add(Robolectric.buildActivity(appClass(component, Activity.class), intent).setup());
        } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            // (a permission request's dialog is answered with the request itself)
            shown.add(intent);
            System.out.println("system shows " + intent + " " + intent.getExtras());
        }
    }

    /** One instance a service of the app, made on its first start; each start is one onStartCommand. */
    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(activity.getPackageName())) {
            System.out.println("system ignores " + intent);
            return;
        }
        Class<? extends Service> type = appClass(component, Service.class);
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        if (shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            services.remove(type);
        }
    }

    private static <T> Class<? extends T> appClass(ComponentName component, Class<T> type) {
        try {
            return Class.forName(component.getClassName()).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no " + component.getClassName(), e);
        }
    }

    /** Lets the given time pass, for the main looper and for other threads alike. */
    public void waitFor(long millis) throws InterruptedException {
        for (long passed = 0; passed < millis; passed += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        idle();
    }

    /** Clicks the first shown view with the given content description, as a user's tap; false if none. */
    public boolean click(String description) {
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            View view = find(window, description);
            if (view != null) {
                view.performClick();
                idle();
                return true;
            }
        }
        return false;
    }

    /** The user's back key, on the dialog shown last if any, else on the top activity. */
    public void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else {
            (launched.isEmpty() ? activity : launched.get(launched.size() - 1).get()).onBackPressed();
        }
        idle();
    }

    private static View find(View view, String description) {
        if (view.isShown() && description.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int n = 0; n < group.getChildCount(); n++) {
                View found = find(group.getChildAt(n), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Prints the views the extensions added to the activity's content, one a line, indented by depth. */
    private static void printViews(View view, String indent) {
        CharSequence description = view.getContentDescription();
        System.out.println(indent + view.getClass().getSimpleName()
                + (view.getVisibility() == View.VISIBLE ? " visible" : " hidden")
                + (description == null ? "" : " \"" + description + "\""));
        if (view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
                printViews(((ViewGroup) view).getChildAt(n), indent + "  ");
            }
        }
    }

    void statusEvent(FREContext context, String code, String level) {
        String event = code + " " + level;
        events.add(event);
        System.out.println("event " + event);
    }

    /**
     * Runs a calls file: "<FREExtension class> <function> [args]" a line; "@wait <ms>"; "@click <content
     * description>"; "@back" the back key; "@views" prints the activity's content; "@refuse" and "@grant" for the user's answers
     * from then on; "@adserver" starts the ad server stand-in on a free port and points the ad SDK at it
     * (its setting com.elvovia.ad.server); "#" comments.
     */
    public void run(Path calls) throws IOException, InterruptedException {
        for (String line : Files.readAllLines(calls)) {
            List<Object> tokens = tokens(line);
            if (tokens.isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            String first = String.valueOf(tokens.get(0));
            if (first.equals("@wait")) {
                waitFor(((Number) tokens.get(1)).longValue());
                continue;
            }
            if (first.equals("@click")) {
                System.out.println("click " + tokens.get(1));
                if (!click(String.valueOf(tokens.get(1)))) {
                    System.out.println("click: none shown");
                }
                continue;
            }
            if (first.equals("@back")) {
                System.out.println("back");
                back();
                continue;
            }
            if (first.equals("@views")) {
                printViews(activity.findViewById(android.R.id.content), "views ");
                continue;
            }
            if (first.equals("@adserver")) {
                adServer = AdServer.start(0);
                System.setProperty("com.elvovia.ad.server", adServer.url());
                System.out.println("adserver at " + adServer.url());
                continue;
            }
            if (first.equals("@refuse") || first.equals("@grant")) {
                granting = first.equals("@grant");
                continue;
            }
            String function = String.valueOf(tokens.get(1));
            Object[] args = tokens.subList(2, tokens.size()).toArray();
            String call = first.substring(first.lastIndexOf('.') + 1) + "." + function + args(args);
            try {
                System.out.println("call " + call + " -> " + invoke(first, function, args));
            } catch (Exception e) {
                System.out.println("call " + call + " threw " + e);
            }
            idle();
        }
        if (adServer != null) {
            adServer.stop();
            System.clearProperty("com.elvovia.ad.server");
        }
    }

    /** int, double, true/false, else a string; "quoted" is always a string. */
    static List<Object> tokens(String line) {
        List<Object> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) {
            String word = m.group(2);
            if (word == null) {
                tokens.add(m.group(1));
            } else if (word.matches("-?\\d+")) {
                tokens.add(Integer.parseInt(word));
            } else if (word.matches("-?\\d*\\.\\d+")) {
                tokens.add(Double.parseDouble(word));
            } else if (word.equals("true") || word.equals("false")) {
                tokens.add(Boolean.parseBoolean(word));
            } else {
                tokens.add(word);
            }
        }
        return tokens;
    }

    private static String args(Object[] args) {
        StringBuilder text = new StringBuilder("(");
        for (Object arg : args) {
            text.append(text.length() > 1 ? ", " : "").append(new FREObject(arg));
        }
        return text.append(")").toString();
    }

    /**
     * Starts the app as Android does: first the content providers of its manifest (Robolectric creates
     * them only when a query reaches them), then an Activity.
     */
    public static Activity startApp() throws ReflectiveOperationException, PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                    .create(provider);
        }
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs the calls file given as the first argument. */
    public static void main(String[] args) {
        System.setProperty("air.calls", args[0]);
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The runtime's session, inside Robolectric's Android. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            new AirRuntime(startApp()).run(Paths.get(System.getProperty("air.calls")));
        }
    }
}
