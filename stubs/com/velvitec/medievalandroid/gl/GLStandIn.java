/*
 * Stand-in for the device's OpenGL ES 1 renderer, which is not rebuilt here: a GL10 whose
 * glGenTextures hands out fresh texture names and whose every other call does nothing. The start
 * command and the tests hand it to GameView's Renderer callbacks, since under Robolectric no GL
 * frame runs by itself.
 */
package com.velvitec.medievalandroid.gl;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

public final class GLStandIn {
    private GLStandIn() {
    }

    public static GL10 create() {
        final AtomicInteger nextName = new AtomicInteger(1);
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("glGenTextures")) {
                        int[] names = (int[]) args[1];
                        for (int i = 0; i < (Integer) args[0]; i++) {
                            names[(Integer) args[2] + i] = nextName.getAndIncrement();
                        }
                    }
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "GLStandIn";
                    }
                    // Every call but glGenTextures does nothing, so glDeleteTextures frees no
                    // names, unlike GL.
                    return null;
                });
    }
}
