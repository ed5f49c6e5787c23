/*
 * Gives game code one object that forwards SDK calls to the ICC_SDK singleton and receives SDK
 * event callbacks. Each instance registers itself with the ICC_SDKHelpers registry on construction
 * and keeps the returned key. dispatch uses that registration to reach the ICC_SDKHelperEntry
 * callbacks a subclass overrides, and destroy or finalize removes the helper by that key.
 */
package com.melrodor.sdk;

import android.app.Activity;
import android.content.Intent;

/*
    ICC_SDKHelper
        it's the SDK helper class
 */

public abstract class ICC_SDKHelper extends ICC_SDKHelperEntry {
    /**
     * This is the random UUID from the registry, and removeHelper needs it to unregister this
     * instance.
     */
    public final String key;

    public ICC_SDKHelper() {
        key = ICC_SDKHelpers.getInstance()
            .addHelper(this); // !important
    }

    public ICC_SDKHelper(Activity gameActivity) {
        // Registers first, then passes the Activity to ICC_SDK.getInstance; setActivity and init
        // make the same call.
        this();
        ICC_SDK.getInstance(gameActivity);
    }

    /**
     * 设置Activity实例
     * @param gameActivity
     */
    public void setActivity(Activity gameActivity) {
        ICC_SDK.getInstance(gameActivity);
    }

    /**
     * 使用Activity初始化SDK
     * @param gameActivity
     */
    public void init(Activity gameActivity) {
        ICC_SDK.getInstance(gameActivity);
    }

    public void putAcctData(final ICC_AcctData data, final int type) { ICC_SDK.getInstance().putAcctData(data, type); }

    // 登陆SDK
    public void login() {
        ICC_SDK.getInstance().login(null);
    }

    // 中心
    public void center() {
        ICC_SDK.getInstance().center(null);
    }

    // 支付
    public void pay(String tradeInfo) {
        ICC_SDK.getInstance().pay(tradeInfo, null);
    }

    // 注销账号
    public  void logout() {
        ICC_SDK.getInstance().logout(null);
    }

    // 退出SDK
    public void exit() {
        ICC_SDK.getInstance().exit(null);
    }

    // 生命周期开始
    public void onStart() {
        ICC_SDK.getInstance().onStart();
    }

    // 生命周期重启
    public void onRestart() {
        ICC_SDK.getInstance().onRestart();
    }

    // 生命周期恢复
    public void onResume() {
        ICC_SDK.getInstance().onResume();
    }

    // 生命周期暂停
    public void onPause() {
        ICC_SDK.getInstance().onPause();
    }

    // 生命周期结束
    public void onStop() {
        ICC_SDK.getInstance().onStop();
    }

    // onNewIntent(intent)
    public void onNewIntent(Intent intent) {
        ICC_SDK.getInstance().onNewIntent(intent);
    }

    // onActivityResult(requestCode, resultCode, intent)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ICC_SDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    // 析构函数
    @Override
    protected void finalize() {
        // The registry map holds a reference to every registered helper, so the garbage collector
        // won't finalize one while it stays registered; call destroy to unregister it. Running
        // both destroy and finalize is harmless because removeHelper ignores a key it no longer
        // holds.
        ICC_SDKHelpers.getInstance()
            .removeHelper(key);
    }

    // 兼容形式的析构函数(手工调用)
    public void destroy() {
        finalize();
    }
}
