/*
 * Boots the app under Robolectric with native graphics and a fixed screen size, then walks it step
 * by step. Each service gets one shared instance, and its binder is registered before any activity
 * starts. Intents the app starts are replayed by hand on those same instances, so state kept in a
 * service lasts between steps. After each launcher choice or press, follow() swaps in the activity
 * the app asked for, and settle() keeps services and the main looper running in real time. The
 * last screen and any showing dialog are printed and drawn to a PNG.
 */
package com.mivorio.dev130378.app151528;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric as a phone would. It launches the launcher, opens the
 * entry named by -Dopen, presses the controls named by -Dpress (ids, texts or menu item ids,
 * comma-separated; "long:" before a name long-presses it), then prints the screen's text, the
 * last toast and a dialog on top of it, and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {

    /** The app's services, one instance each, as the phone's system keeps them. */
    private final Map<String, Service> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        // Every media source reports a length of 180000 ms and prepares with no delay, so players
        // in the app can prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        Application app = RuntimeEnvironment.getApplication();
        // GET_SERVICES fills info.services with the manifest's services; each is created once here
        // so that bind requests can be answered.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        for (ServiceInfo service : info.services) {
            // onBind gets an empty intent; a service that returns null stays in the map for later
            // start requests.
            IBinder binder = service(service.name).onBind(new Intent());
            if (binder != null) {
                // Registers the binder so a later bindService for this component connects to this
                // same instance.
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service.name), binder);
            }
        }
        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        String open = System.getProperty("open", "");
        if (!open.isEmpty()) {
            AdapterView<?> list = findList(activity.getWindow().getDecorView());
            for (int i = 0; i < list.getCount(); i++) {
                // Compares each launcher row's item with the -Dopen name; a matching row is
                // clicked as a tap would.
                if (open.equals(list.getItemAtPosition(i))) {
                    list.performItemClick(null, i, i);
                }
            }
            activity = follow(activity);
        }
        // An unset -Dpress splits into one empty name, which the check below skips; names are
        // trimmed, so "a, b" gives "a" and "b".
        for (String name : System.getProperty("press", "").split(",")) {
            if (!name.isEmpty()) {
                press(activity, name.trim());
                // Each press gets one second of real time for services and background work before
                // the next screen is picked up.
                settle(1000);
                activity = follow(activity);
            }
        }
        // -Dwait sets the final pause in milliseconds, 1000 by default.
        settle(Long.getLong("wait", 1000));
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        printText(root);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printText(dialog.getWindow().getDecorView());
        }
        // Draws the decor view into an ARGB bitmap of the view's own size, so the view must
        // already be laid out with a nonzero size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // Lays a translucent dark layer over the screen, then draws the dialog centred on it.
            // For a 1000 px root and an 800 px dialog, the shift is (1000 − 800) / 2 = 100 px.
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // -Dscreen overrides the output path; missing parent folders are created first.
        java.io.File png = new java.io.File(System.getProperty("screen", "target/screen.png"));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png);
    }

    /**
     * Returns the one instance for a class name, building and creating it on first use. A name
     * that is not on the class path becomes an IllegalStateException.
     */
    private Service service(String name) {
        return services.computeIfAbsent(name, n -> {
            try {
                return Robolectric.buildService(Class.forName(n).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Lets background work and the main thread run for ms of real time. */
    private void settle(long ms) throws Exception {
        // Each pass runs services and the main looper, then sleeps 50 ms until the deadline, so
        // settle(1000) makes about 20 passes.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            runServices();
        }
    }

    /** Runs the services that the last step started, as the system would. */
    private void runServices() throws Exception {
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        // Idles the main looper first, so work posted by the last step can start further services
        // before the queue is read.
        ShadowLooper.idleMainLooper();
        // Drains the started-service queue; intents started while one is being handled are picked
        // up in the same loop.
        for (Intent intent = host.getNextStartedService(); intent != null; intent = host.getNextStartedService()) {
            Service service = service(intent.getComponent().getClassName());
            if (service instanceof IntentService) {
                // onHandleIntent is protected, hence the reflection. It is looked up on the
                // service's own class, so that class must declare it.
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Other services get onStartCommand with no flags and start id 1.
                service.onStartCommand(intent, 0, 1);
            }
            // Idling after each intent lets results a service posts to the main thread arrive
            // before the next intent runs.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Starts the activity the last step asked for, or prints the intent handed to another app. */
    private Activity follow(Activity activity) throws Exception {
        runServices();
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            return activity;
        }
        // Only an explicit intent into this package is built as a real activity, with that intent.
        // Anything else is printed, and the current activity stays.
        if (next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) {
            Class<? extends Activity> page = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity opened = Robolectric.buildActivity(page, next).setup().get();
            // Services started during the new activity's setup run before it is returned.
            runServices();
            return opened;
        }
        System.out.println("== handed on: " + next + " extras " + next.getExtras());
        return activity;
    }

    private void press(Activity activity, String name) {
        boolean longPress = name.startsWith("long:");
        // "long:play" becomes "play"; five is the length of the prefix.
        name = longPress ? name.substring(5) : name;
        // Lookup order: a view id on the activity, then shown text in a showing dialog, then shown
        // text on the activity.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = id != 0 ? activity.findViewById(id) : null;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (view == null && dialog != null && dialog.isShowing()) {
            view = findByText(dialog.getWindow().getDecorView(), name);
        }
        if (view == null) {
            view = findByText(activity.getWindow().getDecorView(), name);
        }
        // Climbs from the found view to the nearest ancestor that takes the wanted kind of click.
        // A row inside a list is instead clicked through the list, so the list's item listener
        // fires.
        while (view != null && !(longPress ? view.isLongClickable() : view.isClickable()) && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        if (view != null && longPress) {
            view.performLongClick();
        } else if (view != null) {
            view.performClick();
        } else if (id != 0) {
            // A name that is an id but has no view is treated as an options menu item.
            activity.onOptionsItemSelected(new RoboMenuItem(id));
        } else {
            throw new IllegalArgumentException("no control named " + name);
        }
    }

    /**
     * Depth-first search for the first list in the view tree; returns null when there is none.
     */
    private static AdapterView<?> findList(View view) {
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findByText(View view, String text) {
        // Matches only the whole text exactly, and only on views that are shown; the first match
        // in depth-first order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void printText(View view) {
        // A hidden view is skipped along with all of its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // A list of names, such as the page list, is printed whole, also the rows below the screen.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getCount() > 0
                && ((AdapterView<?>) view).getItemAtPosition(0) instanceof CharSequence) {
            for (int i = 0; i < ((AdapterView<?>) view).getCount(); i++) {
                System.out.println(((AdapterView<?>) view).getItemAtPosition(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
