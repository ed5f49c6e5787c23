/*
 * Declares every SDK event callback with an empty body, so a helper subclass overrides only the
 * events it needs. ICC_SDKHelpers calls them with code set to the sdk_result value and result set
 * to the raw JSON text. The fail variants also get sdk_message, which is empty when it is absent.
 */
package com.melrodor.sdk;

/*
ICC_SDKHelperEntry
    this is a wrapper of the HELPER layer (to extend)
 */

class ICC_SDKHelperEntry {


    public void onInit(int code, String result) {}

    // 就绪事件
    public void onReady(int code, String result) {}

    // 登陆事件
    public void onLoginSuccess(String token, String result) {}
    public void onLoginFail(String message, int code, String result) {}
    public void onLoginCancel(String result) {}

    // 支付事件
    public void onPaySuccess(String trade_no, String out_trade_no, String result) {}
    public void onPayFail(String message, int code, String result) {}
    public void onPayCancel(String result) {}

    // 注销账号
    public void onLogoutSuccess(String result) {}
    public void onLogoutFail(String message, int code, String result) {}
    public void onLogoutCancel(String result) {}

    // 退出事件
    public void onExitSuccess(String result) {}
    public void onExitFail(String message, int code, String result) {}
    public void onExitCancel(String result) {}

}
