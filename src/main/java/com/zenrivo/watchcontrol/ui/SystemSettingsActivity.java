/*
 * Row data is a list of maps with TEXT and IMAGE entries, bound by a SimpleAdapter into the
 * system_setting_item layout. The activity registers itself as the list's click listener, and
 * onItemClick maps the clicked position back to a screen.
 */
package com.zenrivo.watchcontrol.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.zenrivo.watchcontrol.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Menu with five fixed settings entries. Each row's position selects the activity opened in
 * onItemClick.
 */
public class SystemSettingsActivity extends CommonActivity implements
        AdapterView.OnItemClickListener {

    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_settings_layout);
        initView();
    }

    private void initView() {
        Map<String, Object> item;
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // froms and tos pair by index: TEXT fills R.id.sys_tv and IMAGE fills R.id.sys_iv. IMAGE
        // holds a drawable resource id as an Integer, which SimpleAdapter sets on the ImageView as
        // an image resource.
        String[] froms = new String[] { "TEXT", "IMAGE" };
        int[] tos = new int[] { R.id.sys_tv, R.id.sys_iv };
        // The count of 5 and the order of the cases must match the positions in onItemClick,
        // otherwise a row opens the wrong screen. The default case would add an empty map.
        for (int i = 0; i < 5; i++) {
            // A new map per row is required; reusing one map would make every row show the last
            // entry.
            item = new HashMap<String, Object>();
            switch (i) {
            case 0:
                item.put("TEXT",
                        getString(R.string.side_fold_account_settings));
                item.put("IMAGE",
                        R.drawable.ic_watch_setting_zhanghushezhi);
                break;
            case 1:
                item.put("TEXT",
                        getString(R.string.sys_setting_feedback));
                item.put("IMAGE",
                        R.drawable.ic_watch_setting_fankuiyijian);
                break;
            case 2:
                item.put("TEXT", getString(R.string.sys_setting_faq));
                item.put("IMAGE",
                        R.drawable.ic_watch_setting_chamgjianwenti);
                break;
            case 3:
                item.put("TEXT",
                        getString(R.string.watchcontrol_about_us));
                item.put("IMAGE",
                        R.drawable.ic_watch_setting_guanyuwomen);
                break;
            case 4:
                item.put("TEXT",
                        getString(R.string.watchcontrol_offline_map));
                item.put("IMAGE",
                        R.drawable.ic_watch_setting_lixianditu);
                break;
            default:
                break;
            }
            list.add(item);
        }
        // Each row is inflated from system_setting_item and filled from its map using the
        // froms/tos pairing.
        SimpleAdapter adapter = new SimpleAdapter(this, list,
                R.layout.system_setting_item, froms, tos);
        mListView = (ListView) findViewById(R.id.sys_lv);
        mListView.setAdapter(adapter);
        // Registering this activity routes clicks to onItemClick, which relies on the row order
        // built above.
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Positions follow the order the list was built in initView: account, feedback, FAQ, about
        // us, offline maps.
        switch (position) {
        case 0:
            startActivity(new Intent(this, AccountSettingActivity.class));
            break;
        case 1:
            startActivity(new Intent(this, FeedBackActivity.class));
            break;
        case 2:
            startActivity(new Intent(this, FAQActivity.class));
            break;
        case 3:
            startActivity(new Intent(this, AboutUsActivity.class));
            break;
        case 4:
            startActivity(new Intent(this, OfflineMapActivity.class));
            break;
        // With exactly five rows, only positions 0 to 4 occur, so this branch does nothing in
        // practice.
        default:
            break;
        }
    }

}
