/*
 * Drives the real app activities under Robolectric the way a launcher and a user would, and also
 * works as a runnable entry point through its own test method. launch() must come first: it grants
 * storage, writes the settings file that points the app at a server, starts the sign-in activity
 * and waits for the remote config. register() and signIn() then work the dialogs and buttons, both
 * pacing themselves with await(), which advances the main looper in small steps. stubServer()
 * publishes its base URL through the static server field that other test classes pass to launch().
 */
package lanvedex.framework;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.lanvedex.activities.ActivitySiginManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The app's host: grants the storage permission as the user would, points the server settings at
 * this machine, starts the sign-in screen as the launcher does and writes the screen that opens to
 * target/screen.png. With -Demail=.. -Dpassword=.. it signs in first (with -Dregister, registers that account first).
 * Run: mvn -q test -Dtest=AppHost [-Dserver=http://localhost:8888] [-Demail=.. -Dpassword=.. [-Dregister]]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {
    /** The stub server's address while a class with the {@link #stubServer()} rule runs. */
    public static String server;

    /**
     * With no properties it launches against localhost:8888 and snapshots the sign-in screen. With
     * an email it optionally registers, then signs in, and falls back to the sign-in screen when
     * no new activity opened; a missing password becomes the empty string.
     */
    @Test
    public void run() throws Exception {
        ActivitySiginManager signIn = launch(System.getProperty("server", "http://localhost:8888"));
        Activity screen = signIn;
        String email = System.getProperty("email");
        if (email != null) {
            if (System.getProperty("register") != null) register(signIn, email, System.getProperty("password", ""));
            screen = signIn(signIn, email, System.getProperty("password", ""));
            if (screen == null) screen = signIn;
        }
        snapshot(screen, new File("target/screen.png"));
        System.out.println("Screen written to target/screen.png");
    }

    /** Grants the storage permission, writes the server settings and starts the launcher activity. */
    public static ActivitySiginManager launch(String server) throws Exception {
        // The app keeps its files on external storage, so both permissions are granted before
        // anything starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File settings = new File(Environment.getExternalStorageDirectory(),
                "Android/data/lanvedex.framework/files/lanvedex/globaldata.dat");
        settings.getParentFile().mkdirs();
        Files.write(settings.toPath(), ("{\"server_url\":\"" + server + "/SmaSrv/SSTK\",\"config_url\":\""
                + server + "/appconfig/config.txt\"}").getBytes(StandardCharsets.UTF_8));
        // Uses the same action and category a launcher uses, so the activity takes its normal
        // cold-start path.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ActivitySiginManager.class);
        ActivitySiginManager a = Robolectric.buildActivity(ActivitySiginManager.class, intent).setup().get();
        // news_js arrives with the remote config. Waiting for it means the config download has
        // finished before callers use the activity; after 30 s await fails instead.
        await(() -> app.alarm.GlobalData.getString("news_js").length() > 0);
        return a;
    }

    /** Registers through the register dialog and waits for the server's answer. */
    public static void register(ActivitySiginManager a, String email, String password) {
        // The register dialog reuses the id button_register for its own submit button, so the
        // second lookup goes through the dialog, not the activity.
        a.findViewById(R.id.button_register).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editText_email)).setText(email);
        ((EditText) d.findViewById(R.id.editText_pass)).setText(password);
        d.findViewById(R.id.button_register).performClick();
        // The newest dialog right after submit is taken as the connecting one. Waiting until a
        // different dialog is showing means the server answered, whatever the answer; success is
        // not checked here.
        Dialog connecting = ShadowDialog.getLatestDialog();
        await(() -> ShadowDialog.getLatestDialog() != connecting && ShadowDialog.getLatestDialog().isShowing());
    }

    /** Types the credentials, taps sign in and starts the screen it opens (null if none opens). */
    public static Activity signIn(ActivitySiginManager a, String email, String password) {
        ((EditText) a.findViewById(R.id.editText_email)).setText(email);
        ((EditText) a.findViewById(R.id.editText_pass)).setText(password);
        // Sign-in ends in one of two ways: an activity start on success, or a different showing
        // dialog on failure. Whichever comes first ends the wait.
        a.findViewById(R.id.button_signin).performClick();
        Dialog connecting = ShadowDialog.getLatestDialog();
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null
                || (ShadowDialog.getLatestDialog() != connecting && ShadowDialog.getLatestDialog().isShowing()));
        if (next[0] == null) return null;
        // MainActivity is always built from the intent, whatever class the intent names.
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
    }

    /** Registers the account (password "secret") through the register dialog, signs in and starts the main screen. */
    public static MainActivity registerAndSignIn(ActivitySiginManager a, String email) {
        register(a, email, "secret");
        return (MainActivity) signIn(a, email, "secret");
    }

    /** Class rule: starts the stub server on a free port before the class's tests and stops it after them. */
    public static TestRule stubServer() {
        // Port 0 lets StubServer pick a free port, and the port it returns forms the base URL.
        // Tests read server through a static import after before() has run.
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                server = "http://localhost:" + StubServer.start(0);
            }

            @Override
            protected void after() {
                StubServer.stop();
            }
        };
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 30 s. */
    public static void await(BooleanSupplier condition) {
        // The deadline uses wall-clock time. Each pass advances looper time by 50 ms and sleeps 10
        // ms so background threads can progress, so a condition that never holds costs about 30 s
        // of real time.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Draws the activity window at 720x1280. If the newest dialog is showing, it is overlaid 90%
     * wide, at most full height, and centred; for example, a dialog 400 px tall is drawn at x=36,
     * y=(1280-400)/2=440.
     */
    public static void snapshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = 720, h = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            d.measure(View.MeasureSpec.makeMeasureSpec(w * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            d.layout(0, 0, d.getMeasuredWidth(), d.getMeasuredHeight());
            canvas.translate(w / 20, (h - d.getMeasuredHeight()) / 2);
            d.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
