/*
 * ImageView subclass for avatars in message rows; it only forwards two constructors and keeps
 * ImageView's behavior.
 */
package cn.xiaoneng.uiview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 消息行里的头像
 */
public class XNCustomImageView extends ImageView {

    public XNCustomImageView(Context context) {
        super(context);
    }

    public XNCustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
