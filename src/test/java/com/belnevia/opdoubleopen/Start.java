/*
 * Test-side helpers that play the phone's part for the app. install registers an app and a real
 * apk file with Robolectric's package manager, idleUntil pumps the main looper until a condition
 * holds, and launch builds the launcher activity and waits for its list. The start test uses them
 * to run the app by hand with a live Shizuku service and print what it lists.
 */
package com.belnevia.opdoubleopen;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.belnevia.opdoubleopen.adapter.AppAdapter;
import com.belnevia.opdoubleopen.bean.AppBaseInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import moe.shizuku.server.LocalShizukuService;

/** The start, doing what Android's launcher and the phone do: mvn -B test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Puts an installed app with its apk file on the package manager. */
    static File install(String name, String packageName) throws IOException {
        // A real temporary file, so the recorded apk path exists and can be read or deleted; the
        // file name gets a random suffix.
        File apk = File.createTempFile(packageName, ".apk");
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel becomes the label the package manager reports, so no string resource
        // is needed.
        info.applicationInfo.nonLocalizedLabel = name;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return apk;
    }

    /** Runs the main looper until the condition holds. */
    static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds; on timeout it returns quietly and
        // leaves the caller's assertion to fail.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            // Sleeping lets background threads post their results before the looper runs them.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the launcher activity and waits for its list. */
    static MainActivity launch() throws InterruptedException {
        // setup() runs create, start, resume and visible; the adapter is set later, once loading
        // ends.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> activity.amb.recyclerView.getAdapter() != null);
        return activity;
    }

    @Test
    public void start() throws Exception {
        install("微信", "com.tencent.mm");
        install("Chrome", "com.android.chrome");
        install("支付宝", "com.eg.android.AlipayGphone");
        install("爱奇艺", "com.qiyi.video");
        // Hands in a live service before launch, so clones through Shizuku work in this run.
        LocalShizukuService.start(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = launch();
        for (AppBaseInfo app : ((AppAdapter) activity.amb.recyclerView.getAdapter()).getData()) {
            System.out.println(app.getAppName() + "  " + app.getPackageName());
        }
        // Prints the folder where the start wrote its list files.
        System.out.println("toolbox: " + activity.getExternalFilesDir("toolbox"));
    }
}
