package com.evrino.hugo.dev;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Robolectric's Activity.finishAffinity finishes only the calling activity. On a phone it also
 * finishes the activities below it in its task; this shadow (registered in robolectric.properties)
 * notes the call so that Host finishes those too.
 */
@Implements(Activity.class)
public class AffinityShadow extends ShadowActivity {
    static final Set<Activity> CALLED = Collections.newSetFromMap(new IdentityHashMap<Activity, Boolean>());

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void finishAffinity() {
        super.finishAffinity();
        synchronized (CALLED) {
            CALLED.add(activity);
        }
    }
}
