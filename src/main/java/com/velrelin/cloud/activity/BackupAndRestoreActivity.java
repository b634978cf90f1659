/*
 * Shows a three-item grid (photos, contacts, calendars) and opens the matching activity when an
 * item is tapped. getItems builds the list in a fixed order, and the click listener maps grid
 * positions 0, 1 and 2 to activities by that same order, so the two must be changed together.
 */
package com.velrelin.cloud.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.lib.CustomActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class BackupAndRestoreActivity extends CustomActivity {

    static final String TAG = "BackupAndRestoreActivity";

    private GridView gridview;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_backup_restore, true);
        setToolbarTitle(R.string.item_backup_restore);
    }

    @Override
    protected void initViews() {
        super.initViews();
        gridview = (GridView) findViewById(R.id.gridview);
        // The key array and the view id array pair up by index, so "item_image" fills
        // R.id.item_image and "item_text" fills R.id.item_text; the keys must match the ones used
        // in createItem.
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, getItems(), R.layout.gridview_item,
                new String[]{"item_image", "item_text"}, new int[]{R.id.item_image, R.id.item_text});
        gridview.setAdapter(simpleAdapter);
        gridview.setOnItemClickListener(new ItemClickListener());
    }

    private ArrayList<HashMap<String, Object>> getItems() {
        ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        items.add(createItem(R.drawable.icon_data_photo, R.string.item_photos));
        items.add(createItem(R.drawable.icon_data_contact, R.string.item_contacts));
        items.add(createItem(R.drawable.icon_data_calendar, R.string.item_calendars));
        return items;
    }

    /**
     * Each map stores the drawable id as an Integer and the already resolved string, which is what
     * SimpleAdapter binds to the image and text views.
     */
    private HashMap<String, Object> createItem(int imageId, int strId) {
        HashMap<String, Object> item = new HashMap<>();
        item.put("item_image", imageId);
        item.put("item_text", getString(strId));
        return item;
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Positions follow the order of getItems: 0 is photos, 1 is contacts, 2 is calendars;
            // any other position does nothing.
            switch (i) {
                case 0: {
                    IntentBuilder.startActivity(BackupAndRestoreActivity.this, PhotoAlbumActivity.class);
                    break;
                }
                case 1: {
                    IntentBuilder.startActivity(BackupAndRestoreActivity.this, ContactActivity.class);
                    break;
                }
                case 2: {
                    IntentBuilder.startActivity(BackupAndRestoreActivity.this, CalendarActivity.class);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
