/*
 * Full-screen image viewer driven by intent extras. getExtra reads the local path, source URL,
 * extension and name, treating blank or "unknown" values as missing. When only a source is given,
 * the local path is derived from the MD5 of the source under picdir. ImageShow then displays the
 * local file or loads the source into it. A tap on the image finishes the activity.
 */
package cn.xiaoneng.picture;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.xiaoneng.base.NBaseActivity;
import cn.xiaoneng.utils.MD5Util;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.utils.imageutil.ImageShow;

import com.xiaoneng.xnchatui.R;

/**
 * 看大图: 本地文件存在就显示它, 否则把 picturesource 下载到本地路径再显示. 点一下或返回键关闭
 */
public class ShowPictureActivity extends NBaseActivity {

    private static final String UNKNOWN = "unknown";

    @Override
    protected int initLayout() {
        return R.layout.nt_activity_show_picture;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String local = getExtra("picturelocal");
        String source = getExtra("picturesource");
        String extension = getExtra("pictureextension");
        String picName = getExtra("picName");

        ImageView imageView = (ImageView) findViewById(R.id.nt_mp_picture_image);
        imageView.setContentDescription(picName);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (local == null && source != null) {
            // 没有本地路径时按网络地址命名, 与消息列表的图片缓存同名
            local = GlobalUtilFactory.getGlobalUtil().picdir + MD5Util.encode(source) + "." + (extension != null ? extension : "jpg");
        }
        // Reached only when both local and source are missing; the error drawable is shown and no
        // load is started.
        if (local == null) {
            imageView.setImageResource(R.drawable.nt_mp_pic_error);
            return;
        }
        ImageShow.getInstance(this).DisplayImageNoPlace(local, source, imageView,
                R.drawable.nt_pic_download_default, R.drawable.nt_mp_pic_error, 0);
    }

    /**
     * 没有或为 "unknown" 时为 null
     */
    private String getExtra(String name) {
        String value = getIntent().getStringExtra(name);
        // Trimmed-empty strings and the literal "unknown" both map to null, so callers may use
        // either to mean absent.
        return value == null || value.trim().length() == 0 || UNKNOWN.equals(value) ? null : value;
    }
}
