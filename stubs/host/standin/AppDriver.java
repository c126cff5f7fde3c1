/*
 * The host's part that runs the phone app as Android would, under Robolectric: it starts the
 * manifest's MAIN/LAUNCHER activity, runs the main looper (with time going on) while the app's
 * own threads work, starts each activity and service that the app starts and stops the activity
 * it leaves, and tells what the screen shows (the activity, its visible texts and any dialog)
 * and draws it as a PNG. It also does what a person does on the screen: tap, type, go back,
 * open a link, take up another phone (Phones). The start and the tests use it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppDriver {

    /** Virtual time that one step lets pass on the main looper. */
    private static final Duration STEP = Duration.ofMillis(100);

    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private int mStartId;
    /** The phones of the JVM, made when a second is taken up, and the screens of those put aside. */
    private Phones mPhones;
    private final Map<String, List<ActivityController<? extends Activity>>> mPhonesAside = new HashMap<>();
    /** The text that the app last shared with another app (a shared key's link), or null. */
    private String mShared;

    /** Starts the launcher activity that the manifest names, as the home screen does. */
    public static AppDriver launch() {
        AppDriver driver = new AppDriver();
        driver.start(launcherIntent());
        return driver;
    }

    private static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("the manifest names no MAIN/LAUNCHER activity");
        }
        // The person has allowed what the app asks for.
        try {
            String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (permissions != null) {
                shadowOf(app).grantPermissions(permissions);
            }
            // A phone with Bluetooth LE, as the app and AltBeacon expect.
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return intent;
    }

    /**
     * Puts this phone aside, its screens as they are, and takes up phone {@code name} (the first
     * is "owner"), then starts the app there as the launcher does: on a new phone, a fresh
     * install; on one taken up before, its screens come back where they were left.
     */
    public Activity phone(String name) throws Exception {
        if (mPhones == null) {
            mPhones = new Phones();
        }
        if (!mStack.isEmpty()) {
            mStack.get(mStack.size() - 1).pause().stop();
        }
        mPhonesAside.put(mPhones.current(), new ArrayList<>(mStack));
        mStack.clear();
        mPhones.switchTo(name);
        List<ActivityController<? extends Activity>> aside = mPhonesAside.remove(name);
        if (aside == null || aside.isEmpty()) {
            start(launcherIntent());
        } else {
            mStack.addAll(aside);
            mStack.get(mStack.size() - 1).restart().resume();
        }
        return settle();
    }

    /**
     * Opens a link as a browser does: it follows the redirects that the pages answer, then hands
     * the page that it reaches to the app's activity whose filter takes it.
     */
    public Activity view(String url) throws IOException {
        // Five redirects at most, fewer than a browser follows; past that, the last URL reached
        // goes to the app as it is.
        for (int redirects = 0; redirects < 5 && url.startsWith("http"); redirects++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            String location = connection.getResponseCode() / 100 == 3 ? connection.getHeaderField("Location") : null;
            connection.disconnect();
            if (location == null) {
                break;
            }
            url = new URL(new URL(url), location).toString();
        }
        Application context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo resolved = context.getPackageManager().resolveActivity(intent, 0);
        if (resolved == null) {
            throw new AssertionError("no activity of the app opens " + url);
        }
        intent.setClassName(context, resolved.activityInfo.name);
        start(intent);
        return settle();
    }

    /** Starts an activity of the app with the given intent, as another app or the system would. */
    public void start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                closeFrom(0);
            } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (int i = 0; i < mStack.size(); i++) {
                    if (mStack.get(i).get().getClass() == type) {
                        closeFrom(i);
                        break;
                    }
                }
            }
            if (!mStack.isEmpty()) {
                mStack.get(mStack.size() - 1).pause().stop();
            }
            mStack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the app run until the screen has stayed the same (no activity started or finished, the
     * same texts) for {@code quietMillis} of its time, or {@code maxMillis} have passed.
     */
    public Activity settle(long quietMillis, long maxMillis) {
        long quiet = 0;
        List<String> shown = texts();
        for (long passed = 0; passed < maxMillis && quiet < quietMillis; passed += STEP.toMillis()) {
            boolean changed = step();
            List<String> now = texts();
            changed |= !now.equals(shown);
            shown = now;
            // A dialog with a spinner says the app is still at work, however long it takes.
            quiet = changed || (dialog() != null && spinning(dialog().getWindow().getDecorView()))
                    ? 0 : quiet + STEP.toMillis();
        }
        return current();
    }

    private static boolean spinning(View view) {
        if (view instanceof ProgressBar && view.isShown() && ((ProgressBar) view).isIndeterminate()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinning(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    public Activity settle() {
        return settle(3000, 30000);
    }

    /**
     * One step: the looper runs what is due, the screen is drawn (scrolling views move on as they
     * draw), the app's threads get time, started activities start.
     */
    private boolean step() {
        shadowOf(Looper.getMainLooper()).idleFor(STEP);
        if (current() != null) {
            draw();
        }
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
        boolean changed = false;
        Intent next;
        // Robolectric hands the started activities back newest first; they start in the order started.
        List<Intent> started = new ArrayList<>();
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.add(0, next);
        }
        for (Intent intent : started) {
            next = intent;
            if (next.getComponent() == null
                    || !RuntimeEnvironment.getApplication().getPackageName().equals(next.getComponent().getPackageName())) {
                Instrumentation.ActivityResult answer = HostGallery.answer(next);
                if (answer != null && !mStack.isEmpty()) {
                    // The host's picker or camera takes the screen, then hands its answer back.
                    ActivityController<? extends Activity> asking = mStack.get(mStack.size() - 1);
                    asking.pause().stop();
                    shadowOf(asking.get()).receiveResult(next, answer.getResultCode(), answer.getResultData());
                    asking.restart().resume();
                    changed = true;
                    continue;
                }
                System.out.println("(leaves the app: " + next + ")");
                Intent shared = Intent.ACTION_CHOOSER.equals(next.getAction())
                        ? next.getParcelableExtra(Intent.EXTRA_INTENT) : next;
                if (shared != null && Intent.ACTION_SEND.equals(shared.getAction())) {
                    mShared = shared.getStringExtra(Intent.EXTRA_TEXT);
                    System.out.println("(shares: " + mShared + ")");
                }
                continue;
            }
            start(next);
            changed = true;
        }
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            startService(next);
        }
        while (!mStack.isEmpty() && current().isFinishing()) {
            if (((ShadowTaskActivity) shadowOf(current())).isAffinityFinished()) {
                // The whole task goes, as the app's activities share one affinity.
                closeFrom(0);
                changed = true;
                break;
            }
            Activity finished = mStack.remove(mStack.size() - 1).pause().stop().destroy().get();
            if (!mStack.isEmpty()) {
                Activity below = current();
                try {
                    // Hands the result back when the one below started it for a result.
                    shadowOf(below).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                            shadowOf(finished).getResultIntent());
                } catch (RuntimeException notStartedForResult) {
                    // It was started without asking for a result.
                }
                mStack.get(mStack.size() - 1).restart().resume();
            }
            changed = true;
        }
        return changed;
    }

    /** Starts a service of the app, or hands a running one the next command, as Android does. */
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = mServices.get(name);
        if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
            if (service != null) {
                service.destroy();
            }
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            mServices.put(name, service);
        }
        service.withIntent(intent).startCommand(0, ++mStartId);
    }

    /**
     * Sends a broadcast as Android or another app does (a launcher's widget service, say), then
     * lets the app run. One that names its receiver goes to that receiver alone, whatever its
     * filter lists, as on Android (Robolectric hands it also to each receiver whose filter takes
     * its action); one that names none goes to the receivers whose filters take it.
     */
    public Activity broadcast(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        if (intent.getComponent() == null) {
            app.sendBroadcast(intent);
        } else {
            for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
                BroadcastReceiver receiver = registered.getBroadcastReceiver();
                if (receiver.getClass().getName().equals(intent.getComponent().getClassName())) {
                    // On the main thread, where Android runs receivers.
                    new Handler(Looper.getMainLooper()).post(() -> receiver.onReceive(registered.getContext(), intent));
                }
            }
        }
        return settle();
    }

    /** Closes the activities from this place in the stack up. */
    private void closeFrom(int index) {
        boolean top = true;
        while (mStack.size() > index) {
            // The one on top runs; those below are stopped already.
            ActivityController<? extends Activity> controller = mStack.remove(mStack.size() - 1);
            if (top) {
                controller.pause().stop();
                top = false;
            }
            controller.destroy();
        }
    }

    /** The activity on top, or null when all have finished. */
    public Activity current() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /** The dialog that shows on top of the activity, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts that a person sees: the activity's, then the dialog's. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        if (current() != null) {
            collect(current().getWindow().getDecorView(), texts);
        }
        if (dialog() != null) {
            collect(dialog().getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The text that the app last shared with another app (a shared key's link), or null. */
    public String shared() {
        return mShared;
    }

    /**
     * Taps the visible view that shows this text, or whose id has this name (the dialog's first);
     * a view that takes no taps passes it to the nearest parent that does. A disabled one does
     * nothing, as on a phone.
     */
    public Activity tap(String textOrId) {
        View view = find(textOrId, View.class, true);
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                // A row of a list: the list takes the tap for it.
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return settle();
            }
            view = (View) view.getParent();
        }
        if (!disabled(view, textOrId)) {
            view.performClick();
        }
        return settle();
    }

    /** Whether the view is disabled, which the start's output then says. */
    private static boolean disabled(View view, String textOrId) {
        if (!view.isEnabled()) {
            System.out.println("(\"" + textOrId + "\" is disabled: it does nothing)");
        }
        return !view.isEnabled();
    }

    /** Presses the view and holds it for {@code millis} of the app's time, then lets go. */
    public Activity hold(String textOrId, long millis) {
        View view = find(textOrId, View.class, true);
        if (disabled(view, textOrId)) {
            return settle();
        }
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        for (long held = 0; held < millis; held += STEP.toMillis()) {
            step();
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        return settle();
    }

    /** Types into the visible text field whose id has this name, or that shows this hint. */
    public Activity type(String idOrHint, String text) {
        find(idOrHint, EditText.class, true).setText(text);
        return settle();
    }

    /** Presses the back button. */
    public Activity back() {
        if (dialog() != null) {
            dialog().onBackPressed();
        } else {
            current().onBackPressed();
        }
        return settle();
    }

    /** Whether a visible view shows this text or hint, or has an id of this name. */
    public boolean shows(String key) {
        try {
            find(key, View.class);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** The visible view of this type that shows this text or hint, or whose id has this name. */
    public <T extends View> T find(String key, Class<T> type) {
        return find(key, type, false);
    }

    /**
     * As find; with {@code scroll}, where no visible view is found, one that lies outside the
     * visible part of a scrolling parent is scrolled into view first, as a person's swipe does.
     */
    private <T extends View> T find(String key, Class<T> type, boolean scroll) {
        List<View> roots = new ArrayList<>();
        if (dialog() != null) {
            roots.add(dialog().getWindow().getDecorView());
        }
        roots.add(current().getWindow().getDecorView());
        for (boolean hidden : scroll ? new boolean[] {false, true} : new boolean[] {false}) {
            for (View root : roots) {
                View found = find(root, key, type, hidden);
                if (found != null && hidden) {
                    found.requestRectangleOnScreen(new Rect(0, 0, found.getWidth(), found.getHeight()), true);
                    settle();
                    return find(key, type, false);
                } else if (found != null) {
                    return type.cast(found);
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " \"" + key + "\" on the screen:\n" + describe());
    }

    /** @param hidden whether a view outside the visible part of a scrolling parent is looked at too */
    private static View find(View view, String key, Class<? extends View> type, boolean hidden) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()) && !(hidden && inScrollingParent(view))) {
            return null;
        }
        if (type.isInstance(view) && (key.equals(idName(view)) || (view instanceof TextView
                && (key.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())
                || key.equalsIgnoreCase(String.valueOf(((TextView) view).getHint()).trim()))))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), key, type, hidden);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean inScrollingParent(View view) {
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            if (((View) parent).canScrollVertically(1) || ((View) parent).canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }

    private static String idName(View view) {
        try {
            // Ids from resources carry a package byte; ids made in code have none.
            int id = view.getId();
            return id == View.NO_ID || (id >>> 24) == 0 ? null : view.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The text of the last toast that the app showed, or null. */
    public static String toast() {
        return ShadowToast.getLatestToast() == null ? null : ShadowToast.getTextOfLatestToast();
    }

    /** Tells what the screen shows. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("activity: ").append(current() == null ? "(none)" : current().getClass().getName()).append('\n');
        if (dialog() != null) {
            sb.append("dialog: ").append(dialog().getClass().getName()).append('\n');
        }
        if (toast() != null) {
            sb.append("last toast: ").append(toast()).append('\n');
        }
        for (String text : texts()) {
            sb.append("  ").append(text.replace('\n', ' ')).append('\n');
        }
        return sb.toString();
    }

    /** Draws the screen, the dialog over the activity, as a PNG. */
    public void savePicture(File file) throws IOException {
        Bitmap bitmap = draw();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A command of a start's input that the start itself knows: false when it knows none. */
    public interface Command {
        boolean run(String[] words, String line) throws Exception;
    }

    /**
     * Prints the screen and saves its picture; then, with an input file, does what each line
     * added to it says, as a person would, showing the screen after each: tap TEXT-OR-ID, back and
     * quit here, the start's own commands by {@code more}.
     */
    public void follow(String input, File picture, Command more) throws Exception {
        show(picture);
        if (input == null) {
            return;
        }
        new File(input).createNewFile();
        try (BufferedReader reader = new BufferedReader(new FileReader(input))) {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    settle(100, 500);
                    continue;
                }
                String[] words = line.trim().split("\\s+", 3);
                try {
                    if (words[0].equals("quit")) {
                        return;
                    } else if (words[0].equals("tap")) {
                        tap(line.trim().substring(4).trim());
                    } else if (words[0].equals("back")) {
                        back();
                    } else if (!more.run(words, line)) {
                        System.out.println("? " + line);
                        continue;
                    }
                } catch (AssertionError | RuntimeException e) {
                    System.out.println(e.getMessage());
                    continue;
                }
                System.out.println("> " + line);
                show(picture);
            }
        }
    }

    private void show(File picture) throws IOException {
        if (current() == null) {
            System.out.println("\n=== The app has closed ===");
            return;
        }
        savePicture(picture);
        System.out.println("\n=== The screen reached ===\n" + describe() + "picture: " + picture.getAbsolutePath());
    }

    private Bitmap draw() {
        View decor = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        if (dialog() != null) {
            View dialogView = dialog().getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f,
                    (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }
}
