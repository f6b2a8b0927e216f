package com.velvitec.medievalandroid;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.velvitec.medievalandroid.gl.GLStandIn;
import com.velvitec.medievalandroid.graphics.FontDepot;
import com.velvitec.medievalandroid.graphics.RMSDepot;
import com.velvitec.medievalandroid.graphics.TextureDepot;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Proxy;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Starts the activity, goes on to the game behind the licence check as the activity does, and
 * drives its GameView with the GL stand-in.
 */
public class GameDriver {
    public final ActivityController<AndroidMedievalActivity> controller;
    public final AndroidMedievalActivity activity;
    public final GameView view;
    public final GL10 gl = GLStandIn.create();

    public GameDriver() {
        // A new process starts with none of the game's singletons; the test JVM keeps them.
        clearStatic(RMSDepot.class, "instance");
        TextureDepot.instance = null;
        for (FontDepot.FontIds id : FontDepot.FontIds.values()) {
            FontDepot.getInstance().removeFont(id.id());
        }
        // A run with a screen 1024 or more wide may have set it.
        AndroidMedievalActivity.iPhone4Build = false;
        // Every media source reports a 1000 ms length and prepares with no delay, so music can
        // play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(AndroidMedievalActivity.class).setup();
        activity = controller.get();
        // Goes on to the game directly instead of waiting for a licence allow. The new GameView is
        // the game area's only child.
        activity.startGame();
        view = (GameView) ((ViewGroup) activity.findViewById(R.id.mainGameViewArea)).getChildAt(0);
        // No GL thread runs, so the surface calls are made by hand, with a 480x320 surface.
        view.onSurfaceCreated(gl, null);
        view.onSurfaceChanged(gl, 480, 320);
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            view.onDrawFrame(gl);
        }
        // Runs work that the frames posted to the main thread, such as web view and dialog
        // updates.
        ShadowLooper.idleMainLooper();
    }

    /** Boots to the main menu. */
    public GameDriver toMenu() {
        // At most 100 frames. A slower boot leaves the state short of the menu, and toMenu doesn't
        // fail on its own.
        framesUntil(GameView.STATE_MENU, 100);
        frames(10);
        return this;
    }

    /** Taps a button and runs the frames of the menu's fade. */
    public void press(float x, float y) {
        tap(x, y);
        frames(20);
    }

    /** Runs frames until the game view reaches the state, at most the given count. */
    public void framesUntil(int state, int max) {
        // The state is checked before each frame, so no frame is drawn once it is reached.
        for (int i = 0; i < max && view.getState() != state; i++) {
            frames(1);
        }
    }

    /** A touch at a point of the 480x320 game space, mapped to the real screen. */
    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(1);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(1);
    }

    public void touch(int action, float x, float y) {
        // For example, with a real width of 960 and SCR_W of 480, x=240 becomes 480.
        float sx = x * GameView.getRealScreenSize().width / GameView.SCR_W;
        float sy = y * GameView.getRealScreenSize().height / GameView.SCR_H;
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, sx, sy, 0));
    }

    /** GameView logs a frame that threw as "Crash!" and goes on; a test fails on it. */
    public void assertNoCrash() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameView")) {
            // Only GameView entries whose message is exactly Crash! count.
            if ("Crash!".equals(item.msg)) {
                throw new AssertionError("a frame threw", item.throwable);
            }
        }
    }

    /** The GL stand-in, keeping each call as its name followed by its arguments. */
    public static GL10 recordingGl(List<Object[]> calls) {
        GL10 standIn = GLStandIn.create();
        // Each call is recorded, then forwarded to its own GL object, whose return value is passed
        // back.
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                (proxy, method, args) -> {
                    // args is null for methods without parameters, so the record is just the name.
                    Object[] call = new Object[args == null ? 1 : args.length + 1];
                    call[0] = method.getName();
                    if (args != null) {
                        System.arraycopy(args, 0, call, 1, args.length);
                    }
                    calls.add(call);
                    return method.invoke(standIn, args);
                });
    }

    /** The last recorded call of that name. */
    public static Object[] last(List<Object[]> calls, String name) {
        // Searches from the end. Returns null when no call had that name.
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i)[0].equals(name)) {
                return calls.get(i);
            }
        }
        return null;
    }

    /** Reads a field that the code keeps to itself, declared by the owner's class or above. */
    public static Object read(Object owner, String name) {
        try {
            return field(owner.getClass(), name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Empties a static field, as a new process would find it. */
    public static void clearStatic(Class<?> owner, String name) {
        // Field.set rejects null for a primitive field, so only reference fields can be cleared.
        setStatic(owner, name, null);
    }

    /** Sets a static field that the code keeps to itself. */
    public static void setStatic(Class<?> owner, String name, Object value) {
        try {
            field(owner, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static java.lang.reflect.Field field(Class<?> owner, String name) throws NoSuchFieldException {
        // Walks up the superclasses, so the nearest declaration wins when a name is hidden.
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }
}
