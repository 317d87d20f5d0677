/*
 * Exposes an Android in-app update flow to the web layer as a Capacitor plugin: it reports the
 * installed version, fetches a JSON version descriptor, and downloads, checks and hands an APK to
 * the system installer. Network work runs on one single-thread executor, so checks and downloads
 * never overlap and run in the order they were queued. The downloading flag refuses a second
 * download while one is pending. The cancelled flag is reset at each download start and polled
 * after every buffer read, which lets cancelDownload stop a transfer. Progress reaches JavaScript
 * as "updateProgress" events, while each call is settled once with resolve or reject.
 */
package com.lorvitia.studio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
    private static final String DEFAULT_APK_URL = "https://updates.example/l2s.apk";
    private static final String DEFAULT_VERSION_URL = "https://updates.example/api/apk/version?variant=v1";
    /**
     * Only the host is compared, so any path or port on this host passes isAllowedUpdateUrl.
     */
    private static final String ALLOWED_HOST = "updates.example";

    /**
     * One worker thread means a version check queued behind a running download waits until that
     * download finishes.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written by cancelDownload on the plugin thread and read by the worker between reads; being
     * atomic makes the write visible across threads.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Claimed with compareAndSet in downloadAndInstall and cleared in its finally block or on an
     * early URL rejection.
     */
    private final AtomicBoolean downloading = new AtomicBoolean(false);

    private long getCurrentVersionCode(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

        // Requires API 28; the long combines versionCodeMajor with versionCode.
        return info.getLongVersionCode();
    }

    private String getCurrentVersionName(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

        // versionName can be null when the manifest omits it, so a placeholder keeps the result
        // field non-null.
        return info.versionName != null ? info.versionName : "0.0.0";
    }

    private boolean canInstallPackages(Context context) {
        // Reports whether the user has granted this app the install-unknown-apps permission, which
        // the installer intent needs.
        return context.getPackageManager().canRequestPackageInstalls();
    }

    private boolean isAllowedUpdateUrl(String value) {
        try {
            URL url = new URL(value);

            return "https".equalsIgnoreCase(url.getProtocol()) && ALLOWED_HOST.equalsIgnoreCase(url.getHost());
        } catch (Exception e) {
            return false;
        }
    }

    @PluginMethod
    public void getCurrentVersion(PluginCall call) {
        try {
            Context context = getContext();
            JSObject result = new JSObject();

            result.put("supported", true);
            result.put("packageId", context.getPackageName());
            result.put("versionName", getCurrentVersionName(context));
            result.put("versionCode", getCurrentVersionCode(context));
            result.put("canRequestInstall", canInstallPackages(context));

            call.resolve(result);
        } catch (Exception e) {
            call.reject("버전 정보를 읽지 못했어요: " + e.getMessage());
        }
    }

    @PluginMethod
    public void checkUpdate(PluginCall call) {
        String rawUrl = call.getString("url", DEFAULT_VERSION_URL);
        // Null, empty or blank input falls back to the default; otherwise the value is trimmed so
        // stray whitespace cannot break URL parsing.
        String url = rawUrl == null || rawUrl.trim().isEmpty() ? DEFAULT_VERSION_URL : rawUrl.trim();

        // Checked before queuing, so a bad URL is rejected at once without touching the network or
        // waiting behind a download.
        if (!isAllowedUpdateUrl(url)) {
            call.reject("허용되지 않은 업데이트 주소예요.");
            return;
        }

        // HttpURLConnection blocks, so the request runs on the executor and the call is settled
        // from that worker thread.
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                Context context = getContext();
                long currentVersionCode = getCurrentVersionCode(context);
                String currentVersionName = getCurrentVersionName(context);

                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                // A connect or read longer than 8 seconds throws a timeout exception, which ends
                // in the rejection below.
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Cache-Control", "no-cache");

                int statusCode = connection.getResponseCode();
                // Any status other than 200, including 204 or 304, is treated as a server error.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    call.reject("업데이트 서버 응답 오류 (HTTP " + statusCode + ")");
                    return;
                }

                StringBuilder body = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line breaks, which is harmless for JSON because raw
                        // newlines there are only whitespace.
                        body.append(line);
                    }
                }

                JSONObject remote = new JSONObject(body.toString());
                // Missing fields default to 0 or empty, so a descriptor without versionCode never
                // reports an update.
                long latestVersionCode = remote.optLong("versionCode", 0);
                String latestVersionName = remote.optString("versionName", "");
                long size = remote.optLong("size", 0);
                long updatedAt = remote.optLong("updatedAt", 0);
                String apkUrl = remote.optString("apkUrl", DEFAULT_APK_URL);

                // A remote APK URL outside the allowed host is replaced with the default rather
                // than failing the check.
                if (!isAllowedUpdateUrl(apkUrl)) {
                    apkUrl = DEFAULT_APK_URL;
                }

                JSObject result = new JSObject();
                result.put("supported", true);
                result.put("currentVersionCode", currentVersionCode);
                result.put("currentVersionName", currentVersionName);
                result.put("latestVersionCode", latestVersionCode);
                result.put("latestVersionName", latestVersionName);
                result.put("size", size);
                result.put("updatedAt", updatedAt);
                result.put("apkUrl", apkUrl);
                result.put("installUrl", remote.optString("installUrl", "https://updates.example/install"));
                // Strictly greater: current 41 and latest 42 gives true, while equal codes give
                // false.
                result.put("updateAvailable", latestVersionCode > currentVersionCode);
                result.put("canRequestInstall", canInstallPackages(context));

                call.resolve(result);
            } catch (Exception e) {
                call.reject("업데이트 확인에 실패했어요: " + (e.getMessage() != null ? e.getMessage() : "네트워크 오류"));
            } finally {
                if (connection != null) {
                    // Runs on every exit, including the early return after a non-200 status, so
                    // the connection is always released.
                    connection.disconnect();
                }
            }
        });
    }

    @PluginMethod
    public void openInstallPermissionSettings(PluginCall call) {
        try {
            Context context = getContext();
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + context.getPackageName()));
            // NEW_TASK is needed because the activity is started from the plugin context rather
            // than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            JSObject result = new JSObject();
            result.put("opened", true);
            // Read right after the settings screen opens, before the user can act, so the web side
            // has to query again once the user returns.
            result.put("canRequestInstall", canInstallPackages(context));
            call.resolve(result);
        } catch (Exception e) {
            call.reject("설치 권한 화면을 열지 못했어요: " + e.getMessage());
        }
    }

    @PluginMethod
    public void cancelDownload(PluginCall call) {
        // Only raises the flag; a running download notices it after its next read, and if none is
        // running the next downloadAndInstall clears it again.
        cancelled.set(true);
        JSObject result = new JSObject();
        result.put("cancelled", true);
        call.resolve(result);
    }

    private void emitProgress(String phase, long receivedBytes, long totalBytes) {
        JSObject event = new JSObject();
        event.put("phase", phase);
        event.put("receivedBytes", receivedBytes);
        event.put("totalBytes", totalBytes);
        // For example 3,276,800 of 6,553,600 bytes gives 50; the cap holds at 100 if more bytes
        // arrive than announced, and an unknown total of 0 or -1 gives 0.
        event.put("percent", totalBytes > 0 ? (int) Math.min(100, Math.round((receivedBytes * 100.0) / totalBytes)) : 0);
        notifyListeners("updateProgress", event);
    }

    private void launchApkInstaller(Context context, File apkFile) {
        // The authority has to match a FileProvider configured with a path covering the cache
        // exports folder, otherwise getUriForFile throws.
        Uri apkUri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                apkFile);

        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI without any storage permission.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(installIntent);
    }

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        Context context = getContext();

        // Without the permission it opens the settings screen and resolves instead of rejecting,
        // so the web side can retry after the user grants it.
        if (!canInstallPackages(context)) {
            try {
                Intent settingsIntent = new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName()));
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(settingsIntent);
            } catch (Exception ignored) {
            }

            JSObject result = new JSObject();
            result.put("status", "permission_required");
            result.put("canRequestInstall", false);
            call.resolve(result);
            return;
        }

        // Atomically claims the download slot; a concurrent second call is rejected instead of
        // queuing a duplicate transfer.
        if (!downloading.compareAndSet(false, true)) {
            call.reject("이미 업데이트를 다운로드하고 있어요.");
            return;
        }

        String rawUrl = call.getString("apkUrl", DEFAULT_APK_URL);
        String apkUrl = rawUrl == null || rawUrl.trim().isEmpty() ? DEFAULT_APK_URL : rawUrl.trim();

        if (!isAllowedUpdateUrl(apkUrl)) {
            // No worker will run to clear the flag on this path, so it is released here.
            downloading.set(false);
            call.reject("허용되지 않은 APK 주소예요.");
            return;
        }

        // Reset before queuing so a cancel sent during an earlier download cannot abort this one.
        cancelled.set(false);

        executor.execute(() -> {
            HttpURLConnection connection = null;
            File pendingFile = null;
            try {
                File exportsDir = new File(context.getCacheDir(), "exports");
                if (!exportsDir.exists() && !exportsDir.mkdirs()) {
                    throw new IllegalStateException("임시 폴더를 만들지 못했어요.");
                }

                // Data goes to a .part file and is renamed only after every check passes, so the
                // installer never receives a partial or unverified APK.
                pendingFile = new File(exportsDir, "l2s-update.apk.part");
                File finalFile = new File(exportsDir, "l2s-update.apk");
                if (pendingFile.exists()) {
                    // Removes a leftover part file from an earlier run that failed or was
                    // cancelled.
                    pendingFile.delete();
                }

                emitProgress("connecting", 0, 0);

                connection = (HttpURLConnection) new URL(apkUrl).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // HttpURLConnection follows redirects only within the same protocol, so an https
                // to http redirect returns its 3xx code and is rejected below.
                connection.setInstanceFollowRedirects(true);

                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("APK 다운로드 오류 (HTTP " + responseCode + ")");
                }

                // Returns -1 when no Content-Length is sent; percent then stays 0 while
                // downloading.
                long totalBytes = connection.getContentLengthLong();
                byte[] buffer = new byte[64 * 1024];
                long receivedBytes = 0;
                long lastProgressAt = 0;

                try (InputStream input = new BufferedInputStream(connection.getInputStream());
                        FileOutputStream output = new FileOutputStream(pendingFile)) {
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // Throwing InterruptedException routes cancellation to its own catch
                        // branch, and try-with-resources closes both streams first.
                        if (cancelled.get()) {
                            throw new InterruptedException("업데이트 다운로드를 취소했어요.");
                        }

                        output.write(buffer, 0, count);
                        receivedBytes += count;

                        long now = System.currentTimeMillis();
                        // Limits events to one per 250 ms; starting lastProgressAt at 0 makes the
                        // first chunk report at once.
                        if (now - lastProgressAt >= 250) {
                            emitProgress("downloading", receivedBytes, totalBytes);
                            lastProgressAt = now;
                        }
                    }
                    output.flush();
                }

                // When the length was unknown, the received count stands in as the total so the
                // percent reads 100.
                emitProgress("verifying", receivedBytes, totalBytes > 0 ? totalBytes : receivedBytes);

                // An APK is a ZIP archive, so it must start with the "PK\3\4" signature.
                byte[] header = new byte[4];
                try (FileInputStream check = new FileInputStream(pendingFile)) {
                    // A short read, such as an empty file or a short error body, fails this check.
                    if (check.read(header) != 4 || header[0] != 'P' || header[1] != 'K' || header[2] != 3
                            || header[3] != 4) {
                        throw new IllegalStateException("다운로드한 파일이 올바른 APK가 아니에요.");
                    }
                }

                PackageInfo archiveInfo = context.getPackageManager()
                        .getPackageArchiveInfo(pendingFile.getAbsolutePath(), 0);
                // getPackageArchiveInfo returns null when the archive's manifest cannot be parsed.
                if (archiveInfo == null) {
                    throw new IllegalStateException("APK 패키지를 분석하지 못했어요.");
                }

                String currentPackage = context.getPackageName();
                if (!currentPackage.equals(archiveInfo.packageName)) {
                    throw new IllegalStateException(
                            "다른 앱 패키지(" + archiveInfo.packageName + ")라 설치할 수 없어요.");
                }

                long archiveVersionCode = archiveInfo.getLongVersionCode();
                long currentVersionCode = getCurrentVersionCode(context);
                // An equal version code is allowed as a reinstall; only a lower code is refused.
                if (archiveVersionCode < currentVersionCode) {
                    throw new IllegalStateException(
                            "현재 설치된 버전(" + currentVersionCode + ")보다 낮은 버전("
                                    + archiveVersionCode + ")이에요.");
                }

                if (finalFile.exists()) {
                    finalFile.delete();
                }
                if (!pendingFile.renameTo(finalFile)) {
                    throw new IllegalStateException("APK 파일을 준비하지 못했어요.");
                }

                emitProgress("installing", receivedBytes, totalBytes > 0 ? totalBytes : receivedBytes);
                // Resolving after launch means only that the installer opened, not that the
                // install succeeded.
                launchApkInstaller(context, finalFile);

                JSObject result = new JSObject();
                result.put("status", "installer_launched");
                result.put("versionName", archiveInfo.versionName != null ? archiveInfo.versionName : "");
                result.put("versionCode", archiveVersionCode);
                result.put("size", finalFile.length());
                call.resolve(result);
            } catch (InterruptedException e) {
                if (pendingFile != null && pendingFile.exists()) {
                    pendingFile.delete();
                }
                JSObject result = new JSObject();
                result.put("status", "cancelled");
                call.resolve(result);
            } catch (Exception e) {
                if (pendingFile != null && pendingFile.exists()) {
                    pendingFile.delete();
                }
                call.reject(e.getMessage() != null ? e.getMessage() : "업데이트 설치를 시작하지 못했어요.");
            } finally {
                // Cleared on every exit path so a later downloadAndInstall can claim the slot.
                downloading.set(false);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }
}
