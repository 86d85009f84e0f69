package cn.xiaoneng.newchatwindow.adapter.itemview;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.xiaoneng.utils.entity.NMsg;

import com.xiaoneng.xnchatui.R;

/**
 * 自己的图片消息: 缩略图, 点击看大图
 */
public class RightImageView extends ChatRowView {

    public RightImageView(Context context, MsgTools msgTools) {
        super(context, msgTools, RIGHT, R.layout.nt_row_image);
        ivPicture = (ImageView) findViewById(R.id.nt_row_image);
    }

    public void setData(int headIcon, int position, NMsg msg) {
        bindFrame(headIcon, position, msg);
        String local = exists(msg.thumbPath) ? msg.thumbPath : msg.filePath;
        showPicture(ivPicture, local, TextUtils.isEmpty(msg.thumbUrl) ? msg.sourceUrl : msg.thumbUrl);
        msgTools.showBigPicture(ivPicture, msg);
    }
}
