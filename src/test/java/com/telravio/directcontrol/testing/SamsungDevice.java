package com.telravio.directcontrol.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.SAFEAgentService;
import com.telravio.directcontrol.SamsungAgentManager;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Makes the Robolectric device a Samsung device: the maker, the Knox API level the SDK stand-in
 * reports, and the Samsung agent installed as Android would have it (its package, its device
 * admin, and binds to its SAFEAgentService reaching the service's binder).
 */
public final class SamsungDevice {

    /** A Knox 3.x device, where the agent uses the com.samsung.android.knox namespace. */
    public static final int KNOX_API_LEVEL = 30;

    private static final String AGENT_PACKAGE = "com.telravio.agent.samsung";
    private static final String AGENT_SERVICE = "com.telravio.agent.samsung.SAFEAgentService";
    private static final String AGENT_DA_RECEIVER = "com.telravio.agent.samsung.DAReceiver";
    private static final String[] BIND_ACTIONS = {
            "com.telravio.agent.samsung.action.BIND_SAFE_SERVICE",
            "com.telravio.agent.samsung.action.BIND_KNOX_SERVICE"};

    private SamsungDevice() {
    }

    public static void setUp(Application app) {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setBrand("samsung");
        EnterpriseDeviceManager.sApiLevel = KNOX_API_LEVEL;
        KnoxVersionUtil.setApiLevel(-1);
        // the older SDK's manager is a system service of the device
        ShadowContextImpl base = Shadow.extract(app.getBaseContext());
        base.setSystemService("enterprise_policy", new android.app.enterprise.EnterpriseDeviceManager(app));
        installAgent(app);
        // The manager (new for each test, see SystemPlugin) takes this application as on a Samsung's start.
        SamsungAgentManager manager = SamsungAgentManager.getInstance();
        manager.setContext(app);
        SamsungAgentManager.resetInstance();
    }

    /** Back to a device that is not a Samsung, for the tests that follow. */
    public static void tearDown() {
        EnterpriseDeviceManager.sApiLevel = 0;
        KnoxVersionUtil.setApiLevel(-1);
        SamsungAgentManager.getInstance().setAgentService(null);
        SamsungAgentManager.getInstance().setAgentKnoxService(null);
    }

    /**
     * The agent installed: the standalone package with its device admin active, and the agent
     * service (declared in the agent's package and, for the ELM case, in the app's) answering binds.
     */
    private static void installAgent(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = AGENT_PACKAGE;
        info.versionCode = 1;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = AGENT_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(AGENT_PACKAGE, AGENT_DA_RECEIVER));

        for (String packageName : new String[] {AGENT_PACKAGE, app.getPackageName()}) {
            for (String action : BIND_ACTIONS) {
                Intent intent = new Intent(action).setClassName(packageName, AGENT_SERVICE);
                SAFEAgentService service = Robolectric.buildService(SAFEAgentService.class, intent).create().get();
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(packageName, AGENT_SERVICE), service.onBind(intent));
            }
        }
    }

    /** An app's APK with its package and versionCode, packed by aapt as the build packs the app. */
    public static File apk(String packageName, int versionCode) throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\"><application/></manifest>")
                .getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, packageName + ".apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed for " + packageName);
        }
        return apk;
    }

    /** Lets the system run the queued job work (see {@link SystemJobs}) until none is left. */
    public static void runSystemJobs() throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (SystemJobs.busy() && System.currentTimeMillis() < end) {
            SystemJobs.runPending();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        SystemJobs.runPending();
    }

    /**
     * Runs a call on a worker thread, as the app runs agent calls, while the main looper delivers
     * what the call waits for (the service connection, broadcasts).
     */
    public static <T> T offMainThread(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }
}
