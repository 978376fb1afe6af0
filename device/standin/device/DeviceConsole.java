package standin.device;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.support.design.widget.NavigationView;
import android.support.v4.media.CarBrowser;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvinix.app.MainActivity;
import com.calvinix.app.R;
import com.calvinix.app.SplashActivity;
import com.calvinix.app.service.CalvinixOnlineNotificationService;
import com.calvinix.app.service.MediaService;
import com.onesignal.NotificationExtenderService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.site.SiteServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's console: starts the site stand-in, launches the app's splash under
 * Robolectric and then does what a person does with the device, one typed command a line. Type
 * "help" for the commands.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceConsole {
    /**
     * Printed by help; each entry names a case in command's switch, so the two have to change
     * together.
     */
    private static final String HELP = String.join("\n",
            "screen                  print the screen: each shown view's id, type and text",
            "tap <id|text>           tap a view by its id or its text",
            "type <id> <text>        type into a field (a search box submits)",
            "search <text>           search books from the toolbar",
            "select <id> <n>         pick entry n (from 0) of a drop-down list",
            "scroll <id>             scroll a list to its end",
            "seek <id> <value>       move a slider with a finger, or set a rating",
            "drawer <id>             pick a drawer item, e.g. drawer new_book",
            "menu <id>               pick an options-menu item, e.g. menu action_settings",
            "back | menukey          press back | the menu key",
            "wait <seconds>          let time pass",
            "shot <file.png>         save a screenshot",
            "push <title>|<body>|<url>  deliver a push message",
            "browse [id]             as a car: list the media browser's root, or the children of an id",
            "voice <text>            as a car: play what a voice search asks for",
            "notifications           list the notifications shown and their buttons",
            "open <n>                open notification n",
            "press <n> <button>      press a button of notification n, e.g. press 0 Pause",
            "unplug                  unplug the headphones",
            "quit");

    /**
     * Built on the standard output descriptor itself with autoflush, so the console keeps writing
     * to the real standard output after run points System.out at standard error.
     */
    private final PrintStream out = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true);
    private Device device;

    /**
     * Running the method as a JUnit request lets RobolectricTestRunner set up the Android
     * environment first; each failure's trace goes to standard error, and the exit code is 0 on
     * success and 1 otherwise.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(DeviceConsole.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The console owns standard output; what the libraries print goes to standard error.
        System.setOut(System.err);
        // Started before anything else, so it is already up when the app is launched.
        SiteServer.start();
        out.println("Site stand-in running on 127.0.0.1:443. Starting the app...");
        // With real time on, each Device step sleeps 100 ms for each 100 ms of app clock, so the
        // app keeps pace with the person typing.
        device = new Device(out, true);
        device.launch(SplashActivity.class);
        // The splash opens the main screen 1000 ms after its resume, so two seconds normally cover
        // it; waitUntil then keeps stepping for up to 30 s of real time, and its result is not
        // checked, so the console carries on with whatever activity is current.
        device.waitFor(Duration.ofSeconds(2));
        device.waitUntil(() -> device.current() != null && !(device.current() instanceof SplashActivity));
        device.waitFor(Duration.ofSeconds(1));
        out.println("Type help for the commands.");
        printScreen();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        out.print("> ");
        // The prompt is printed before every read; the loop ends on quit or at end of input, and
        // blank lines only bring the prompt back.
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.equals("quit")) {
                break;
            }
            if (!line.isEmpty()) {
                try {
                    // Any exception a command throws, such as a bad number or a view of the wrong
                    // type, is printed as one line starting with "!" and the loop continues.
                    command(line);
                } catch (Exception e) {
                    out.println("! " + e);
                }
            }
            out.print("> ");
        }
        SiteServer.stop();
    }

    private void command(String line) throws Exception {
        // A limit of 2 keeps the argument's spaces: "type query big book" gives the command "type"
        // and the argument "query big book".
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        // Read once before the switch; every case that acts on an activity uses this one.
        Activity activity = device.current();
        switch (words[0]) {
            case "help":
                out.println(HELP);
                return;
            case "screen":
                printScreen();
                return;
            case "wait":
                // Seconds may be fractional: "wait 1.5" gives 1500 ms, which waitFor covers in 15
                // steps of 100 ms.
                device.waitFor(Duration.ofMillis((long) (Double.parseDouble(arg) * 1000)));
                out.println("* " + arg + " s passed");
                printScreen();
                return;
            case "tap": {
                View view = find(arg);
                // Climbs to the nearest clickable ancestor, but stops at a direct child of an
                // AdapterView so that a list row gets an item click rather than a click on the
                // whole list; it also stops at the window's root, whose parent is not a View.
                while (view != null && !view.isClickable() && !(view.getParent() instanceof AdapterView)
                        && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                if (view == null) {
                    out.println("! nothing to tap: " + arg);
                    return;
                }
                // A row inside a list is clicked through the list with its position and item id,
                // which is how the list's item listener is reached.
                if (!view.isClickable() && view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                } else {
                    view.performClick();
                }
                out.println("* tapped " + describe(view));
                break;
            }
            case "type": {
                // The first word names the field and the rest is the text; with no text the field
                // is set to "".
                String[] parts = arg.split("\\s+", 2);
                View view = find(parts[0]);
                String text = parts.length > 1 ? parts[1] : "";
                // A SearchView is expanded first, and submit=true sends the query as if enter were
                // pressed; a plain EditText only gets its text set.
                if (view instanceof SearchView) {
                    ((SearchView) view).setIconified(false);
                    ((SearchView) view).setQuery(text, true);
                } else if (view instanceof EditText) {
                    ((EditText) view).setText(text);
                } else {
                    out.println("! no field " + parts[0]);
                    return;
                }
                out.println("* typed \"" + text + "\" into " + parts[0]);
                break;
            }
            case "search": {
                // Only works on the main screen: with any other current activity the cast throws,
                // and the loop prints the error.
                MainActivity main = (MainActivity) activity;
                android.support.v7.widget.Toolbar toolbar = main.findViewById(R.id.toolbar);
                MenuItem item = toolbar.getMenu().findItem(R.id.menu_search);
                item.expandActionView();
                ((SearchView) item.getActionView()).setQuery(arg, true);
                out.println("* searched for \"" + arg + "\"");
                break;
            }
            case "select": {
                String[] parts = arg.split("\\s+");
                AdapterView<?> list = (AdapterView<?>) find(parts[0]);
                int position = Integer.parseInt(parts[1]);
                // Builds the drop-down row for that position, e.g. "select genre 2" gives the
                // third row, and clicks its first view that has a click listener, for rows that
                // handle taps themselves; without one, the list just selects the position.
                View row = ((android.widget.SpinnerAdapter) list.getAdapter()).getDropDownView(position, null, list);
                View target = withClickListener(row);
                if (target != null) {
                    target.performClick();
                    out.println("* picked " + describe(target));
                } else {
                    list.setSelection(position);
                    out.println("* selected " + list.getItemAtPosition(position));
                }
                break;
            }
            case "scroll": {
                RecyclerView list = (RecyclerView) find(arg);
                // Jumps to the last index, e.g. position 19 for 20 items.
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                out.println("* scrolled " + arg + " to its end");
                break;
            }
            case "seek": {
                String[] parts = arg.split("\\s+");
                // RatingBar and SeekBar are sibling classes, so the rating case is tested
                // separately, and its value is read as a float, e.g. "seek rating 3.5".
                if (find(parts[0]) instanceof android.widget.RatingBar) {
                    ((android.widget.RatingBar) find(parts[0])).setRating(Float.parseFloat(parts[1]));
                    out.println("* rated " + parts[1]);
                    break;
                }
                // As a finger drags it: start tracking, changes from the user, stop tracking.
                SeekBar bar = (SeekBar) find(parts[0]);
                // The framework's internal progress setter is called through reflection with
                // fromUser=true, so the listener sees a change made by the user, and with
                // animate=false; the public setProgress reports changes as not from the user.
                java.lang.reflect.Method drag = ProgressBar.class.getDeclaredMethod("setProgressInternal",
                        int.class, boolean.class, boolean.class);
                drag.setAccessible(true);
                shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
                drag.invoke(bar, Integer.parseInt(parts[1]), true, false);
                shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
                out.println("* moved " + parts[0] + " to " + parts[1]);
                break;
            }
            case "drawer": {
                NavigationView nav = activity.findViewById(R.id.nav_view);
                // Runs the drawer item's action by its resource id, as picking it with a finger
                // would.
                nav.getMenu().performIdentifierAction(id(arg), 0);
                out.println("* picked " + arg + " in the drawer");
                break;
            }
            case "menu":
                // Robolectric's shadow sends the id through the activity's options-menu selection.
                shadowOf(activity).clickMenuItem(id(arg));
                out.println("* picked " + arg + " in the menu");
                break;
            case "back":
                // Back goes first to the latest dialog still showing, as the system sends it to
                // the window in front.
                Dialog dialog = topDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    activity.onBackPressed();
                }
                out.println("* back");
                break;
            case "menukey":
                activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
                out.println("* menu key");
                break;
            case "shot": {
                View root = topWindow();
                // Each side is at least 1 pixel because creating a bitmap with a zero width or
                // height throws, and a window that was never laid out measures 0 by 0.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (OutputStream file = new FileOutputStream(arg)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
                }
                out.println("* saved " + arg);
                return;
            }
            case "push": {
                // The -1 limit keeps empty fields: "Sale||" gives three parts with an empty body
                // and link, while "Sale|Half off" gives two, leaving the link extra null.
                String[] parts = arg.split("\\|", -1);
                Intent push = new Intent(RuntimeEnvironment.getApplication(), CalvinixOnlineNotificationService.class)
                        .putExtra(NotificationExtenderService.EXTRA_TITLE, parts[0])
                        .putExtra(NotificationExtenderService.EXTRA_BODY, parts.length > 1 ? parts[1] : null)
                        .putExtra(NotificationExtenderService.EXTRA_LAUNCH_URL, parts.length > 2 ? parts[2] : null);
                // Started through the Device like any other service of the app, so the service's
                // own code turns the extras into a notification.
                device.startService(push);
                out.println("* push delivered: " + parts[0]);
                break;
            }
            case "browse": {
                CarBrowser car = new CarBrowser(mediaService());
                // An empty argument asks the service for its root, so "browse" lists the top level
                // and "browse <id>" lists one level down.
                String parent = arg.isEmpty() ? car.root() : arg;
                List<MediaBrowserCompat.MediaItem>[] children = car.children(parent);
                // The service may send its children later, so the device steps until the one-slot
                // array is filled or 30 s pass; if it never fills, only the header line prints.
                device.waitUntil(() -> children[0] != null);
                out.println("* children of " + parent + ":");
                if (children[0] != null) {
                    for (MediaBrowserCompat.MediaItem item : children[0]) {
                        // Each child prints as media id, title and subtitle separated by bars,
                        // plus "[playable]" where the item can be played.
                        out.println("  " + item.getMediaId() + " | " + item.getDescription().getTitle() + " | "
                                + item.getDescription().getSubtitle() + (item.isPlayable() ? " [playable]" : ""));
                    }
                }
                break;
            }
            case "voice": {
                mediaService().search(arg);
                out.println("* asked to play \"" + arg + "\"");
                break;
            }
            case "notifications":
                printNotifications();
                return;
            case "open": {
                // The index follows the order of notifications(), the same order
                // printNotifications numbers; an index outside it throws and is reported.
                Notification notification = notifications().get(Integer.parseInt(arg));
                openPendingIntent(notification.contentIntent);
                out.println("* opened the notification");
                break;
            }
            case "press": {
                String[] parts = arg.split("\\s+", 2);
                Notification notification = notifications().get(Integer.parseInt(parts[0]));
                Notification.Action button = null;
                // A null action array counts as no buttons; titles are compared ignoring case, and
                // when several match, the last one wins.
                for (Notification.Action action : notification.actions != null ? notification.actions : new Notification.Action[0]) {
                    if (parts.length > 1 && action.title.toString().equalsIgnoreCase(parts[1])) {
                        button = action;
                    }
                }
                if (button == null) {
                    out.println("! no button " + (parts.length > 1 ? parts[1] : "") + " on notification " + parts[0]);
                    return;
                }
                openPendingIntent(button.actionIntent);
                out.println("* pressed " + button.title);
                break;
            }
            case "unplug":
                // This broadcast is what the platform sends when audio output is about to move
                // from headphones to the speaker.
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
                out.println("* unplugged the headphones");
                break;
            default:
                out.println("! unknown command; type help");
                return;
        }
        // Shared tail: 500 ms, five steps, lets the app react and the Device carry out the
        // activities and services it asked for before the screen is printed.
        device.waitFor(Duration.ofMillis(500));
        printScreen();
    }

    /** The media browser service, started as a car connecting to it would. */
    private MediaService mediaService() {
        // The Device keeps one controller per service class, so the service is created once and
        // later calls reuse the same instance.
        if (device.service(MediaService.class) == null) {
            device.startService(new Intent(RuntimeEnvironment.getApplication(), MediaService.class));
        }
        return device.service(MediaService.class);
    }

    private int id(String name) {
        Context context = RuntimeEnvironment.getApplication();
        // The app's own ids are tried first, then the platform's, so names like "list" still
        // resolve; 0 means neither has the name.
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        return id != 0 ? id : context.getResources().getIdentifier(name, "id", "android");
    }

    private Dialog topDialog() {
        // Walked from the end because Robolectric lists every dialog shown so far, including ones
        // since dismissed, and the latest still showing is in front.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private View topWindow() {
        Dialog dialog = topDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : device.current().getWindow().getDecorView();
    }

    /** A shown view with this id name, or else whose text is (or contains) the argument. */
    private View find(String key) {
        View root = topWindow();
        int id = id(key);
        // An id name wins over text, and the current activity is searched as well, which reaches
        // views under an open dialog.
        if (id != 0) {
            View view = root.findViewById(id);
            if (view == null) {
                view = device.current().findViewById(id);
            }
            if (view != null) {
                return view;
            }
        }
        // An exact match is preferred: for "tap settings", a view showing "Settings" wins over
        // "Settings and privacy", which only the contains search would find.
        View exact = findText(root, key, true);
        return exact != null ? exact : findText(root, key, false);
    }

    private View findText(View view, String text, boolean exact) {
        // Depth-first in child order; invisible or gone views are skipped together with everything
        // under them.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (exact ? shown.equalsIgnoreCase(text) : shown.toLowerCase().contains(text.toLowerCase())) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row itself or its first descendant that reacts to a tap. */
    private View withClickListener(View view) {
        // Checks the row itself before its children, so the outermost tappable view is the one
        // returned.
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withClickListener(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String describe(View view) {
        String id = "";
        // NO_ID is -1, so only views with an assigned id are named; ids that are not resource
        // entries make the lookup throw and fall back to "-".
        if (view.getId() > 0) {
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                id = "";
            }
        }
        // A button with no id prints as: - Button "Save".
        StringBuilder text = new StringBuilder(id.isEmpty() ? "-" : id).append(' ').append(view.getClass().getSimpleName());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become spaces so each view stays on one console line.
            text.append(" \"").append(((TextView) view).getText().toString().replace('\n', ' ')).append('"');
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            text.append(" (hint \"").append(((TextView) view).getHint()).append("\")");
        }
        // RatingBar and SeekBar are both ProgressBars, so they are tested before ProgressBar;
        // otherwise every slider would print as busy.
        if (view instanceof CompoundButton) {
            text.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
        } else if (view instanceof android.widget.RatingBar) {
            text.append(" ").append(((android.widget.RatingBar) view).getRating()).append(" stars");
        } else if (view instanceof SeekBar) {
            text.append(" ").append(((SeekBar) view).getProgress()).append('/').append(((SeekBar) view).getMax());
        } else if (view instanceof ProgressBar) {
            text.append(" (busy)");
        } else if (view instanceof AdapterView && ((AdapterView<?>) view).getSelectedItem() != null) {
            text.append(" [").append(((AdapterView<?>) view).getSelectedItem()).append(']');
        }
        return text.toString();
    }

    private void printViews(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only views with an id, some text, or a progress bar are printed, which leaves plain
        // layout containers out.
        boolean shown = view.getId() > 0 || (view instanceof TextView && ((TextView) view).getText().length() > 0)
                || view instanceof ProgressBar;
        if (shown) {
            out.println(indent + describe(view));
        }
        // Children of adapter views other than ListView, such as a spinner's, are not printed;
        // describe shows their selected item instead.
        if (view instanceof ViewGroup && !(view instanceof AdapterView && !(view instanceof android.widget.ListView))) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The indent only grows under a printed view, so skipped containers add no depth.
                printViews(group.getChildAt(i), shown ? indent + "  " : indent);
            }
        }
    }

    private void printScreen() {
        Activity activity = device.current();
        out.println("=== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + " ===");
        printViews(topWindow(), "");
        // The latest toast is printed once, then cleared so the next screen does not repeat it.
        if (ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast() != null) {
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A copy of the shadow's list, whose order gives the numbers used by open and press.
        return new ArrayList<>(shadowOf(manager).getAllNotifications());
    }

    private void printNotifications() {
        List<Notification> all = notifications();
        for (int i = 0; i < all.size(); i++) {
            Notification n = all.get(i);
            // A notification without a title or text prints "null" in that place.
            out.println(i + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : n.actions != null ? n.actions : new Notification.Action[0]) {
                out.println("   [" + action.title + "]");
            }
        }
        if (all.isEmpty()) {
            out.println("(no notifications)");
        }
    }

    private void openPendingIntent(PendingIntent pending) {
        Intent intent = shadowOf(pending).getSavedIntent();
        // Routed by what the pending intent was made for: activities go to the Device, which also
        // reports intents that leave the app, broadcasts are sent, and anything else is started as
        // a service.
        if (shadowOf(pending).isActivityIntent()) {
            device.startActivity(intent);
        } else if (shadowOf(pending).isBroadcastIntent()) {
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        } else {
            device.startService(intent);
        }
    }
}
