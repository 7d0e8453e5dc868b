/*
 * Builds a themed modal dialog in one of five shapes: a two-button confirm, a one-button tip, a
 * waiting spinner, a login status screen with a switch-account link, and a centred progress box.
 * The layout, style and view ids are looked up by name through ResourceUtil. Each Build method
 * installs its layout and returns this same instance, so a caller chains it straight into show().
 * The confirm and tip shapes share initView, whose buttons call the stored listener and then close
 * the dialog. The waiting and login shapes keep the loading image's AnimationDrawable, which
 * show() starts and dismiss() stops.
 */
package com.zentevan.gamble.box.activity.other;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentevan.gamble.box.utility.ResourceUtil;

/**
 * 自定义弹框
 */

public class GambleDialog extends Dialog {
    private Activity mActivity;
    private TextView txt_Title,txt_Content;
    private View view_Middle_Line;
    private Button btn_Ensure,btn_Cancel;
    private GambleDialogListener gambleDialogListener;
    /**
     * Set only by BuildWaiting and BuildLogining. It stays null for the other shapes, so show and
     * dismiss then skip the animation.
     */
    private AnimationDrawable animationDrawable;

    public GambleDialog(Activity context) {
        // The style is resolved by name at run time, so a style named GambleDialog must exist in
        // the host's resources.
        super(context, ResourceUtil.getInstance().getResStyleByName("GambleDialog"));
        this.mActivity = context;
    }

    /**
     * Inflates the shared layout and binds the title, content, divider and both buttons.
     * BuildConfirm and BuildTips call it before they touch those fields, which are null until it
     * runs.
     */
    private void initView(){
        setContentView(ResourceUtil.getInstance().getResLayoutByName("gamble_dialog"));
        txt_Title = findViewById(ResourceUtil.getInstance().getResIDByName("gamble_dialog_title"));
        txt_Content = findViewById(ResourceUtil.getInstance().getResIDByName("gamble_dialog_content"));
        view_Middle_Line = findViewById(ResourceUtil.getInstance().getResIDByName("gamble_dialog_middle_line"));
        btn_Ensure = findViewById(ResourceUtil.getInstance().getResIDByName("gamble_dialog_ensure"));
        btn_Cancel = findViewById(ResourceUtil.getInstance().getResIDByName("gamble_dialog_cancel"));
        btn_Ensure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is optional for the confirm and tip shapes: with none set, a click
                // only closes the dialog.
                if (gambleDialogListener != null){
                    gambleDialogListener.ensure();
                }
                // Dismiss runs after the callback, so ensure() still runs while the dialog is
                // showing.
                dismiss();
            }
        });
        btn_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gambleDialogListener != null){
                    gambleDialogListener.cancel();
                }
                dismiss();
            }
        });
    }

    /**
     * 显示提示框，包含确定按钮和取消按钮
     */
    public GambleDialog BuildConfirm(String title, String content, String ensure, String cancel, boolean cancelable, GambleDialogListener gambleDialogListener){
        // The layout must be installed before the text is set, because the fields are bound inside
        // initView.
        initView();
        txt_Title.setText(title);
        txt_Content.setText(content);
        btn_Ensure.setText(ensure);
        btn_Cancel.setText(cancel);
        this.setCancelable(cancelable);
        this.gambleDialogListener = gambleDialogListener;
        return this;
    }

    /**
     * 显示提示框，只包含确定按钮
     */
    public GambleDialog BuildTips(String title, String content, String ensure, boolean cancelable, GambleDialogListener gambleDialogListener){
        initView();
        txt_Title.setText(title);
        txt_Content.setText(content);
        btn_Ensure.setText(ensure);
        this.setCancelable(cancelable);
        this.gambleDialogListener = gambleDialogListener;
        // Hiding the cancel button and the divider line with GONE rather than INVISIBLE lets the
        // ensure button take the whole row.
        btn_Cancel.setVisibility(View.GONE);
        view_Middle_Line.setVisibility(View.GONE);
        return this;
    }

    /**
     * 等待框，不可取消，不可手动关闭，需要手动调用dismiss
     */
    public GambleDialog BuildWaiting(String content){
        // This shape skips initView, so the title, content and button fields stay unbound. Because
        // it cannot be cancelled, the only way to close it is a dismiss() call in code.
        setContentView(ResourceUtil.getInstance().getResLayoutByName("gamble_waiting"));
        this.setCancelable(false);
        TextView tips = findViewById(ResourceUtil.getInstance().getResIDByName("gamble_waiting_tips"));
        tips.setText(content);
        ImageView img_Loading = findViewById(ResourceUtil.getInstance().getResIDByName("gamble_loading_img"));
        // The cast requires the loading image's drawable to be an AnimationDrawable; any other
        // drawable type throws ClassCastException here.
        animationDrawable = (AnimationDrawable) img_Loading.getDrawable();
        return this;
    }

    /**
     * 显示用户登录状态
     */
    public GambleDialog BuildLogining(String info, final GambleDialogListener listener){
        setContentView(ResourceUtil.getInstance().getResLayoutByName("gamble_dialog_logining"));
        this.setCancelable(false);
        ImageView img_Loading = findViewById(ResourceUtil.getInstance().getResIDByName("gamble_loading_img"));
        animationDrawable = (AnimationDrawable) img_Loading.getDrawable();
        TextView tips = findViewById(ResourceUtil.getInstance().getResIDByName("gamble_dialog_waiting_tips"));
        tips.setText("账号: " + info);
        // The switch-account click calls the listener without a null check, so a non-null listener
        // is required. The click does not close the dialog.
        findViewById(ResourceUtil.getInstance().getResIDByName("gamble_switch_account")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.ensure();
            }
        });
        return this;
    }

    /**
     * 显示加载对话框
     */
    public GambleDialog BuildProgress(String title, String content, boolean cancelable){
        // No animation is stored for this shape, so show() and dismiss() change only visibility.
        setContentView(ResourceUtil.getInstance().getResLayoutByName("gamble_dialog_progress_center"));
        this.setCancelable(cancelable);
        TextView txt_title = findViewById(ResourceUtil.getInstance().getResIDByName("gamble_dialog_title"));
        txt_title.setText(title);
        TextView txt_content = findViewById(ResourceUtil.getInstance().getResIDByName("gamble_dialog_content"));
        txt_content.setText(content);
        return this;
    }

    @Override
    public void show() {
        super.show();
        // The animation starts only after super.show() has attached the view. The isRunning check
        // keeps a second show() from restarting it.
        if (animationDrawable != null && !animationDrawable.isRunning()) {
            animationDrawable.start();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (animationDrawable != null && animationDrawable.isRunning()) {
            animationDrawable.stop();
        }
    }

    /**
     * Callbacks for the confirm and tip buttons. BuildLogining also reuses ensure() for its
     * switch-account link.
     */
    public interface GambleDialogListener{
        void ensure();
        void cancel();
    }
}
