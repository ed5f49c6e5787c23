/*
 * Provides a modal, translucent progress dialog for a download. The constructor resolves the
 * theme, layout and view ids by name through ResUtils. show hides the keyboard and, on Wi-Fi,
 * posts a message to the SDK handler to start the download; on any other network it dismisses
 * itself. setProgress, setPercentage and setContent update the views, and each one checks for a
 * null view first.
 */
package com.melrodor.sdk.util.download.tool;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrodor.sdk.ICC_SDK_T;
import com.melrodor.sdk.deviceInfo.ICC_Network;
import com.melrodor.sdk.util.download.entities.ResUtils;

public class DownloadDialog extends Dialog {
    private TextView tvFile, tvStatus;
    private ProgressBar pb;
    private Context ctx;
    public DownloadDialog(Context ctx){
        // The style is looked up at runtime by the name "dialogTheme" rather than through a
        // generated resource id.
        super(ctx,ResUtils.getStyle("dialogTheme", ctx));
        this.ctx = ctx;
        // Neither a touch outside the dialog nor the back key closes it, so only dismiss does.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        super.setContentView(ResUtils.getLayout("activity_download", ctx));
        // findViewById returns null when the layout lacks the id, which is why the setters check
        // each view.
        pb = this.findViewById(ResUtils.getId("download_progress", ctx));
        tvFile = this.findViewById(ResUtils.getId("http_file_level", ctx));
        tvStatus = this.findViewById(ResUtils.getId("http_status_text", ctx));

    }

    /**显示窗口，仅在WIFI下开始下载，否则关闭
     */
    @Override
    public void show(){
        // Returning early when already showing avoids posting a second download message.
        if(this.isShowing())return;
        super.show();

        // Clears focus and hides the soft keyboard so it does not stay over the dialog.
        View focus = this.getCurrentFocus();
        if(focus!=null){
            focus.clearFocus();
            InputMethodManager inputManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        // An alpha of 0.8 makes the whole dialog window 20% transparent.
        lp.alpha = 0.8f;
        this.getWindow().setAttributes(lp);

        ICC_Network network = new ICC_Network(ctx);
        if (network.getNetworkType() == ICC_Network.NETWORKTYPE_WIFI) {
            download();
        }else{
            dismiss();
        }
    }
    /**设置进度数值
     * @param level
     */
    public void setProgress(int level){
        if(pb!=null)pb.setProgress(level);
    }
    /**设置百分比文字
     * @param str
     */
    public void setPercentage(String str){
        if(tvStatus!=null)tvStatus.setText(str);
    }
    /**设置提示文字
     * @param str
     */
    public void setContent(String str){
        if(tvFile!=null)tvFile.setText(str);
    }
    void download(){
        Message msg = new Message();
        // Asks the SDK handler to start the download.
        msg.what = ICC_SDK_T.MSG_OBB_DOWNLOAD;
        // sendMessage only enqueues the message on the handler, so download returns at once.
        ICC_SDK_T.getInstance().getHandler().sendMessage(msg);
    }
}
