/*
 * Sets up the update and crash-report SDK at process start: enables automatic init of the upgrade
 * module, sets its notification small icon, then initialises the SDK.
 */
package com.belnevia.opdoubleopen;

import android.app.Application;

import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;

public class MyApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Beta.autoInit = true; // true表示app启动自动初始化升级模块;false不会自动初始化;开发者如果担心sdk初始化影响app启动速度,可以设置为false,
        Beta.smallIconId = R.drawable.update1;
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }
}
