package com.velvitec.medievalandroid;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.velvitec.medievalandroid.gl.GLStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import javax.microedition.khronos.opengles.GL10;

/**
 * Starts the activity, goes on to the game behind the licence check as the activity does, and
 * drives its GameView with the GL stand-in.
 */
class GameDriver {
    final ActivityController<AndroidMedievalActivity> controller;
    final AndroidMedievalActivity activity;
    final GameView view;
    final GL10 gl = GLStandIn.create();

    GameDriver() {
        controller = Robolectric.buildActivity(AndroidMedievalActivity.class).setup();
        activity = controller.get();
        activity.startGame();
        view = (GameView) ((ViewGroup) activity.findViewById(R.id.mainGameViewArea)).getChildAt(0);
        view.onSurfaceCreated(gl, null);
        view.onSurfaceChanged(gl, 480, 320);
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            view.onDrawFrame(gl);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs frames until the game view reaches the state, at most the given count. */
    void framesUntil(int state, int max) {
        for (int i = 0; i < max && view.get_state() != state; i++) {
            frames(1);
        }
    }

    /** A touch at a point of the 480x320 game space, mapped to the real screen. */
    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(1);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(1);
    }

    void touch(int action, float x, float y) {
        float sx = x * GameView.getRealScreenSize().width / GameView.SCR_W;
        float sy = y * GameView.getRealScreenSize().height / GameView.SCR_H;
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, sx, sy, 0));
    }
}
