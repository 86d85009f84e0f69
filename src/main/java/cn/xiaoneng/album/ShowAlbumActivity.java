/*
 * Shows the images returned by CameraSelectView.queryImages in a four-column grid; tapping a cell
 * toggles its selection. The confirm button is enabled only while something is selected and shows
 * the count. Confirming sends each picked image as a picture message on a pool thread and closes
 * the screen. The images and selected lists are only changed on the UI thread, and the background
 * send gets its own copy.
 */
package cn.xiaoneng.album;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import cn.xiaoneng.album.cameraselect.bean.Image;
import cn.xiaoneng.base.NBaseActivity;
import cn.xiaoneng.chatuicore.NSDKMsgUtils;
import cn.xiaoneng.http.NtThreadPools;
import cn.xiaoneng.uiview.CameraSelectView;
import cn.xiaoneng.utils.imageutil.BitmapUtil;
import cn.xiaoneng.utils.imageutil.ImageShow;

import com.xiaoneng.xnchatui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册: 设备上所有图片的网格, 选中后确定逐张发送为图片消息
 */
public class ShowAlbumActivity extends NBaseActivity implements View.OnClickListener {

    private static final int COLUMNS = 4;

    private final List<Image> images = new ArrayList<>();
    private final List<Image> selected = new ArrayList<>();
    private Button confirmButton;
    private AlbumAdapter adapter;
    /**
     * This is the cell height in pixels, the screen width divided by 4; a 1080-pixel-wide screen
     * gives 270. It matches a column's width when the grid has no padding or spacing.
     */
    private int itemSize;

    @Override
    protected int initLayout() {
        return R.layout.nt_activity_show_album;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itemSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        findViewById(R.id.nt_mp_album_back).setOnClickListener(this);
        confirmButton = (Button) findViewById(R.id.nt_mp_album_confirm);
        confirmButton.setOnClickListener(this);
        GridView gridView = (GridView) findViewById(R.id.nt_mp_album_grid);
        gridView.setNumColumns(COLUMNS);
        gridView.setEmptyView(findViewById(R.id.nt_mp_album_empty));
        adapter = new AlbumAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Image image = images.get(position);
                // remove returns false when the image was not selected, so one tap selects it and
                // the next deselects it. Image has no equals, so entries match by identity.
                if (!selected.remove(image)) {
                    selected.add(image);
                }
                adapter.notifyDataSetChanged();
                updateConfirmButton();
            }
        });
        // Called before loading so the button starts disabled with the plain send text.
        updateConfirmButton();
        loadImages();
    }

    private void loadImages() {
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                // The query runs on a pool thread, and its result is handed back to the UI thread
                // before touching the lists.
                final List<Image> result = CameraSelectView.queryImages(getApplicationContext(), 0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        images.clear();
                        images.addAll(result);
                        // The selection is cleared on every load because the old Image objects are
                        // replaced, and identity matching would no longer find them.
                        selected.clear();
                        adapter.notifyDataSetChanged();
                        updateConfirmButton();
                    }
                });
            }
        });
    }

    private void updateConfirmButton() {
        int count = selected.size();
        confirmButton.setEnabled(count > 0);
        // With 3 selected the text is nt_mp_send_count formatted with 3; with none it is
        // nt_mp_send.
        confirmButton.setText(count > 0 ? getString(R.string.nt_mp_send_count, count) : getString(R.string.nt_mp_send));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.nt_mp_album_back) {
            finish();
        } else if (id == R.id.nt_mp_album_confirm) {
            sendSelected();
            // finish runs right after the send is queued; the sending continues on the pool thread
            // after the activity closes.
            finish();
        }
    }

    /**
     * 逐张发送, 缩略图 (长边160像素) 在后台生成, 生成不了就用原图
     */
    private void sendSelected() {
        // The copy is taken before clearing, so the background loop walks a list the UI thread no
        // longer changes, in the order the images were selected.
        final List<Image> picked = new ArrayList<>(selected);
        selected.clear();
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                for (Image image : picked) {
                    String thumb = BitmapUtil.getImageThumbnail(image.path, 160);
                    NSDKMsgUtils.getInstance().sendPicMsg(image.path, thumb != null ? thumb : image.path, 0);
                }
            }
        });
    }

    private class AlbumAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.nt_mp_item_picture, parent, false);
                // Only new cells get this fixed height and full column width; recycled cells keep
                // the params they already have.
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemSize));
            }
            Image image = images.get(position);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.nt_mp_item_image);
            CheckBox check = (CheckBox) convertView.findViewById(R.id.nt_mp_item_check);
            // Every bind loads the image again from its path, using a default placeholder and an
            // error drawable.
            ImageShow.getInstance(ShowAlbumActivity.this).DisplayImageNoPlace(image.path, null, imageView,
                    R.drawable.nt_pic_download_default, R.drawable.nt_mp_pic_error, 0);
            // The check state is set on every bind because a recycled cell still shows the
            // previous position's state.
            check.setChecked(selected.contains(image));
            return convertView;
        }
    }
}
