/*
 * Installs a process-wide default uncaught-exception handler that writes a plain-text crash report
 * and then passes the crash on to whatever handler was set before it. The report covers the
 * timestamp, process and thread, app and device details, memory, the saved config, every
 * SharedPreferences entry, the exception trace and the stack of each live thread. install persists
 * whether debug mode is on, so installIfDebug, which has no Config, can decide later. Both lead to
 * installInternal, which sets the handler at most once. writeCrashReport builds the whole report
 * in memory, and writeToPreferredLocation tries MediaStore Downloads on Android 10+, then the
 * public Download folder, then an app-specific directory.
 */
package com.pelnerix.push.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.pelnerix.push.Config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 崩溃上报：Java 异常 + 环境信息 + 全部线程 stack，写入 Downloads/PelnerixCrash（Android 10+ 通过 MediaStore）或应用目录。
 * <p>仅当 {@link com.pelnerix.push.Config#isDebugMode()} 为 true 时安装。
 */
public final class CrashReporter {
    /**
     * Subdirectory name used only by getReportDir for the last-resort, app-specific location.
     */
    private static final String REPORT_DIR = "pelnerix-crash";
    /**
     * Key holding 1 or 0 for whether debug mode was on at the last install; installIfDebug
     * compares the stored value against "1".
     */
    private static final String PREF_ENABLED = "PELNERIX_CRASH_ENABLED";

    /**
     * Guards the check-and-set of the handler installation so concurrent callers install only one
     * handler.
     */
    private static final Object LOCK = new Object();
    /**
     * True while a report is being written, so a crash during reporting skips writing and goes
     * straight to the previous handler.
     */
    private static final AtomicBoolean HANDLING = new AtomicBoolean(false);
    /**
     * The lambda reads this static field at crash time rather than a captured copy; volatile makes
     * the value set under LOCK visible to the crashing thread.
     */
    private static volatile Thread.UncaughtExceptionHandler previousHandler;
    /**
     * Set once the handler is in place and never reset, so later installs are no-ops apart from
     * refreshing lastConfig.
     */
    private static volatile boolean installed;
    /**
     * Last debug-mode Config passed to install, used by getConfigSnapshot when no service param
     * has been persisted.
     */
    private static volatile Config lastConfig;

    private CrashReporter() {
    }

    /**
     * 仅当 debugMode=true 时开启崩溃采集，并持久化开关供其他进程使用。
     */
    public static void install(Context context, Config config) {
        // Null input returns before anything is persisted, so the stored flag keeps its previous
        // value.
        if (context == null || config == null) {
            return;
        }
        try {
            // Saved before the debug check, so a later non-debug install clears the flag that
            // installIfDebug reads; a failure to persist is ignored.
            PersistUtil.save(context, PREF_ENABLED, config.isDebugMode() ? 1 : 0);
        } catch (Throwable ignored) {
        }
        if (!config.isDebugMode()) {
            return;
        }
        lastConfig = config;
        // The handler lambda captures this context for the process lifetime, so the application
        // context is used instead of the caller's.
        installInternal(context.getApplicationContext());
    }

    /**
     * 兜底安装：仅在持久化开关或已保存的 serviceParam 表明 debugMode=true 时安装。
     */
    public static void installIfDebug(Context context) {
        if (context == null) {
            return;
        }
        // Defaults to "0" so a read failure falls through to the service-param check instead of
        // installing.
        String flag = "0";
        try {
            flag = PersistUtil.getData(context, PREF_ENABLED, "0");
        } catch (Throwable ignored) {
        }
        if (!"1".equals(flag)) {
            // 开关未写入时，仅当明确读到 debugMode=true 时才安装。
            try {
                // A missing Config, debug mode off, or any exception while reading all mean no
                // installation.
                Config c = PersistUtil.getServiceParam(context);
                if (c == null || !c.isDebugMode()) {
                    return;
                }
            } catch (Exception ignored) {
                return;
            }
        }
        installInternal(context.getApplicationContext());
    }

    private static void installInternal(Context appContext) {
        // Unlocked fast path; the same check is repeated under LOCK because two threads can both
        // pass this one.
        if (installed) {
            return;
        }
        synchronized (LOCK) {
            if (installed) {
                return;
            }
            // The handler present before installation is remembered so its behaviour still runs
            // after the report is written.
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                // getAndSet returns the old value: true means a report is already being written,
                // so this throwable is not reported.
                if (HANDLING.getAndSet(true)) {
                    // 崩溃处理时又发生崩溃：避免递归写文件，交给之前的处理器
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(thread, throwable);
                    }
                    return;
                }

                // Any Throwable from reporting is swallowed so the original crash still reaches
                // the previous handler.
                try {
                    writeCrashReport(appContext, thread, throwable);
                } catch (Throwable ignored) {
                    // 上报失败也不要影响原有崩溃处理
                } finally {
                    // Reset in finally so a later crash can be reported even if this write failed.
                    HANDLING.set(false);
                }

                // With no previous handler the lambda just returns, and the crashing thread then
                // ends.
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                }
            });
            // Set only after the handler is in place, while still holding LOCK.
            installed = true;
        }
    }

    /**
     * Runs on the crashing thread. Helpers such as getProcessName and getMemoryInfo are not
     * wrapped in try, so an exception there aborts the whole report and is swallowed by the
     * handler.
     */
    private static void writeCrashReport(Context ctx, Thread thread, Throwable ex) throws Exception {
        final String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(new Date());
        // A second Date is taken, so the header time and file name can differ slightly; the pid
        // suffix keeps files from different processes crashing in the same second apart, giving
        // names shaped like crash_yyyyMMdd_HHmmss_<pid>.txt.
        final String fileName = "crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
                + "_" + android.os.Process.myPid() + ".txt";

        // Initial capacity of 16K chars avoids early regrowth; the builder still grows for large
        // thread dumps.
        StringBuilder sb = new StringBuilder(16 * 1024);
        appendLine(sb, "========== Pelnerix SDK Crash Report ==========");
        appendLine(sb, "Timestamp: " + timeStr);
        appendLine(sb, "Process: " + getProcessName(ctx) + " (pid " + android.os.Process.myPid() + ")");
        appendLine(sb, "Thread: " + thread.getName() + " (id " + thread.getId() + ", state " + thread.getState() + ")");
        appendLine(sb, "Uptime: " + SystemClock.uptimeMillis() + " ms");
        appendLine(sb, "ElapsedRealtime: " + SystemClock.elapsedRealtime() + " ms");
        appendLine(sb, "");

        appendLine(sb, "---------- App ----------");
        appendLine(sb, "Package: " + ctx.getPackageName());
        appendLine(sb, "SDK Version: 1.1.67");
        appendLine(sb, "App Info: " + getAppVersion(ctx));
        appendLine(sb, "");

        appendLine(sb, "---------- Device ----------");
        appendLine(sb, "Android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ", " + Build.VERSION.CODENAME + ")");
        appendLine(sb, "Build: " + Build.ID + " / " + Build.DISPLAY);
        appendLine(sb, "Fingerprint: " + Build.FINGERPRINT);
        appendLine(sb, "Manufacturer: " + Build.MANUFACTURER);
        appendLine(sb, "Brand: " + Build.BRAND);
        appendLine(sb, "Model: " + Build.MODEL);
        appendLine(sb, "Device: " + Build.DEVICE);
        appendLine(sb, "Product: " + Build.PRODUCT);
        appendLine(sb, "ABIs: " + Arrays.toString(Build.SUPPORTED_ABIS));
        appendLine(sb, "Locale: " + Locale.getDefault());
        appendLine(sb, "TimeZone: " + TimeZone.getDefault().getID());
        appendLine(sb, "Network: " + getNetworkInfo(ctx));
        appendLine(sb, "");

        appendLine(sb, "---------- Memory ----------");
        appendLine(sb, getMemoryInfo(ctx));
        appendLine(sb, "");

        appendLine(sb, "---------- Config ----------");
        appendLine(sb, getConfigSnapshot(ctx));
        appendLine(sb, "");

        appendLine(sb, "---------- SharedPreferences ----------");
        appendLine(sb, getPrefsSnapshot(ctx));
        appendLine(sb, "");

        appendLine(sb, "---------- Exception ----------");
        appendLine(sb, getStackTrace(ex));
        appendLine(sb, "");

        appendLine(sb, "---------- All Threads ----------");
        appendLine(sb, getAllThreadsSnapshot());

        // Nothing touches storage until here; the whole report is handed over as one string.
        writeToPreferredLocation(ctx, fileName, sb.toString());
    }

    /**
     * Result looks like "2.3 (45)"; any exception, including a package that is not found, yields
     * "unknown".
     */
    private static String getAppVersion(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            if (pm == null) {
                return "unknown";
            }
            PackageInfo pi;
            // API 33 adds the PackageInfoFlags overload; older versions use the int-flags form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.PackageInfoFlags.of(0));
            } else {
                pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            }
            long code;
            // The long version code exists from API 28; earlier versions read the int versionCode
            // field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                code = pi.getLongVersionCode();
            } else {
                code = pi.versionCode;
            }
            return pi.versionName + " (" + code + ")";
        } catch (Exception e) {
            return "unknown";
        }
    }

    private static String getProcessName(Context ctx) {
        // From API 28 the static Application.getProcessName is tried first; otherwise, or if it
        // returns null, the running-process list is scanned for this pid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String name = Application.getProcessName();
            if (name != null) {
                return name;
            }
        }

        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return "unknown";
        }
        for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
            if (p != null && p.pid == pid) {
                return p.processName;
            }
        }
        return "unknown";
    }

    /**
     * Yields "none" with no active network, otherwise the matching transports separated by spaces,
     * e.g. Wi-Fi under a VPN gives "WIFI VPN"; any exception gives "unknown".
     */
    private static String getNetworkInfo(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return "unknown";
            }
            Network net = cm.getActiveNetwork();
            if (net == null) {
                return "none";
            }
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps == null) {
                return "unknown";
            }
            StringBuilder sb = new StringBuilder();
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                sb.append("WIFI ");
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                sb.append("CELLULAR ");
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                sb.append("ETHERNET ");
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                sb.append("VPN ");
            }
            // A network with none of the four checked transports is reported as "OTHER".
            if (sb.length() == 0) {
                sb.append("OTHER");
            }
            // trim drops the trailing space left by the last appended transport.
            return sb.toString().trim();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Runtime figures describe this process's Java heap; the ActivityManager figures are
     * system-wide and are added only when the service is available.
     */
    private static String getMemoryInfo(Context ctx) {
        StringBuilder sb = new StringBuilder();
        Runtime rt = Runtime.getRuntime();
        long max = rt.maxMemory();
        long total = rt.totalMemory();
        long free = rt.freeMemory();
        sb.append("Runtime: max=").append(toMb(max)).append("MB, total=").append(toMb(total))
                .append("MB, free=").append(toMb(free)).append("MB");

        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            sb.append(" | System: avail=").append(toMb(mi.availMem)).append("MB, low=").append(mi.lowMemory)
                    .append(", threshold=").append(toMb(mi.threshold)).append("MB");
        }
        return sb.toString();
    }

    /**
     * Integer division truncates: 268435456 bytes gives 256, and anything under 1048576 bytes
     * gives 0.
     */
    private static long toMb(long bytes) {
        return bytes / (1024L * 1024L);
    }

    private static String getConfigSnapshot(Context ctx) {
        try {
            // The persisted service param takes priority over the Config from the last install
            // call.
            Config c = PersistUtil.getServiceParam(ctx);
            if (c == null) {
                c = lastConfig;
            }
            if (c == null) {
                return "(null)";
            }
            return JsonUtil.toJson(c).toString(2);
        } catch (Exception e) {
            return "(failed to read config: " + e.getMessage() + ")";
        }
    }

    /**
     * Writes one "key = value" line for every entry in PersistUtil's preferences, in the iteration
     * order of the map getAll returns; a failure becomes a placeholder line.
     */
    private static String getPrefsSnapshot(Context ctx) {
        StringBuilder sb = new StringBuilder();
        try {
            SharedPreferences sp = PersistUtil.getPrefs(ctx);
            Map<String, ?> all = sp.getAll();
            if (all == null || all.isEmpty()) {
                return "(empty)";
            }
            for (Map.Entry<String, ?> e : all.entrySet()) {
                sb.append(e.getKey()).append(" = ").append(String.valueOf(e.getValue())).append("\n");
            }
            return sb.toString();
        } catch (Exception e) {
            return "(failed to read prefs: " + e.getMessage() + ")";
        }
    }

    private static String getStackTrace(Throwable t) {
        if (t == null) {
            return "(null)";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // printStackTrace includes the cause chain and suppressed exceptions, just as on the
        // console.
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    private static String getAllThreadsSnapshot() {
        StringBuilder sb = new StringBuilder(8 * 1024);
        // Snapshot of the threads alive at call time, including the crashing one.
        Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
        if (all == null || all.isEmpty()) {
            return "(no threads)";
        }
        for (Map.Entry<Thread, StackTraceElement[]> e : all.entrySet()) {
            Thread t = e.getKey();
            StackTraceElement[] trace = e.getValue();
            sb.append("# Thread: ").append(t.getName())
                    .append(" (id ").append(t.getId()).append(", state ").append(t.getState()).append(")\n");
            // A thread whose trace is null or empty prints only its header line and a blank line.
            if (trace != null) {
                for (StackTraceElement el : trace) {
                    sb.append("    at ").append(el.toString()).append("\n");
                }
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Tries Documents under the app's external files, then the root of the app's external files,
     * then internal storage; getExternalFilesDir can return null when external storage is
     * unavailable.
     */
    private static File getReportDir(Context ctx) {
        File base = null;
        try {
            base = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        } catch (Exception ignored) {
        }
        if (base == null) {
            try {
                base = ctx.getExternalFilesDir(null);
            } catch (Exception ignored) {
            }
        }
        if (base == null) {
            base = ctx.getFilesDir();
        }

        File dir = new File(base, REPORT_DIR);
        // 仅在真正要写入时才创建目录
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 按优先级写入上报文件：MediaStore Downloads、公共 Download 目录、应用目录。
     */
    private static void writeToPreferredLocation(Context ctx, String fileName, String content) throws Exception {
        // Android 10+ 优先写入公共 Downloads/PelnerixCrash，便于用户通过文件管理器查看
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Any failure here, including a null Uri or a failed write, falls through to the
            // file-based locations.
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                values.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/PelnerixCrash");
                ContentResolver resolver = ctx.getContentResolver();
                // Creates the MediaStore entry under Download/PelnerixCrash with the given display
                // name; writeToUri then fills it.
                Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri != null && writeToUri(resolver, uri, content)) {
                    return;
                }
            } catch (Throwable ignored) {
            }
        }

        // 老版本/兜底：尝试公共 Download/PelnerixCrash；失败再回退到应用目录
        try {
            // Reached before Android 10 and after a MediaStore failure; any exception here moves
            // on to the app directory.
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File dir = new File(downloadDir, "PelnerixCrash");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            writeToFile(new File(dir, fileName), content);
            return;
        } catch (Throwable ignored) {
        }

        // Unlike the earlier attempts, a failure here propagates out of writeCrashReport to the
        // handler.
        writeToFile(new File(getReportDir(ctx), fileName), content);
    }

    /**
     * Returns true only when the stream opened and the content was written and closed without
     * error; every failure returns false instead of throwing.
     */
    private static boolean writeToUri(ContentResolver resolver, Uri uri, String content) {
        try (OutputStream os = resolver.openOutputStream(uri, "w")) {
            if (os == null) {
                return false;
            }
            // Content is encoded as UTF-8.
            try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"))) {
                bw.write(content);
                bw.flush();
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Creates or overwrites the file as UTF-8; exceptions propagate to the caller.
     */
    private static void writeToFile(File file, String content) throws Exception {
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
            bw.write(content);
            bw.flush();
        }
    }

    /**
     * Values that already end in a newline, such as stack traces, get an extra blank line after
     * them.
     */
    private static void appendLine(StringBuilder sb, String s) {
        sb.append(s).append("\n");
    }
}
