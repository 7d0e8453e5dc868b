/*
 * Dialog with two builders that share one listener field. BuildDialog loads the authority layout
 * and turns two fixed-position slices near the end of that layout's text into underlined, coloured
 * links, both opening the same agreement page in a browser; it also wires the ensure and cancel
 * buttons. BuildSubDialog loads the agreement layout and fills the title, content and ensure text
 * from its arguments. A builder must run before show, since it sets the content view and the
 * listener, and both builders return this for chaining. Each button click calls the listener if
 * one is set, then dismisses.
 */
package com.zentevan.gamble.box.activity.other;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zentevan.gamble.box.utility.ResourceUtil;

/**
 * 协议对话框
 */
public class GambleAgreementDialog extends Dialog {

    /**
     * Kept so the link spans can start the browser from the activity.
     */
    private Activity mActivity;
    private TextView txt_Title;//标题
    private TextView txt_Content;//内容
    private Button btn_Ensure;//确定按钮
    private Button btn_Cancel;//取消按钮

    //监听器
    private GambleDialogListener gambleDialogListener;


    /**
     * The dialog theme is looked up by name at run time through ResourceUtil.
     */
    public GambleAgreementDialog(Activity activity) {
        super(activity, ResourceUtil.getInstance().getResStyleByName("GambleDialog"));
        this.mActivity = activity;
    }

    /**
     * 初始化对话框
     *
     * @param canDismiss 能否背景点击取消
     * @param listener   确定监听器
     */
    public GambleAgreementDialog BuildDialog(final boolean canDismiss, final GambleDialogListener listener) {
        //设置界面
        setContentView(ResourceUtil.getInstance().getResLayoutByName("gamble_dialog_authority"));
        // Stretches the window to full width after the content is set, replacing the theme's
        // default width.
        WindowManager.LayoutParams dialogWindowAttr = getWindow().getAttributes();
        dialogWindowAttr.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(dialogWindowAttr);

        txt_Content = findViewById(ResourceUtil.getInstance().getResIDByName("gamble_dialog_content"));
        btn_Ensure = findViewById(ResourceUtil.getInstance().getResIDByName("gamble_dialog_ensure"));
        btn_Cancel = findViewById(ResourceUtil.getInstance().getResIDByName("gamble_dialog_cancel"));
        // Later replaced by LinkMovementMethod, which extends ScrollingMovementMethod, so the text
        // still scrolls and the spans become clickable.
        txt_Content.setMovementMethod(ScrollingMovementMethod.getInstance());//设置文本滚动
        // Spans are placed by counting back from the end of this layout text, so the text must end
        // with both link titles at fixed offsets.
        String fullContent = txt_Content.getText().toString();  //获取整个TextView的文本内容
        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        spannableString.append(fullContent);
        //第一个协议链接部分  设置下划线、颜色、点击监听
        UnderlineSpan agreementSpan = new UnderlineSpan();
        ForegroundColorSpan agreementForegroundColorSpan = new ForegroundColorSpan(Color.parseColor("#F3A146"));
        // Both link handlers send the same browsable ACTION_VIEW intent with an HTML type. If no
        // app handles it, startActivity throws and the catch only prints the trace.
        ClickableSpan agreementClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse("https://dwo.sdkhost.example/game/agreement.html");
                    intent.setDataAndType(content_url, "text/html");
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    mActivity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        //第二个协议链接部分
        UnderlineSpan privacySpan = new UnderlineSpan();
        ForegroundColorSpan privacyForegroundColorSpan = new ForegroundColorSpan(Color.parseColor("#F3A146"));
        ClickableSpan privacyClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse("https://dwo.sdkhost.example/game/agreement.html");
                    intent.setDataAndType(content_url, "text/html");
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    mActivity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        //设置Span
        spannableString.setSpan(agreementSpan, fullContent.length() - 14, fullContent.length() - 10, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(agreementClickableSpan, fullContent.length() - 14, fullContent.length() - 10, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(agreementForegroundColorSpan, fullContent.length() - 14, fullContent.length() - 10, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(privacySpan, fullContent.length() - 7, fullContent.length() - 3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(privacyClickableSpan, fullContent.length() - 7, fullContent.length() - 3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(privacyForegroundColorSpan, fullContent.length() - 7, fullContent.length() - 3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        //重新设置部分内容
        txt_Content.setText(spannableString);
        // Set after setText so that taps on the ClickableSpans reach their onClick.
        txt_Content.setMovementMethod(LinkMovementMethod.getInstance());//设置文本可点击
        //确定按钮
        btn_Ensure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read at click time, so the button uses whatever the
                // builder stored at its end.
                if (gambleDialogListener != null) gambleDialogListener.ensure();
                dismiss();
            }
        });
        //取消按钮
        btn_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gambleDialogListener != null) gambleDialogListener.cancel();
                dismiss();
            }
        });
        //属性部分
        setCancelable(canDismiss);
        //监听器
        this.gambleDialogListener = listener;
        // Returns this so a caller can chain show(). The dialog is cancelable only when canDismiss
        // is true, and with a null listener the buttons simply dismiss.
        return this;
    }

    /**
     * 初始化 弹出自定义对话框
     *
     * @param title      标题
     * @param content    内容
     * @param ensureText 确定按钮文本
     * @param canDismiss 能否背景点击取消
     * @param listener   确定监听器
     */
    public GambleAgreementDialog BuildSubDialog(String title, String content, String ensureText, final boolean canDismiss, final GambleDialogListener listener) {
        //设置界面
        setContentView(ResourceUtil.getInstance().getResLayoutByName("gamble_dialog_agreement"));
        WindowManager.LayoutParams dialogWindowAttr = getWindow().getAttributes();
        dialogWindowAttr.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(dialogWindowAttr);

        // Only the ensure button is wired here, so cancel is never called by this builder. Closing
        // by back press or outside touch calls neither listener method.
        txt_Title = findViewById(ResourceUtil.getInstance().getResIDByName("gamble_dialog_title"));
        txt_Content = findViewById(ResourceUtil.getInstance().getResIDByName("gamble_dialog_content"));
        btn_Ensure = findViewById(ResourceUtil.getInstance().getResIDByName("gamble_dialog_ensure"));
        // Only scrolling is set because this content has no links; long text scrolls inside the
        // view.
        txt_Content.setMovementMethod(ScrollingMovementMethod.getInstance());//设置文本滚动
        //确定按钮
        btn_Ensure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gambleDialogListener != null) gambleDialogListener.ensure();
                dismiss();
            }
        });
        //设置标题
        txt_Title.setText(title);
        //设置内容
        txt_Content.setText(content);
        //设置按键文本
        btn_Ensure.setText(ensureText);
        //属性部分
        setCancelable(canDismiss);
        //监听器
        this.gambleDialogListener = listener;
        // Returns this for chaining. The listener replaces any set by an earlier build on the same
        // instance.
        return this;
    }


    /**
     * 监听接口
     */
    public interface GambleDialogListener {
        //确定
        void ensure();

        //取消
        void cancel();
    }

}
