/*
 * Runs Android runtime permission requests for a set of permissions and reports the outcome
 * through one PermissionCallback. Callers set the callback, add permissions, then call
 * checkPermissions. The hosting activity must forward its onRequestPermissionsResult and
 * onActivityResult calls here so that results and returns from settings reach the shared state.
 * Two lists carry that state between calls: permissions still to request, and permissions denied
 * with the system prompt no longer offered, which can only be turned on in app settings. Each pass
 * drops granted permissions, then ends in onGranted, onDeny, a system request or a dialog.
 */
package com.zentevan.gamble.box.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.zentevan.gamble.box.activity.other.GambleDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class PermissionsUtil {

    /**
     * Tags the system permission request so onRequestPermissionsResult ignores results from other
     * requests.
     */
    public  final static int REQUEST_CODE = 20001;
    /**
     * Tags the return from the app settings screen, which onActivityResult uses to re-check
     * permissions.
     */
    public  final static int SETTING_CALLBACK_CODE = 20002;


    private static PermissionsUtil _instance = null;
    /**
     * Display names for the settings dialog; a forbidden permission with no entry here is left out
     * of that dialog.
     */
    private static final LinkedHashMap<String,String> permissionDescribes=new LinkedHashMap<>();

    /**
     * Creates one shared instance on first use, so both lists and the callback persist across
     * activities and calls.
     */
    public static PermissionsUtil getInstance()
    {
        if(_instance==null)
        {
            _instance = new PermissionsUtil();
        }
        return  _instance;
    }

    private PermissionsUtil()
    {
        //权限描述
        if(permissionDescribes.size()==0)
        {
            permissionDescribes.put(Manifest.permission.READ_PHONE_STATE,"设备信息读取");
            permissionDescribes.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,"手机内存存储");
        }
        if(permissionsList ==null)
            permissionsList = new ArrayList<>();
        if(permissionsForbiddenList ==null)
            permissionsForbiddenList = new ArrayList<>();

    }

    //需要申请的权限列表，不要重复添加
    private ArrayList<String> permissionsList;
    /**
     * Adds each permission once, so repeated calls with the same permissions leave no duplicates.
     */
    public void addPermissions(ArrayList<String> permissions)
    {
        for (String permission:permissions) {
            if(!permissionsList.contains(permission))
                permissionsList.add(permission);
        }
    }


    //判断哪些权限未授予
    public void checkPermissions(final Activity activity,boolean showDialog) {
        // Marshmallow开始才用申请运行时权限
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {

            // Granted entries are collected first and removed afterwards, because removing from a
            // list inside a for-each loop over it throws ConcurrentModificationException.
            ArrayList<String> permissionsRemoveList = new ArrayList<>();

            for (String permission:permissionsList) {
                if(activity.checkSelfPermission(permission)== PackageManager.PERMISSION_GRANTED)
                {
                    permissionsRemoveList.add(permission);
                }
            }

            for (String permission:permissionsRemoveList) {
                permissionsList.remove(permission);
            }

            // Forbidden permissions the user has since enabled, for example in settings, are
            // pruned the same way.
            permissionsRemoveList = new ArrayList<>();
            for (String permission:permissionsForbiddenList) {
                if(activity.checkSelfPermission(permission)== PackageManager.PERMISSION_GRANTED)
                {
                    permissionsRemoveList.add(permission);
                }
            }

            for (String permission:permissionsRemoveList) {
                permissionsForbiddenList.remove(permission);
            }

            if (permissionsList.size() == 0)//全部申请完，没有要申请的权限
            {
                if(permissionsForbiddenList.size()==0)
                    permissionCallback.onGranted();
                else//有禁止申请的权限，弹窗引导
                    showGotoSettingDialog(activity);
            }
            else//需要申请
            {
                // With showDialog true the explanation dialog comes first, and its confirm button
                // re-enters checkPermissions with showDialog false, which requests directly.
                if(showDialog)
                    showTipsDialog(activity);
                else
                    requestPermissions(activity);
            }

        }
    }

    //申请权限
    public void requestPermissions(Activity activity)
    {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {
            // Asks for everything still pending in one system prompt; the answer comes back
            // through onRequestPermissionsResult with REQUEST_CODE.
            activity.requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),REQUEST_CODE);
        }

    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults)
    {
        // requestCode不在本Util范围 返回
        // grantResults为空，不处理
        if(requestCode != REQUEST_CODE || grantResults.length == 0)
            return ;

        //6.0以下没有运行时权限，直接返回
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M)
        {
            return;
        }

        // permissions and grantResults are parallel arrays, so index i pairs a permission with its
        // result.
        for (int i = 0;i<grantResults.length;i++) {

            String permission=permissions[i];
            if(grantResults[i] == PackageManager.PERMISSION_GRANTED )//已经拥有某权限
            {
                permissionsList.remove(permission);//在需申请列表里删除
            }
            else //没有某权限
            {
                // A denial for which no rationale is wanted counts as permanent: the permission
                // moves from pending to forbidden, since asking again would show no prompt.
                if(!activity.shouldShowRequestPermissionRationale(permission))//弹出对话框被禁止
                {
                    permissionsList.remove(permission);
                    if(!permissionsForbiddenList.contains(permission))
                        permissionsForbiddenList.add(permission);
                }
            }
        }

        // Example: READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE are pending; the user grants the
        // first and denies the second while it can still be asked again, so pending keeps
        // WRITE_EXTERNAL_STORAGE, forbidden stays empty, and onDeny is called.
        if(permissionsList.size() == 0 && permissionsForbiddenList.size()==0)//申请完全部权限且无被禁止的权限
            permissionCallback.onGranted();
        else if(permissionsForbiddenList.size()==0)//部分未申请
            permissionCallback.onDeny();
        else//有被禁止的权限
        {
            // A forbidden permission offers the settings dialog, which reports onDeny itself when
            // the user cancels it or when it has nothing to show.
            showGotoSettingDialog(activity);
        }
    }

    /**
     * After the user returns from settings, re-checks without the explanation dialog: newly
     * enabled permissions are pruned, and if nothing is pending, any still forbidden brings the
     * settings dialog back.
     */
    public void onActivityResult(final Activity activity, int requestCode){
        if(requestCode == SETTING_CALLBACK_CODE){
            checkPermissions(activity,false);
        }
    }

    //未授予权限
    private ArrayList<String> permissionsForbiddenList;
    /**
     * Receives every outcome; it must be set before checkPermissions, since the outcome paths call
     * it directly.
     */
    private PermissionCallback permissionCallback;
    public void setPermissionCallback(PermissionCallback callback)
    {
        permissionCallback = callback;
    }
    public interface  PermissionCallback
    {
        void onGranted();
        void onDeny();
    }



    //弹出申请对话框
    private void showTipsDialog(final Activity activity){
        GambleDialog gambleDialog = new GambleDialog(activity);
        gambleDialog.BuildConfirm("游戏权限申请",
                "请同意以下游戏所需权限,避免游戏运行崩溃!","确定","继续游戏",false,
                new GambleDialog.GambleDialogListener(){
                    @Override
                    public void ensure() {
                        //申请
                        checkPermissions(activity,false);
                    }

                    @Override
                    public void cancel() {
                        //拒绝不申请
                        permissionCallback.onDeny();
                    }
                }).show();
    }

    //弹出引导用户权限的对话框
    private void showGotoSettingDialog(final Activity activity)
    {
        // Builds a numbered list of the forbidden permissions that have descriptions. For example,
        // if only WRITE_EXTERNAL_STORAGE is forbidden, the list is a newline, "1 ", its
        // description and a newline.
        StringBuilder result=new StringBuilder().append("\n");
        int index=1;
        for (String permission:permissionsForbiddenList) {
            if(permissionDescribes.containsKey(permission))
                result.append(index++).append(" ").append(permissionDescribes.get(permission)).append("\n");
        }
        // Drops the trailing newline. With nothing appended only the leading newline is there, so
        // the length becomes 0: no dialog is shown and the request is reported denied.
        result.deleteCharAt(result.length()-1);
        if(result.length() == 0) {
            permissionCallback.onDeny();
            return;
        }

        GambleDialog gambleDialog = new GambleDialog(activity);
        gambleDialog.BuildConfirm("游戏权限申请",
                "检测到您禁止了以下游戏所需权限,为避免游戏运行崩溃,请手动打开:" + result.toString(),"确定","继续游戏",false,
                new GambleDialog.GambleDialogListener(){
                    @Override
                    public void ensure() {
                        //跳转设置界面
                        gotoPermissionSetting(activity);
                    }

                    @Override
                    public void cancel() {
                        //用户拒绝
                        permissionCallback.onDeny();
                    }
                }).show();

    }

    //跳转设置界面
    public void gotoPermissionSetting(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens this app's details page in system settings, with the package URI selecting the
        // app; starting it for a result with SETTING_CALLBACK_CODE makes the return reach
        // onActivityResult.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivityForResult(intent, SETTING_CALLBACK_CODE);

    }
}
