/*
 * Checks that getCurrentVersion reports the installed package id, version name and code, and
 * whether installs may be requested. It also checks that a call to an unknown method or to an
 * unregistered plug-in gets an error reply whose message names the missing method or plug-in.
 */
package com.lorvitia.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;

public class BridgeTest extends BridgeTestBase {
    @Test
    public void getCurrentVersionAnswersTheInstalledPackage() throws Exception {
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(false);
        JSONObject data = ok(call("AppUpdate", "getCurrentVersion", "{}"));
        assertEquals("com.lorvitia.studio", data.getString("packageId"));
        assertEquals("1.0.0", data.getString("versionName"));
        assertEquals(1, data.getLong("versionCode"));
        assertFalse(data.getBoolean("canRequestInstall"));
    }

    @Test
    public void unknownMethodsAndPluginsGetErrorReplies() throws Exception {
        assertTrue(error(call("AppUpdate", "uninstall", "{}")).contains("uninstall"));
        assertTrue(error(call("Nothing", "metadata", "{}")).contains("Nothing"));
    }
}
