package com.dordenix.angelica;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * STAND-IN for the GPU's GL interface, which no host here has: glGetString names this stand-in,
 * every other call does nothing.
 */
public final class GlStandIn {
    private GlStandIn() {}

    public static GL10 create() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, m, args) -> {
                    if (m.getName().equals("glGetString")) return "GL stand-in (no GPU)";
                    if (m.getReturnType() == int.class) return 0;
                    if (m.getReturnType() == boolean.class) return false;
                    return null;
                });
    }
}
