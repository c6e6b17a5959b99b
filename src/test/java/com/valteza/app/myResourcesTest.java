/*
 * Checks that myResources looks resources up by name and type word. A plain name resolves in the
 * app's package, while an "android:" prefix resolves in the platform's, where "stringarray"
 * returns a String[].
 */
package com.valteza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class myResourcesTest {

    @Test
    public void readsTheAppsOwnResourcesByName() {
        Context c = RuntimeEnvironment.getApplication();
        myResources r = new myResources(c);
        assertEquals(c.getString(com.yu.xiao.man.R.string.app_name), r.getResources("app_name", "string"));
        assertArrayEquals(c.getResources().getStringArray(android.R.array.emailAddressTypes),
                (String[]) r.getResources("android:emailAddressTypes", "stringarray"));
    }
}
