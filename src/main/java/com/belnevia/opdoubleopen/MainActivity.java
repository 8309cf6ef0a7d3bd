/*
 * Lists installed apps and installs a chosen app's APK for another user ID with `pm install -r
 * --user <id> <apk>`, run through a root shell or a Shizuku shell depending on the saved "mode"
 * preference. onCreate loads each package's label and icon on a worker thread. It writes
 * comma-joined name, package and path lists to the app's external "toolbox" folder and sorts the
 * apps. It then hands the list to the UI thread, which stores it in appBaseInfo and attaches the
 * adapter. doSearch builds filtered adapters from that stored list, and every item click goes to
 * checkPermissions. checkPermissions confirms, installs on a worker thread and shows the result on
 * the UI thread.
 */
package com.belnevia.opdoubleopen;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.belnevia.opdoubleopen.adapter.AppAdapter;
import com.belnevia.opdoubleopen.bean.AppBaseInfo;
import com.belnevia.opdoubleopen.databinding.ActivityMainBinding;
import com.belnevia.opdoubleopen.shizuku.Shell;
import com.belnevia.opdoubleopen.shizuku.ShizukuShell;
import com.belnevia.opdoubleopen.ui.SettingsActivity;
import com.belnevia.opdoubleopen.utils.AppUtils;
import com.belnevia.opdoubleopen.utils.BelneviaUtils;
import com.belnevia.opdoubleopen.utils.ShellUtils;
import com.belnevia.opdoubleopen.view.DividerGridItemDecoration;
import com.belnevia.utils.FileUtils;
import com.github.promeg.pinyinhelper.Pinyin;
import com.permissionx.guolindev.PermissionX;

import java.io.IOException;
import java.util.ArrayList;

import me.zhanghai.android.appiconloader.AppIconLoader;
import me.zhanghai.android.fastscroll.FastScrollerBuilder;

public class MainActivity extends AppCompatActivity {

    public static String TAG = "LogTag";
    /**
     * Written by the loading thread and read only there.
     */
    private ArrayList<String> packageNames;
    Context context;

    ActivityMainBinding amb;
    /**
     * Indeterminate dialog shared by list loading and every install attempt; its content text is
     * replaced before each show.
     */
    private MaterialDialog progressDialog;
    /**
     * Replaced by a new instance on every search.
     */
    private AppAdapter adapter;
    /**
     * Full sorted app list; stays null until the loading thread hands it over on the UI thread,
     * which is what doSearch checks for.
     */
    private ArrayList<AppBaseInfo> appBaseInfo;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        amb = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(amb.getRoot());

        context = getApplicationContext();

        new FastScrollerBuilder(amb.recyclerView).build();
        amb.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        amb.recyclerView.addItemDecoration(new DividerGridItemDecoration(this));

        // progress(true, 0) makes the bar indeterminate; it stays up until the loaded adapter is
        // attached.
        progressDialog = new MaterialDialog.Builder(this)
                .title(R.string.tip)
                .progress(true, 0)
                .build();
        progressDialog.setContent(R.string.application_is_loading_list);
        progressDialog.show();


        // First argument is the icon size; the loader is only used from the worker thread below.
        AppIconLoader loader = new AppIconLoader(100, true, context);


        // Loading runs off the UI thread into a local list; the field and the adapter are only set
        // inside runOnUiThread below, so the list is complete before search or the RecyclerView
        // sees it.
        new Thread(() -> {

            packageNames = AppUtils.getAllAppPackages(context);
            ArrayList<AppBaseInfo> appBaseInfo = new ArrayList<>();

            // Three parallel lists filled at the same index per package, used only for the toolbox
            // files.
            ArrayList<String> appNames = new ArrayList<>();
            ArrayList<String> packages = new ArrayList<>();
            ArrayList<String> apkPath = new ArrayList<>();

            for (String s:packageNames){
                AppBaseInfo ab = new AppBaseInfo();
                ab.setPackageName(s);
                ab.setAppName(AppUtils.getApplicationNameByPackageName(context, s));
                appNames.add(AppUtils.getApplicationNameByPackageName(context, s));
                packages.add(s);
                apkPath.add(AppUtils.getAppSourceByPackageName(context, s));
                // If the loader throws, fall back to the platform icon; drawable2Bitmap returns
                // null for drawable types it does not handle, so an item's icon can end up null.
                try {
                    ab.setIcon(loader.loadIcon(AppUtils.getApplicationInfoByPackageName(context, s)));
                }catch (Exception e){
                    ab.setIcon(drawable2Bitmap(AppUtils.getApplicationIconByPackageName(context, s)));
                }
                appBaseInfo.add(ab);
            }

            /*工具箱自动打开对应需要*/
            try {
                String f;
                String s1 = appNames.toString();
                // List.toString gives "[a, b]", so dropping the first and last characters removes
                // the brackets; an empty list yields "[]" and an empty file body.
                f = s1.substring(1, s1.length() - 1);
                // Removes every space, including spaces inside names, so "[My App, Notes]" becomes
                // "MyApp,Notes".
                s1 = f.trim().replace(" ", "");
                FileUtils.writeText(getExternalFilesDir("toolbox").getPath() + "/AppNames.txt", s1, true);
                String s2 = packages.toString();
                f = s2.substring(1, s2.length() - 1);
                s2 = f.trim().replace(" ", "");
                FileUtils.writeText(getExternalFilesDir("toolbox").getPath() + "/Package.txt", s2, true);
                String s3 = apkPath.toString();
                f = s3.substring(1, s3.length() - 1);
                s3 = f.trim().replace(" ", "");
                FileUtils.writeText(getExternalFilesDir("toolbox").getPath() + "/apkPath.txt", s3, true);
                Log.d(TAG, "onCreate: 工具箱所需文件写出成功!");
            } catch (IOException e) {
                Log.d(TAG, "onCreate: " + e);
            }



            try {
                // Only the first character of each name is compared: it goes through
                // Pinyin.toPinyin, then the first letter of the result is taken. Ties keep load
                // order because List.sort is stable. The comparison is case-sensitive on char
                // codes, so 'B' (66) sorts before 'a' (97). An empty name throws on charAt; the
                // trace is printed and loading goes on with whatever order the sort left.
                appBaseInfo.sort((o1, o2) -> {
                    char c1 = Pinyin.toPinyin(o1.getAppName().charAt(0)).charAt(0);
                    char c2 = Pinyin.toPinyin(o2.getAppName().charAt(0)).charAt(0);//转成拼音后的中文名字的第一个字的首字母
                    return String.valueOf(c1).compareTo(String.valueOf(c2));
                });
            }catch (Exception e){
                e.printStackTrace();
            }


            // Built and configured off the UI thread but attached only inside runOnUiThread.
            adapter = new AppAdapter(appBaseInfo);

            adapter.setAnimationEnable(true);
            adapter.setAnimationFirstOnly(false);
            adapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.SlideInRight);

            runOnUiThread(() -> {
                // Published only here so doSearch never filters a partly built list.
                this.appBaseInfo = appBaseInfo;
                amb.recyclerView.setAdapter(adapter);
                progressDialog.dismiss();
                // Warning shown only when the helper reports a first open and the device model
                // does not contain the brand name; both sides are upper-cased so the match ignores
                // case.
                if (BelneviaUtils.isActivityFirstOpen(MainActivity.this) && !android.os.Build.MODEL.toUpperCase().contains("OnePlus".toUpperCase())) {
                    new MaterialDialog.Builder(MainActivity.this)
                            .title(R.string.tip)
                            .content("本软件不保证非OnePlus手机能够双开成功，并且不推荐其他机型和非一加系统使用。")
                            .positiveText("确认")
                            .negativeText("取消")
                            .show();
                }

                // Positions index the full list, which matches this adapter's data.
                adapter.setOnItemClickListener((adapter, view, position) -> {

                    String applicationName = appBaseInfo.get(position).getAppName();
                    String packageName = appBaseInfo.get(position).getPackageName();

                    // The APK path is resolved again at click time rather than taken from the
                    // toolbox lists.
                    checkPermissions(applicationName, AppUtils.getAppSourceByPackageName(context, packageName));
                });
            });

        }).start();

    }



    /**
     * A BitmapDrawable hands back its own bitmap. A NinePatchDrawable is drawn at its intrinsic
     * size into a new bitmap: RGB_565 if opaque, otherwise ARGB_8888. Any other drawable type
     * gives null.
     */
    Bitmap drawable2Bitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof NinePatchDrawable) {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            return bitmap;
        } else {
            return null;
        }
    }


    /**
     * Reads "mode" from the `<package>_preferences` file, which is the default preferences file
     * name. A missing value becomes the string "null" and takes the root path, and any value other
     * than "root", "null" or "shizuku" does nothing.
     */
    private void checkPermissions(String applicationName, String apkPath) {
        /*获取模式*/
        String mode = context.getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("mode", "null");

        switch (mode) {
            case "root":
            case "null": {

                // The install is only offered when root is available; otherwise the user gets a
                // dialog explaining root was not obtained.
                if (BelneviaUtils.isRoot()) {
                    new MaterialDialog.Builder(this)
                            .title(R.string.tip)
                            .content("[root] 确定要双开 \"" + applicationName + "\" 嘛？")
                            .positiveText(R.string.yes)
                            .onPositive((dialog, which) -> {
                                progressDialog.setContent("正在尝试双开 \"" + applicationName + "\" ,请稍等...");
                                progressDialog.show();

                                new Thread(() -> {

                                    // Runs on a worker thread because the command blocks; the user
                                    // ID comes from the "user" preference and is "999" when unset.
                                    ShellUtils.CommandResult result = ShellUtils.execCommand("pm install -r --user " + BelneviaUtils.getSharedPreferencesString(context, "user", "999") +" " + apkPath,
                                            true, true);

                                    // Dialogs need the UI thread; a result code of 0 is reported
                                    // as success with the shell's stdout, anything else with its
                                    // stderr.
                                    runOnUiThread(()->{
                                        progressDialog.dismiss();
                                        if(result.result==0){
                                            BelneviaUtils.showDialog(this,"双开 \"" +applicationName + "\" 成功！" + "(successMsg="+ result.successMsg +")");
                                        }else {
                                            BelneviaUtils.showDialog(this,"双开 \"" +applicationName + "\" 失败！" + "(errorMsg="+ result.errorMsg +")");
                                        }
                                    });
                                }).start();

                            })
                            .negativeText(R.string.cancel)
                            .show();

                } else {
                    BelneviaUtils.showDialog(this,context.getString(R.string.didnot_get_to_root));
                }

                break;
            }
            case "shizuku": {
                // Asks for the Shizuku API permission first; the install is offered only when
                // every requested permission is granted.
                PermissionX.init(this)
                        .permissions("moe.shizuku.manager.permission.API_V23")
                        .request((allGranted, grantedList, deniedList) -> {
                            if (allGranted) {
                                // Permission alone is not enough: if the Shizuku service is not
                                // reachable, a dialog with a tutorial link is shown instead.
                                if (ShizukuShell.getInstance().isAvailable()) {
                                    new MaterialDialog.Builder(this)
                                            .title(R.string.tip)
                                            .content("[shizuku] 确定要双开 \"" + applicationName + "\" 嘛？")
                                            .positiveText(R.string.yes)
                                            .onPositive((dialog, which) -> {

                                                progressDialog.setContent("正在尝试双开 \"" + applicationName + "\" ,请稍等...");
                                                progressDialog.show();

                                                new Thread(() -> {
                                                    // Same `pm install -r --user` command as the root
                                                    // path, passed as program, argument text and APK
                                                    // path.
                                                    Shell.Result result = ShizukuShell.getInstance().exec(new Shell.Command("pm", "install -r --user " + BelneviaUtils.getSharedPreferencesString(context, "user", "999") + " ", apkPath));
                                                    runOnUiThread(()->{
                                                        progressDialog.dismiss();
                                                        // Exit code 0 counts as success, shown with stdout;
                                                        // otherwise stderr is shown.
                                                        if(result.exitCode==0){
                                                            BelneviaUtils.showDialog(this,"双开 \"" + applicationName + "\" 成功！" + "(successMsg="+ result.out +")");
                                                        }else {
                                                            BelneviaUtils.showDialog(this,"双开 \"" + applicationName + "\" 失败！" + "(errorMsg="+ result.err +")");
                                                        }
                                                    });
                                                }).start();

                                            })
                                            .negativeText(R.string.cancel)
                                            .show();

                                } else {
                                    new MaterialDialog.Builder(this)
                                            .title(R.string.tip)
                                            .content(R.string.shizuku_stop)
                                            .positiveText(R.string.yes)
                                            .neutralText(R.string.jiaocheng)
                                            .onNeutral((dialog, which) -> BelneviaUtils.openLink(MainActivity.this, "https://support.qq.com/products/159271/faqs/93155"))
                                            .show();
                                }
                            } else {
                                // Reached when the permission request is denied.
                                new MaterialDialog.Builder(this)
                                        .title(R.string.tip)
                                        .content(R.string.shizuku_stop_per)
                                        .positiveText(R.string.yes)
                                        .neutralText(R.string.jiaocheng)
                                        .onNeutral((dialog, which) -> BelneviaUtils.openLink(MainActivity.this, "https://support.qq.com/products/159271/faqs/93155"))
                                        .show();
                            }
                        });
                break;
            }

        }
    }



    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Only the settings item is handled here; every other item falls through to the
        // superclass.
        if(item.getItemId() == R.id.menu_setting){
            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        SearchManager searchManager = (SearchManager) this.getSystemService(SEARCH_SERVICE);

        // The search box is the action view of the search menu item, so this needs the menu to be
        // inflated first.
        SearchView searchView = (SearchView)menu.findItem(R.id.app_bar_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {

                doSearch(newText);

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the SearchView's default handling.
                return false;
            }
        });


        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Case-insensitive substring filter over the full list; each call installs a new adapter whose
     * click listener indexes the same list that adapter shows.
     */
    private void doSearch(String searchStr) {

        // Nothing to search until loading has finished.
        if (appBaseInfo == null) return;

        ArrayList<AppBaseInfo> list = new ArrayList<>();

        // An empty query restores the full list.
        if(searchStr.equals("")){

            adapter = new AppAdapter(appBaseInfo);
            adapter.setOnItemClickListener((adapter, view, position) -> {
                String applicationName = appBaseInfo.get(position).getAppName();
                String packageName = appBaseInfo.get(position).getPackageName();
                checkPermissions(applicationName, AppUtils.getAppSourceByPackageName(context, packageName));
            });

        }else {

            for(int i = 0; i< appBaseInfo.size(); i++){
                // Both sides are lower-cased, so "cal" matches "Calculator" and "My Calendar".
                if(appBaseInfo.get(i).getAppName().toLowerCase().contains(searchStr.toLowerCase())){

                    list.add(appBaseInfo.get(i));
                }
            }

            adapter = new  AppAdapter(list);
            // Uses the filtered list, so a click at position 0 maps to the first match, not the
            // first app overall.
            adapter.setOnItemClickListener((adapter, view, position) -> {
                String applicationName = list.get(position).getAppName();
                String packageName = list.get(position).getPackageName();
                checkPermissions(applicationName, AppUtils.getAppSourceByPackageName(context, packageName));
            });
        }

        amb.recyclerView.setAdapter(adapter);

    }


    /**
     * Time of the last back press that showed the toast; 0 means the first press always shows it.
     */
    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // If the first press is at t, a second press at t+1500 finishes the activity, while a
            // press at t+2500 shows the toast again and restarts the window.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), getString(R.string.again_according_to_exit_program), Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            // Returning true consumes the back key so the default back handling never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
