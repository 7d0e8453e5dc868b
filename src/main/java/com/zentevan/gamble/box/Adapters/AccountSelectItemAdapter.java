/*
 * Backs the saved-account dropdown on the login screen. It shows at most four entries from the
 * caller's list and tags the first one as the last login. Each row has a clear button that deletes
 * that account from the "ACCOUNT" map, which is serialized into a shared preference and, when
 * readable, into USER.DAT under the app's files directory. The click then removes the entry from
 * the same list object the caller passed in, so the caller's list and the adapter stay in step,
 * and refreshes the view.
 */
package com.zentevan.gamble.box.Adapters;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentevan.gamble.box.beans.AccountBean;
import com.zentevan.gamble.box.utility.LogUtil;
import com.zentevan.gamble.box.utility.ResourceUtil;
import com.zentevan.gamble.box.utility.SerializableUtil;
import com.zentevan.gamble.box.utility.SharePreferencesUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.List;

public class AccountSelectItemAdapter extends BaseAdapter {
    private Context context;
    private List<AccountBean> list;

    /**
     * Holds a row's two child views in its tag, so a recycled row skips the findViewById lookups.
     */
    class ViewHolder{
        TextView username;
        ImageView clearAccount;
    }

    public AccountSelectItemAdapter(Context context,List<AccountBean> list){
        this.context=context;
        this.list=list;
    }

    @Override
    public int getCount() {
        // Caps the visible rows at four. A list of six accounts shows only positions 0 to 3, and a
        // null list shows nothing.
        if(list==null)
            return 0;
        else if(list.size()>4)
            return 4;
        else
            return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The position is always below getCount, so only the first four list entries are ever
        // bound.
        final AccountBean accountBean=list.get(position);
        final View itemView;
        ViewHolder holder;
        if (convertView==null){//如果没有可重复使用的View,则加载Layout文件
            // The layout and child views are resolved by resource name through ResourceUtil rather
            // than by generated R constants.
            itemView= LayoutInflater.from(context).inflate(ResourceUtil.getInstance().getResLayoutByName("gamble_login_select_item"), null);//自定义子项布局文件
            holder=new ViewHolder();
            //获取每个子项的组件
            holder.clearAccount=itemView.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_login_select_account_clear"));
            holder.username=itemView.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_login_select_account_username"));
            itemView.setTag(holder);
        }else{
            itemView=convertView;
            holder=(ViewHolder) itemView.getTag();
        }

        // Only row 0 gets the "last login" suffix. If row 0 is cleared, the next account slides up
        // and gains the suffix on the next refresh.
        if(position==0){
            holder.username.setText(accountBean.getAccountName()+" (上次登录)");
        }else{
            holder.username.setText(accountBean.getAccountName());
        }

        // The listener is set again on every bind, so a recycled row captures the current position
        // and not the one it was first inflated for.
        holder.clearAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    //删除单个账户信息
                    String accountMapStr=SharePreferencesUtil.getString(context,"ACCOUNT");
                    LinkedHashMap<String,String> userInfoMap = null;

                    //获取账户储存路径
                    String dir = context.getFilesDir().getAbsolutePath();
                    // The path is under the app's internal files directory, even though it mirrors
                    // an Android/ folder layout.
                    String nameCache=dir+"/Android/gamble/huowu/USER.DAT";

                    //---->存储权限
                    boolean hasPermission=true;
                    // The runtime check runs only above API level M. On older versions the
                    // permission is taken as granted.
                    if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M){
                        int permission = itemView.getContext().checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if( !(permission==PackageManager.PERMISSION_GRANTED))
                            hasPermission=false;
                    }

                    if(hasPermission){
                        //从文件中获取保存的账户信息
                        File nameFileCache=new File(nameCache);
                        // When USER.DAT exists, its "ACCOUNT" entry replaces the value read from
                        // preferences. userInfoMap is then non-null, and that alone decides
                        // whether the file is rewritten later.
                        if(nameFileCache.exists()){
                            InputStream input_name=new FileInputStream(nameFileCache);
                            String str="";
                            InputStreamReader inputStreamReader = new InputStreamReader(input_name,"UTF-8");
                            BufferedReader reader = new BufferedReader(inputStreamReader);
                            String line;
                            // Lines are concatenated without separators, so the serialized string
                            // is expected to carry no meaningful line breaks.
                            while ((line = reader.readLine()) != null) {
                                str+=line;
                            }
                            reader.close();
                            input_name.close();

                            userInfoMap=(LinkedHashMap<String, String>) SerializableUtil.convertStringToObject(str);
                            accountMapStr=userInfoMap.get("ACCOUNT");
                        }
                    }

                    //取出账号
                    LinkedHashMap<String,String> accountMap=(LinkedHashMap<String, String>)SerializableUtil.convertStringToObject(accountMapStr);
                    //删除
                    if(accountMap.containsKey(list.get(position).getAccountName()))
                        accountMap.remove(list.get(position).getAccountName());
                    //重组,USER.DAT读到时才写回
                    if(userInfoMap!=null){
                        // The file is overwritten, not appended, with the whole map after its
                        // "ACCOUNT" entry has been re-serialized.
                        userInfoMap.put("ACCOUNT",SerializableUtil.convertObjectToString(accountMap));
                        //保存
                        BufferedOutputStream bufferedOutputStream=new BufferedOutputStream(new FileOutputStream(nameCache,false));
                        try{
                            bufferedOutputStream.write(SerializableUtil.convertObjectToString(userInfoMap).getBytes());
                        }finally {
                            bufferedOutputStream.close();
                        }
                    }

                    //保存账号缓存
                    SharePreferencesUtil.setString(context,"ACCOUNT",SerializableUtil.convertObjectToString(accountMap));
                }catch (Exception e){
                    // Any failure while reading or writing storage is only logged. The row is
                    // still removed from the list below.
                    LogUtil.exception(e);
                }

                //删除视图
                list.remove(position);
                // Runs after list.remove, so getCount recounts and a fifth saved account, if any,
                // becomes visible.
                notifyDataSetChanged();
            }
        });
        return itemView;
    }
}
