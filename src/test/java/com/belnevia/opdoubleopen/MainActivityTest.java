/*
 * Drives the launcher activity under Robolectric against a package manager seeded with four apps.
 * The tests check the sorted list, the files written at each start, the one-time notice, search,
 * both clone routes and their failures, the settings, and the double-back exit. Shared helpers
 * read the adapter's data and the latest MaterialDialog's text, tap a row once it is laid out, and
 * confirm the clone dialog. Each helper waits by idling the main looper, since the list and the
 * clone results arrive from background work.
 */
package com.belnevia.opdoubleopen;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.belnevia.opdoubleopen.adapter.AppAdapter;
import com.belnevia.opdoubleopen.bean.AppBaseInfo;
import com.belnevia.opdoubleopen.ui.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import moe.shizuku.server.LocalShizukuService;
import rikka.shizuku.Shizuku;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Permission granted to or denied on the application to decide whether the activity may use
     * the Shizuku service.
     */
    private static final String SHIZUKU = "moe.shizuku.manager.permission.API_V23";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Apk file backing the second row; tests delete it to make an install fail.
     */
    private File chrome;

    /**
     * Runs before each test, so each test sees these four packages plus whatever the package
     * manager already held.
     */
    @Before
    public void installApps() throws Exception {
        Start.install("微信", "com.tencent.mm");
        chrome = Start.install("Chrome", "com.android.chrome");
        Start.install("支付宝", "com.eg.android.AlipayGphone");
        Start.install("爱奇艺", "com.qiyi.video");
    }

    /**
     * Reads labels from the adapter's backing data rather than from views, so rows not yet laid
     * out still count.
     */
    private static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (AppBaseInfo info : ((AppAdapter) activity.amb.recyclerView.getAdapter()).getData()) {
            names.add(info.getAppName());
        }
        return names;
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String content() {
        return dialog().getContentView().getText().toString();
    }

    /**
     * Waits for the view holder because layout runs on the looper; the final idle lets work posted
     * by the click, such as showing a dialog, run before the caller reads the latest dialog.
     */
    private static void tap(MainActivity activity, int position) throws InterruptedException {
        RecyclerView rv = activity.amb.recyclerView;
        Start.idleUntil(() -> rv.findViewHolderForAdapterPosition(position) != null);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Confirms the open dialog and gives the result dialog's text. */
    private static String confirm() throws InterruptedException {
        // The positive button starts the clone; the wait ends once the latest dialog holds either
        // result word, or after about ten seconds in Start.idleUntil.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Start.idleUntil(() -> content().contains("成功") || content().contains("失败"));
        return content();
    }

    private void shizukuMode(boolean running) {
        // commit() rather than apply(), so the value is stored before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mode", "shizuku").commit();
        shadowOf(app).grantPermissions(SHIZUKU);
        if (running) {
            LocalShizukuService.start(app.getPackageName());
        } else {
            // A null binder leaves Shizuku with no live service, which is the stopped state.
            Shizuku.onBinderReceived(null, app.getPackageName());
        }
    }

    @Test
    public void startListsInstalledAppsSortedByPinyinInitial() throws Exception {
        MainActivity activity = Start.launch();
        // Five entries: the four installed plus one more the package manager already lists. The
        // order follows each label's upper-case initial, A, C, W, Y, Z, so Latin and Chinese
        // labels interleave.
        assertEquals(Arrays.asList("爱奇艺", "Chrome", "微信", "应用双开", "支付宝"), names(activity));
        // The first dialog shown at start must be closed once the list is in.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        tap(activity, 1);
        // Row 1 keeps its label after the tap and the dialog it opens.
        TextView row = activity.amb.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.app_name);
        assertEquals("Chrome", row.getText().toString());
    }

    @Test
    public void everyStartWritesTheCurrentListsToToolbox() throws Exception {
        Start.launch();
        // Installed between two launches; the second launch's files must include it, so the lists
        // are rewritten on every start, not only the first.
        File vending = Start.install("Google Play", "com.android.vending");
        File dir = Start.launch().getExternalFilesDir("toolbox");
        // Each file is one comma-separated line, and the three lists line up by index, so the
        // index found in Package.txt picks the matching name and path.
        List<String> names = Arrays.asList(Files.readString(new File(dir, "AppNames.txt").toPath()).split(","));
        List<String> packages = Arrays.asList(Files.readString(new File(dir, "Package.txt").toPath()).split(","));
        List<String> paths = Arrays.asList(Files.readString(new File(dir, "apkPath.txt").toPath()).split(","));
        // Six is the five listed at first plus the one just installed.
        assertEquals(6, names.size());
        assertEquals(6, paths.size());
        int i = packages.indexOf("com.android.vending");
        // The label is stored with its space removed.
        assertEquals("GooglePlay", names.get(i));
        assertEquals(vending.getPath(), paths.get(i));
    }

    @Test
    public void noticeOnlyOnFirstStart() throws Exception {
        Start.launch();
        // The first launch shows the notice dialog; the second must not, because the one-time flag
        // is now set.
        assertTrue(dialog().isShowing() && content().contains("OnePlus"));
        Start.launch();
        assertFalse(content().contains("OnePlus"));
    }

    @Test
    public void noNoticeOnOnePlus() throws Exception {
        // With this device model set, the notice is skipped even on a first start.
        ShadowBuild.setModel("ONEPLUS A6000");
        Start.launch();
        assertFalse(content().contains("OnePlus"));
    }

    @Test
    public void searchFiltersByNameAndTapActsOnThatRow() throws Exception {
        MainActivity activity = Start.launch();
        TextView query = activity.findViewById(androidx.appcompat.R.id.search_src_text);
        // Typing filters at once, and matching ignores case, so "CHR" selects the one label that
        // starts with Chr.
        query.setText("CHR");
        assertEquals(Arrays.asList("Chrome"), names(activity));
        // Position 0 of the filtered list, so the dialog must name the filtered row's app, not the
        // app at unfiltered row 0.
        tap(activity, 0);
        assertTrue(content().contains("\"Chrome\""));
        // An empty query restores all five rows.
        query.setText("");
        assertEquals(5, names(activity).size());

        // Typed while the list is still loading: the package manager's lock holds the loader.
        Field lock = ShadowPackageManager.class.getDeclaredField("lock");
        lock.setAccessible(true);
        MainActivity loading;
        // The lock is a static field, hence get(null); holding it stalls any package-manager call
        // from the loader while the activity is built and the query is typed.
        synchronized (lock.get(null)) {
            loading = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((TextView) loading.findViewById(androidx.appcompat.R.id.search_src_text)).setText("CHR");
        }
        // Once the lock is released the list loads and all five rows show, so a query typed before
        // loading does not filter the loaded list.
        Start.idleUntil(() -> loading.amb.recyclerView.getAdapter() != null);
        assertEquals(5, names(loading).size());
    }

    @Test
    public void rootCloneRunsPmAndShowsItsResult() throws Exception {
        MainActivity activity = Start.launch();
        // Row 1 is the entry backed by chrome, by the sort order checked above; with no mode
        // saved, the confirm dialog names the root route.
        tap(activity, 1);
        assertTrue(content().contains("[root]"));
        // Passes only when the dialog shows both the success word and pm's own Success output.
        String result = confirm();
        assertTrue(result, result.contains("成功") && result.contains("Success"));
        // With the apk deleted the next install fails, and the dialog then carries pm's error
        // code.
        chrome.delete();
        tap(activity, 1);
        result = confirm();
        assertTrue(result, result.contains("失败") && result.contains("INSTALL_FAILED_INVALID_APK"));
    }

    @Test
    public void shizukuCloneRunsPmThroughTheService() throws Exception {
        // The mode preference is set to shizuku and a live service is handed in before launch, so
        // the first tap already takes that route.
        shizukuMode(true);
        MainActivity activity = Start.launch();
        tap(activity, 1);
        assertTrue(content().contains("[shizuku]"));
        String result = confirm();
        assertTrue(result, result.contains("成功") && result.contains("Success"));
    }

    @Test
    public void shizukuStoppedOrDeniedOffersTheTutorial() throws Exception {
        shizukuMode(false);
        MainActivity activity = Start.launch();
        tap(activity, 1);
        // With no live binder the tap shows the stopped message instead of the confirm dialog.
        assertEquals(app.getString(R.string.shizuku_stop), content());
        // The neutral button opens a view intent, the tutorial link.
        dialog().getActionButton(DialogAction.NEUTRAL).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());

        // With the permission denied the tap requests it; the test feeds a denial back by hand,
        // because Robolectric does not answer the request.
        shadowOf(app).denyPermissions(SHIZUKU);
        tap(activity, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.shizuku_stop_per), content());
    }

    @Test
    public void settingsSteerTheNextClone() throws Exception {
        MainActivity activity = Start.launch();
        // The settings item starts SettingsActivity; the recorded intent is used to build that
        // activity, because Robolectric does not start it.
        shadowOf(activity).clickMenuItem(R.id.menu_setting);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) screen.findPreference("mode")).setValue("shizuku");
        ((EditTextPreference) screen.findPreference("user")).setText("10");
        shadowOf(app).grantPermissions(SHIZUKU);
        LocalShizukuService.start(app.getPackageName());
        // With user 10 the apk is expected under that user's folder; deleting it first means only
        // this run can make it exist.
        File installed = new File("/tmp/pm/user/10/" + chrome.getName());
        installed.delete();
        tap(activity, 1);
        assertTrue(content().contains("[shizuku]"));
        confirm();
        assertTrue(installed.exists());
    }

    @Test
    public void secondBackWithinTwoSecondsExits() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only ACTION_DOWN is sent, so the activity must act on the key-down event alone.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(back);
        // The first press only warns with a toast and leaves the activity running.
        assertEquals(app.getString(R.string.again_according_to_exit_program), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(back);
        // A second press right after, well inside two seconds, finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
