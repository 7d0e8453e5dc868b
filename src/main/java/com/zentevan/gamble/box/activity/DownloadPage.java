/*
 * Lists the games recorded as downloads. On create, and again on every resume, each stored
 * download entry is parsed from JSON into a flat map of string fields and handed to a new
 * DownloadItemAdapter, so the first showing builds the list twice. onResume registers this
 * activity with Logic before the rebuild. The back control just closes the screen.
 */
package com.zentevan.gamble.box.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zentevan.gamble.box.Adapters.DownloadItemAdapter;
import com.zentevan.gamble.box.Logic.Logic;
import com.zentevan.gamble.box.R;
import com.zentevan.gamble.box.utility.GSONUtil;
import com.zentevan.gamble.box.utility.LogUtil;
import com.zentevan.gamble.box.utility.ResourceUtil;
import com.zentevan.gamble.box.utility.SharePreferencesUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DownloadPage extends Activity {

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        // View IDs are looked up by name through ResourceUtil instead of the generated R ids.
        listView = findViewById(ResourceUtil.getInstance().getResIDByName("list_download"));
        findViewById(ResourceUtil.getInstance().getResIDByName("gamble_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        checkGameStatus();
    }

    //查看正在下载的游戏列表
    private void checkGameStatus() {
        HashMap<String,String> map_item;
        Map<String, Object> map_back;
        Map<String, ?> downloadInfo_all;

        List<HashMap<String,String>> games=new LinkedList<>();
        // Each key is taken as a game ID and each value must be a JSON string, since the loop
        // casts it to String.
        downloadInfo_all = SharePreferencesUtil.getAllDownloadInfo(this);
        LogUtil.e("GambleBox_Common", "获取全部下载信息: " + GSONUtil.convertToString(downloadInfo_all));
        //将原来存放在sharePreference中的游戏信息，按照游戏的不同主键，分别转为map格式并存放到数据源中
        for (String key : downloadInfo_all.keySet()) {
            //json转map
            map_back = GSONUtil.convertToMap((String) downloadInfo_all.get(key));

            //临时存放的数据容器
            map_item = new HashMap<>();
            // The stored GameIconUrl is exposed as Icon. A field absent from the JSON is put as
            // null, while a non-String value throws ClassCastException at its cast.
            map_item.put("Icon", (String) map_back.get("GameIconUrl"));
            // The game ID comes from the preference key, not from the JSON body.
            map_item.put("GameID", key);
            map_item.put("GameName", (String) map_back.get("GameName"));
            map_item.put("ApkDownloadName", (String) map_back.get("ApkDownloadName"));
            map_item.put("PackageName", (String) map_back.get("PackageName"));
            map_item.put("DownloadURL", (String) map_back.get("DownloadURL"));
            map_item.put("DownloadTaskID", (String) map_back.get("DownloadTaskID"));
            games.add(map_item);
        }

        // A new adapter replaces the old one each call, so the whole list is rebuilt rather than
        // updated.
        listView.setAdapter(new DownloadItemAdapter(this,games));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logic.getInstance().setActivity(this);
        checkGameStatus();
    }
}
