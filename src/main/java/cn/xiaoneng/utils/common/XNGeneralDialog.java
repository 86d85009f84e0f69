/*
 * Builds a two-button confirm dialog: the message and both buttons are set on the dialog passed to
 * builder, which is then shown and returned.
 */
package cn.xiaoneng.utils.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 通用确认对话框: 一段提示, 确认与取消两个按钮
 */
public class XNGeneralDialog extends AlertDialog {

    public XNGeneralDialog(Context activity) {
        super(activity);
    }

    /**
     * 设置 dialog 的内容并显示; 按钮回调时传入按钮文字, 点击后对话框关闭
     */
    public XNGeneralDialog builder(XNGeneralDialog dialog, String message, final String confirmText,
                                   final String cancelText, final OnCustomDialogListener listener) {
        // builder configures its dialog argument, not the instance it is called on, so callers
        // pass the dialog they want shown.
        dialog.setMessage(message);
        dialog.setButton(BUTTON_POSITIVE, confirmText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Dismissing first means the listener runs with the dialog already closed; a null
                // listener makes the click throw.
                d.dismiss();
                listener.confirm(confirmText);
            }
        });
        dialog.setButton(BUTTON_NEGATIVE, cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
                listener.back(cancelText);
            }
        });
        dialog.show();
        return dialog;
    }

    public interface OnCustomDialogListener {
        void back(String name);

        void confirm(String name);
    }
}
