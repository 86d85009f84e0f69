/*
 * Callback whose setCustomUI supplies the View for custom goods UI.
 */
package cn.xiaoneng.api.inf.outer;

import android.view.View;

public interface CustomGoodsUICallback {

    View setCustomUI();

}
