/*
 * Collects a real name and an ID number, checks them on the device, and posts them to the center
 * address for real-name verification. onClick validates in this order: empty name, empty number,
 * then the number's format, stopping with a toast at the first failure. A response code of 0 sets
 * UserInfoCache.userIdentify to 1 and finishes the activity. Any other code, or a network failure,
 * shows a toast and leaves the screen open. Back presses are swallowed, so a successful
 * verification is the only exit the shown code offers.
 */
package com.zentevan.gamble.box.activity.other;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zentevan.gamble.box.Logic.Address;
import com.zentevan.gamble.box.Logic.UserInfoCache;
import com.zentevan.gamble.box.beans.ResponseBean;
import com.zentevan.gamble.box.callbacks.IConnectionListener;
import com.zentevan.gamble.box.utility.ConfigReaderUtil;
import com.zentevan.gamble.box.utility.ConnectionUtil;
import com.zentevan.gamble.box.utility.LogUtil;
import com.zentevan.gamble.box.utility.ResourceUtil;
import com.zentevan.gamble.box.utility.ToastUtil;
import com.zentevan.gamble.box.utility.ValidateUtil;

import java.util.HashMap;
import java.util.Map;

public class IdentificationDialog extends Activity implements View.OnClickListener{
    private Context mContext;
    private Button btn_ensure;
    private EditText et_realName,et_number;
    public static Map<String,String> info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(ResourceUtil.getInstance().getResLayoutByName("gamble_view_identification"));
        et_realName = findViewById(ResourceUtil.getInstance().getResIDByName("gamble_identity_real_name"));
        et_number = findViewById(ResourceUtil.getInstance().getResIDByName("gamble_identity_number"));
        btn_ensure = findViewById(ResourceUtil.getInstance().getResIDByName("gamble_identity_ensure"));
        // The activity itself is the click listener, and onClick tells the views apart by id.
        btn_ensure.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        //禁用返回
    }

    @Override
    public void onClick(View view) {
        // The ensure button is the only view with this listener, but the id check keeps other
        // views from triggering a submit.
        if (view.getId() == btn_ensure.getId()) {
            String realName = et_realName.getText().toString();
            String num = et_number.getText().toString();
            if (TextUtils.isEmpty(realName)){
                ToastUtil.shortToast(mContext,"姓名不能为空");
                return;
            }
            if (TextUtils.isEmpty(num)){
                ToastUtil.shortToast(mContext,"身份证号不能为空");
                return;
            }
            // This runs after the empty check, so ValidateUtil only ever sees a non-empty string.
            if (!ValidateUtil.idNumberValidation(num)){
                ToastUtil.shortToast(mContext,"身份证号不正确");
                return;
            }
            // ct and ac select the server action. The user id comes from the login cache, and
            // game_id is read from the SDK config key Gamble_AppID.
            Map<String,String> params = new HashMap<>();
            params.put("user_id",UserInfoCache.userID);
            params.put("real_name",realName);
            params.put("id_number",num);
            params.put("pos","0");
            params.put("ct","user");
            params.put("ac","real_name");
            params.put("game_id", ConfigReaderUtil.getSDKParam("Gamble_AppID"));
            ConnectionUtil.postBackground(this, Address.CENTER_ADDRESS_URL, params, ResponseBean.class, new IConnectionListener() {
                @Override
                public <T extends ResponseBean> void onSuccess(T result) {
                    // Only code 0 counts as verified. Any other code keeps the screen open and
                    // shows the server's message.
                    if (result.getCode() == 0){
                        UserInfoCache.userIdentify = 1;
                        ToastUtil.shortToast(mContext,"身份证验证成功!");
                        finish();
                    }else {
                        ToastUtil.shortToast(mContext,"身份证验证失败:"+result.getMsg());
                    }
                }

                @Override
                public void onFail(String error) {
                    // A network failure changes no state, so the user can tap ensure again to
                    // retry.
                    LogUtil.e("GambleBox_Common","官网SDK发起网络请求失败: " + error);
                    ToastUtil.shortToast(mContext,"发起网络请求失败: "+error);
                }
            });
        }
    }
}
