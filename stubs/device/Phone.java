/*
 * Stand-in for the phone: boots the app under Robolectric as the launcher would (TxpApp, then the
 * launcher activity) against the backend replacement, and reads typed commands on standard input:
 *   screen | tap <id-name|text> | type <id-name> <text> | back | start <Activity> [key=value ...]
 *   shot <file.png> | quit
 * It is not part of the app; `stubs/device/phone` runs it.
 */
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.privoza.client.model.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Phone {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        server.Backend backend = server.Backend.start(Integer.getInteger("phone.port", 0));
        Preferences.putString("hostIp", "127.0.0.1:" + backend.port());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The app's audio service, bound by the screens that play through it.
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app,
                com.privoza.client.media.AudioPlayer.class),
                Robolectric.buildService(com.privoza.client.media.AudioPlayer.class).create().get().onBind(null));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.privoza.client", "com.privoza.client.ui.SplashActivity");
        launch(launcher);
        settle(1500);
        screen();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] w = line.split(" ", 3);
            try {
                switch (w[0]) {
                    case "quit": backend.stop(); return;
                    case "screen": break;
                    // A tap is performClick alone, with no touch events, so swipes and views that
                    // act on touch rather than on clicks get nothing, unlike a finger on a device.
                    case "tap": find(line.substring(4).trim()).performClick(); break;
                    case "type": ((EditText) find(w[1])).setText(w.length > 2 ? w[2] : ""); break;
                    // Back calls onBackPressed directly; on a device the key first goes through
                    // the window's key dispatch, where a view or onKeyDown can take it.
                    case "back": top().onBackPressed(); break;
                    case "start": {
                        String[] a = line.split(" ");
                        Intent intent = new Intent().setClassName("com.privoza.client",
                                a[1].contains(".") ? a[1] : "com.privoza.client.ui." + a[1]);
                        for (int i = 2; i < a.length; i++) {
                            String[] kv = a[i].split("=", 2);
                            if (kv[1].matches("-?\\d+")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
                            else intent.putExtra(kv[0], kv[1]);
                        }
                        launch(intent);
                        break;
                    }
                    case "shot": shot(w[1]); break;
                    default: System.out.println("? commands: screen, tap, type, back, start, shot, quit");
                }
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            settle(1500);
            if (!w[0].equals("shot")) screen();
        }
        backend.stop();
    }

    private Activity top() {
        return stack.peek().get();
    }

    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!stack.isEmpty()) stack.peek().pause().stop();
        stack.push(Robolectric.buildActivity(c, intent).setup());
    }

    /** Idles the main looper while network answers arrive, following started and finished screens. */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Intent next = stack.isEmpty() ? null : shadowOf(top()).getNextStartedActivity();
            if (next == null) next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                boolean finishing = top().isFinishing();
                launch(next);
                if (finishing) removeFinished();
                continue;
            }
            removeFinished();
            Thread.sleep(50);
        }
    }

    private void removeFinished() {
        ActivityController<? extends Activity> top = stack.peek();
        boolean changed = false;
        for (ActivityController<? extends Activity> c : stack.toArray(new ActivityController[0])) {
            if (c.get().isFinishing() && stack.size() > 1) {
                stack.remove(c);
                c.pause().stop().destroy();
                changed = true;
            }
        }
        if (changed && stack.peek() != top) stack.peek().restart().resume();
    }

    private void screen() {
        Activity a = top();
        System.out.println("== " + a.getClass().getSimpleName() + "  \"" + a.getTitle() + "\"");
        dump(a.getWindow().getDecorView(), "  ");
        System.out.println("--");
        System.out.flush();
    }

    private void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 ? name(v.getId()) : null;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (id != null || t.length() > 0) {
                System.out.println(indent + (id == null ? "" : "#" + id + " ") + v.getClass().getSimpleName()
                        + " \"" + t + "\"");
            }
        } else if (id != null && !(v instanceof ViewGroup)) {
            System.out.println(indent + "#" + id + " " + v.getClass().getSimpleName());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent);
        }
    }

    private String name(int id) {
        try {
            return top().getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return null;
        }
    }

    private View find(String key) {
        View root = top().getWindow().getDecorView();
        int id = top().getResources().getIdentifier(key, "id", "com.privoza.client");
        if (id != 0 && root.findViewById(id) != null) return root.findViewById(id);
        View v = byText(root, key);
        if (v == null) throw new IllegalArgumentException("no view " + key);
        return v;
    }

    private View byText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = byText(g.getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    private void shot(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot " + file + " " + b.getWidth() + "x" + b.getHeight());
    }
}
