package standin.device;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the device's part for the app under Robolectric (the start command and the tests): runs the
 * main looper as time passes, launches the activities and starts the services the app asks for,
 * stops and finishes them again, and reports what leaves the app (links, other apps).
 */
public class Device {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final PrintStream out;
    private final boolean realTime;
    private int startId;
    private android.graphics.Bitmap frame;

    /**
     * @param out      where to tell what happens outside the screen, or null
     * @param realTime whether the app's clock keeps pace with real time (a person at the console);
     *                 otherwise it runs ahead while the background work gets a few ms a step
     */
    public Device(PrintStream out, boolean realTime) {
        this.out = out;
        this.realTime = realTime;
    }

    public <T extends Activity> T launch(Class<T> activity) {
        return launch(activity, new Intent(app, activity));
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T launch(Class<T> activity, Intent intent) {
        if (!activities.isEmpty()) {
            activities.peek().pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        activities.push(controller);
        say("opened " + activity.getSimpleName());
        return controller.get();
    }

    public Activity current() {
        return activities.isEmpty() ? null : activities.peek().get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> service) {
        ServiceController<? extends Service> controller = services.get(service);
        return controller == null ? null : (T) controller.get();
    }

    /** Lets the given time pass on the app's clock in small steps, background work running meanwhile. */
    public void waitFor(Duration time) throws InterruptedException {
        for (long passed = 0; passed < time.toMillis(); passed += 100) {
            step();
        }
    }

    /** Steps until the condition holds; false when it still does not after 30 s of real time. */
    public boolean waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.call()) {
                return true;
            }
        }
        return false;
    }

    public void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(realTime ? 100 : 5);
        dispatch();
        drawFrame();
    }

    /** Draws the screen once, as the display does every frame; scrolling and sliding views move on then. */
    private void drawFrame() {
        if (activities.isEmpty()) {
            return;
        }
        android.view.View screen = activities.peek().get().getWindow().getDecorView();
        if (screen.getWidth() > 0 && screen.getHeight() > 0) {
            if (frame == null || frame.getWidth() != screen.getWidth() || frame.getHeight() != screen.getHeight()) {
                frame = android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            }
            screen.draw(new android.graphics.Canvas(frame));
        }
    }

    /** Hands on what the app asked of the system since the last step. */
    public void dispatch() {
        ShadowApplication system = shadowOf(app);
        Intent intent;
        while ((intent = system.getNextStartedActivity()) != null) {
            startActivity(intent);
        }
        while ((intent = system.getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = system.getNextStoppedService()) != null) {
            stopService(intent.getComponent());
        }
        for (Class<?> service : services.keySet().toArray(new Class<?>[0])) {
            if (shadowOf(services.get(service).get()).isStoppedBySelf()) {
                stopService(new ComponentName(app, service));
            }
        }
        while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
            ActivityController<? extends Activity> finished = activities.pop();
            finished.pause().stop().destroy();
            say("closed " + finished.get().getClass().getSimpleName());
            if (!activities.isEmpty()) {
                Activity below = activities.peek().get();
                try {
                    shadowOf(below).receiveResult(finished.get().getIntent(), shadowOf(finished.get()).getResultCode(),
                            shadowOf(finished.get()).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // the finished activity was not started for a result
                }
                activities.peek().restart().resume();
            }
        }
    }

    private Class<?> appClass(ComponentName component) {
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            return null;
        }
        try {
            return Class.forName(component.getClassName(), false, app.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public void startActivity(Intent intent) {
        Class<?> target = appClass(intent.getComponent());
        if (target == null) {
            say("leaves the app: " + intent.getAction() + (intent.getData() != null ? " " + intent.getData() : ""));
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!activities.isEmpty()) {
                ActivityController<? extends Activity> old = activities.pop();
                old.pause().stop().destroy();
            }
        }
        launch((Class<? extends Activity>) target, intent);
    }

    @SuppressWarnings("unchecked")
    public void startService(Intent intent) {
        Class<?> target = appClass(intent.getComponent());
        if (target == null) {
            return;
        }
        ServiceController<? extends Service> controller = services.get(target);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) target, intent).create();
            services.put(target, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void stopService(ComponentName component) {
        ServiceController<? extends Service> controller = services.remove(appClass(component));
        if (controller != null) {
            controller.destroy();
        }
    }

    private void say(String text) {
        if (out != null) {
            out.println("* " + text);
        }
    }
}
