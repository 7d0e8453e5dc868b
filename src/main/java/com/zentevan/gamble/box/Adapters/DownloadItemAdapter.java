/*
 * Binds a list of games, each a string map with Icon, GameName, GameID, PackageName, DownloadURL
 * and ApkDownloadName. Each row shows the icon through Glide, the name, and a progress button. The
 * button's text and click action follow the status that DownloadStatusUtil reports for the game
 * ID: 3 offers download, 1 install, 2 shows downloading and registers an observer, and 0 opens the
 * installed game. Every bound button is stored in DownloadUtil.buttonList under its game ID, so
 * download code elsewhere can find and update the right button.
 */
package com.zentevan.gamble.box.Adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentevan.gamble.box.utility.DownloadStatusUtil;
import com.zentevan.gamble.box.utility.DownloadUtil;
import com.zentevan.gamble.box.utility.LogUtil;
import com.zentevan.gamble.box.utility.ResourceUtil;
import com.xiaochen.progressroundbutton.AnimDownloadProgressButton;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DownloadItemAdapter extends BaseAdapter {
    private Context context;
    private List<HashMap<String,String>> list;

    class ViewHolder{
        ImageView iv_icon;
        TextView tv_gameName;
        AnimDownloadProgressButton animDownloadProgressButton;
    }

    public DownloadItemAdapter(Context context, List<HashMap<String,String>> list){
        this.context=context;
        this.list=list;
    }

    @Override
    public int getCount() {
        if(list==null)
            return 0;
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
        final HashMap<String,String> info=list.get(position);

        final View itemView;
        ViewHolder holder;
        if (convertView==null){//如果没有可重复使用的View,则加载Layout文件
            itemView= LayoutInflater.from(context).inflate(ResourceUtil.getInstance().getResLayoutByName("gamble_item_download"), null);//自定义子项布局文件
            holder=new ViewHolder();
            //获取每个子项的组件
            holder.iv_icon=itemView.findViewById(ResourceUtil.getInstance().getResIDByName("iv_icon"));
            holder.tv_gameName=itemView.findViewById(ResourceUtil.getInstance().getResIDByName("tv_game_name"));
            holder.animDownloadProgressButton=itemView.findViewById(ResourceUtil.getInstance().getResIDByName("btn_progress"));
            itemView.setTag(holder);
        }else{
            itemView=convertView;
            holder=(ViewHolder) itemView.getTag();
        }

        //游戏图标
        Glide.with(context).load(info.get("Icon")).into(holder.iv_icon);
        //游戏名称
        holder.tv_gameName.setText(info.get("GameName"));

        holder.animDownloadProgressButton.setTextSize(25);
        //复用的行先清掉上一个游戏的状态和点击事件
        holder.animDownloadProgressButton.setState(0);
        holder.animDownloadProgressButton.setOnClickListener(null);
        //根据游戏下载状态设置
        switch (DownloadStatusUtil.getInstance().checkGameStatusByGameID(info.get("GameID"))){
            // Status 3 is the download case. The click repacks the row map into the JSON keys
            // downloadAPK reads, and switches the button to DOWNLOADING before the download
            // starts.
            case 3:
                holder.animDownloadProgressButton.setCurrentText("下载");
                holder.animDownloadProgressButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //点击下载
                        try{
                            JSONObject jsonObject=new JSONObject();
                            jsonObject.put("id",info.get("GameID"));
                            jsonObject.put("gamename",info.get("GameName"));
                            jsonObject.put("package_name",info.get("PackageName"));
                            jsonObject.put("gameurl",info.get("DownloadURL"));
                            jsonObject.put("icon",info.get("Icon"));
                            jsonObject.put("apkDownloadName",info.get("ApkDownloadName"));

                            LogUtil.e("GambleBox_Common","点击下载: "+jsonObject.toString());

                            //下载
                            holder.animDownloadProgressButton.setState(AnimDownloadProgressButton.DOWNLOADING);
                            DownloadUtil downloadUtil=new DownloadUtil(context);
                            downloadUtil.downloadAPK(jsonObject.toString());
                        }catch (Exception e){
                            // A failure while building the JSON or starting the download is only
                            // logged, and the button keeps the DOWNLOADING state set before the
                            // call.
                            LogUtil.e("GambleBox_Common","点击下载失败: "+e.toString());
                        }
                    }
                });
                break;
            // Status 1 installs the already-downloaded file named by ApkDownloadName for this game
            // ID.
            case 1:
                holder.animDownloadProgressButton.setCurrentText("开始安装");
                holder.animDownloadProgressButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            DownloadStatusUtil.getInstance().installAPK(info.get("ApkDownloadName"),info.get("GameID"));
                        }catch (Exception e){
                            LogUtil.e("GambleBox_Common",e.toString());
                        }
                    }
                });
                break;
            // Status 2 sets no click listener. The observer receives the whole row map so it can
            // follow this game's progress.
            case 2:
                holder.animDownloadProgressButton.setCurrentText("下载中");
                holder.animDownloadProgressButton.setState(AnimDownloadProgressButton.DOWNLOADING);
                //注册观察者
                DownloadStatusUtil.getInstance().registerObserver(info);
                break;
            // Status 0 launches the installed package. If the package has no launch intent, the
            // click does nothing.
            case 0:
                holder.animDownloadProgressButton.setCurrentText("打开游戏");
                holder.animDownloadProgressButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //打开游戏
                        PackageManager packageManager = context.getPackageManager();
                        Intent intent = packageManager.getLaunchIntentForPackage(info.get("PackageName"));
                        if (intent != null) {
                            context.startActivity(intent);
                        }
                    }
                });
                break;
        }
        //将下载按钮添加到列表中
        DownloadUtil.buttonList.put(info.get("GameID"),holder.animDownloadProgressButton);
        return itemView;
    }
}
