/*
 * Drives the app-update plug-in through the bridge, as the web layer would. Each test first sets
 * whether the app may request package installs, then makes calls with the base class's call and
 * post helpers. It checks the reply data, the updateProgress events collected in events, and the
 * next activity recorded by the shadow application. The stub server serves the update descriptor
 * and APK, or another archive after serve. Downloads land at exports/l2s-update.apk under the
 * cache folder, and the rejection and cancel tests check that no exports/l2s-update.apk.part file
 * is left behind.
 */
package com.lorvitia.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;

public class AppUpdateTest extends BridgeTestBase {
    /**
     * The plug-in reads this permission through the package manager, and it decides between
     * opening the settings screen and starting the installer.
     */
    private void allowInstall(boolean allowed) {
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    /**
     * Pops the oldest activity intent recorded by the application shadow; it is null when nothing
     * was started, so the assertions that follow would then fail.
     */
    private Intent nextStarted() {
        return shadowOf((Application) context).getNextStartedActivity();
    }

    /**
     * The settings intent must target this app's own package through a package: URI, so that the
     * user lands on its unknown-sources toggle.
     */
    private void assertSettingsScreen(Intent intent) {
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        assertEquals("package:com.lorvitia.studio", intent.getDataString());
    }

    @Test
    public void checkUpdateReadsTheDefaultDescriptor() throws Exception {
        // Installs are denied here, and checkUpdate still answers with the descriptor data.
        allowInstall(false);
        JSONObject data = ok(call("AppUpdate", "checkUpdate", "{}"));
        assertEquals(2, data.getLong("latestVersionCode"));
        assertEquals("1.1.0", data.getString("latestVersionName"));
        // The size must equal the byte length of the served APK file, not a number written in the
        // descriptor.
        assertEquals(APK.length(), data.getLong("size"));
        assertTrue(data.getBoolean("updateAvailable"));
        assertEquals("https://updates.example/l2s.apk", data.getString("apkUrl"));
    }

    @Test
    public void checkUpdateRefusesBadAddressesAndAnswers() throws Exception {
        // An update URL on another host is refused with its own message. A path on the allowed
        // host that the server does not know yields the HTTP status inside the message.
        assertEquals("허용되지 않은 업데이트 주소예요.",
                error(call("AppUpdate", "checkUpdate", "{\"url\":\"https://evil.example/api/apk/version\"}")));
        assertEquals("업데이트 서버 응답 오류 (HTTP 404)",
                error(call("AppUpdate", "checkUpdate", "{\"url\":\"https://updates.example/missing\"}")));
        // Even when the descriptor names an APK on another host, the reply still carries the
        // allowed-host URL, so a foreign apkUrl from the server is not passed through.
        server.apkUrl = "https://evil.example/l2s.apk";
        assertEquals("https://updates.example/l2s.apk",
                ok(call("AppUpdate", "checkUpdate", "{}")).getString("apkUrl"));
    }

    @Test
    public void openInstallPermissionSettingsStartsTheSettingsScreen() throws Exception {
        allowInstall(false);
        assertTrue(ok(call("AppUpdate", "openInstallPermissionSettings", "{}")).getBoolean("opened"));
        assertSettingsScreen(nextStarted());
    }

    @Test
    public void downloadAndInstallWithoutPermissionOpensSettings() throws Exception {
        allowInstall(false);
        // Without permission, downloadAndInstall succeeds with status permission_required and
        // opens the settings screen instead of downloading.
        assertEquals("permission_required", ok(call("AppUpdate", "downloadAndInstall", "{}")).getString("status"));
        assertSettingsScreen(nextStarted());
    }

    @Test
    public void downloadAndInstallHandsTheCheckedApkToTheInstaller() throws Exception {
        allowInstall(true);
        JSONObject data = ok(call("AppUpdate", "downloadAndInstall", "{}"));
        assertEquals("installer_launched", data.getString("status"));
        assertEquals(2, data.getLong("versionCode"));
        assertEquals(APK.length(), data.getLong("size"));
        // A phase may be reported many times, so only its first appearance is kept. The list then
        // proves the order of the four phases and that every event was an updateProgress event.
        List<String> phases = new ArrayList<>();
        for (JSONObject event : events) {
            assertEquals("updateProgress", event.getString("eventName"));
            String phase = event.getJSONObject("data").getString("phase");
            if (!phases.contains(phase)) phases.add(phase);
        }
        assertEquals(List.of("connecting", "downloading", "verifying", "installing"), phases);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The installer gets a content URI from the app's file provider with read permission
        // granted, rather than a raw file path in another app's cache.
        assertEquals("content://com.lorvitia.studio.fileprovider/exports/l2s-update.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    // Robolectric caches a parsed APK by its path for the whole run, and the download path is
    // fixed; each test has its own cache folder, so each archive that gets parsed has a test.
    private String rejectionFor(File apk) throws Exception {
        // Installs are allowed so that the download really runs and the check of the archive is
        // reached.
        allowInstall(true);
        serve(apk);
        String message = error(call("AppUpdate", "downloadAndInstall", "{}"));
        // A rejected download must delete its partial file.
        assertFalse(new File(context.getCacheDir(), "exports/l2s-update.apk.part").exists());
        return message;
    }

    @Test
    public void downloadAndInstallRejectsAnotherPackage() throws Exception {
        // other.apk and old.apk sit next to the main APK. The messages quote the foreign package
        // name and compare the installed version code 1 with the downloaded 0.
        assertEquals("다른 앱 패키지(com.example.other)라 설치할 수 없어요.",
                rejectionFor(new File(APK.getParentFile(), "other.apk")));
    }

    @Test
    public void downloadAndInstallRejectsALowerVersion() throws Exception {
        assertEquals("현재 설치된 버전(1)보다 낮은 버전(0)이에요.", rejectionFor(new File(APK.getParentFile(), "old.apk")));
    }

    @Test
    public void downloadAndInstallRejectsWhatIsNoApk() throws Exception {
        // Plain text fails as not an APK at all. A valid zip with no manifest gets past that check
        // but fails the package parse, so the two cases produce different messages.
        File text = temp.newFile("text.apk");
        Files.writeString(text.toPath(), "not an archive at all");
        assertEquals("다운로드한 파일이 올바른 APK가 아니에요.", rejectionFor(text));
        File zip = temp.newFile("plain.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.write("no manifest".getBytes());
        }
        assertEquals("APK 패키지를 분석하지 못했어요.", rejectionFor(zip));
        // An http apkUrl is refused even on the allowed host.
        assertEquals("허용되지 않은 APK 주소예요.",
                error(call("AppUpdate", "downloadAndInstall", "{\"apkUrl\":\"http://updates.example/l2s.apk\"}")));
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        allowInstall(true);
        // The slowed server keeps the download running when the second call arrives 500 ms later.
        server.slowMillis = 300;
        String download = post("AppUpdate", "downloadAndInstall", "{}");
        Thread.sleep(500);
        // A second download while one is running is refused; it does not run in parallel.
        assertEquals("이미 업데이트를 다운로드하고 있어요.", error(call("AppUpdate", "downloadAndInstall", "{}")));
        assertTrue(ok(call("AppUpdate", "cancelDownload", "{}")).getBoolean("cancelled"));
        // A cancelled download ends with a successful reply whose status is cancelled, not with an
        // error.
        assertEquals("cancelled", ok(await(download)).getString("status"));
        assertFalse(new File(context.getCacheDir(), "exports/l2s-update.apk.part").exists());
    }
}
