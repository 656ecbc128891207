/*
 * Stand-in for the process environment, which Robolectric lacks: there android.system.Os setenv
 * and unsetenv do nothing and getenv answers null. This shadow, named in robolectric.properties,
 * keeps the environment in a map that starts from the real process environment.
 */
package org.dramelix.recomp.stubs;

import android.system.Os;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Os.class)
public final class ShadowOs {
    private static final Map<String, String> ENVIRONMENT = new HashMap<>(System.getenv());

    @Implementation
    protected static synchronized String getenv(String name) { return ENVIRONMENT.get(name); }

    @Implementation
    protected static synchronized void setenv(String name, String value, boolean overwrite) {
        if (overwrite || !ENVIRONMENT.containsKey(name)) ENVIRONMENT.put(name, value);
    }

    @Implementation
    protected static synchronized void unsetenv(String name) { ENVIRONMENT.remove(name); }
}
