/*
 * Center system row that turns one message into at most one of four displays: a logo image, a
 * queue text, a goods card (or a host view), or a plain tip. setData first hides every variant and
 * detaches any previous host view, then chooses by msgID, so a reused row does not keep the last
 * message's display. showGoods either installs the host callback's view or parses the content as
 * JSON into the built-in card, falling back to a tip when parsing fails.
 */
package cn.xiaoneng.newchatwindow.adapter.itemview;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import cn.xiaoneng.api.inf.outer.CustomGoodsUICallback;
import cn.xiaoneng.chatuicore.NSDKMsgUtils;
import cn.xiaoneng.utils.MD5Util;
import cn.xiaoneng.utils.common.XNExplorerActivity;
import cn.xiaoneng.utils.entity.NMsg;

import com.xiaoneng.xnchatui.R;

/**
 * 系统消息, 按 msgID 区分: logo 企业logo, queen 排队, goodsinfo 商品, 其他显示为居中的灰色提示
 */
public class NSystemMsgView extends ChatRowView {

    private final ImageView ivLogo;
    private final View llGoods;
    private final ImageView ivGoods;
    private final TextView tvGoodsName;
    private final TextView tvGoodsPrice;
    /** 宿主自定义的商品界面 */
    private View customGoods;

    public NSystemMsgView(Context context, MsgTools msgTools) {
        super(context, msgTools, CENTER, R.layout.nt_row_system);
        ivLogo = (ImageView) findViewById(R.id.nt_row_logo);
        llGoods = findViewById(R.id.nt_row_goods);
        ivGoods = (ImageView) findViewById(R.id.nt_row_goods_image);
        tvGoodsName = (TextView) findViewById(R.id.nt_row_goods_name);
        tvGoodsPrice = (TextView) findViewById(R.id.nt_row_goods_price);
    }

    /**
     * @return 要显示的View
     */
    public View setData(int headIcon, int position, NMsg msg) {
        bindFrame(headIcon, position, msg);
        ivLogo.setVisibility(GONE);
        llGoods.setVisibility(GONE);
        tvTip.setVisibility(GONE);
        // The host view is the only child this class adds at bind time, so removing it restores
        // the inflated layout.
        if (customGoods != null) {
            flContent.removeView(customGoods);
            customGoods = null;
        }
        String content = msg.msgContent == null ? "" : msg.msgContent;
        if ("logo".equals(msg.msgID)) {
            // An empty logo URL leaves the row with nothing visible apart from the time line.
            if (!TextUtils.isEmpty(content)) {
                ivLogo.setVisibility(VISIBLE);
                msgTools.loadPicture(2, msgTools.globalUtil.picthumbdir + MD5Util.encode(content) + ".jpg", content, ivLogo,
                        R.drawable.nt_pic_download_default);
            }
        } else if ("queen".equals(msg.msgID)) {
            // queueMsg@@leave@@giveup@@shownums@@position
            String[] parts = content.split("@@");
            // Example: "Waiting@@a@@b@@1@@3" splits into five parts, parts[3] is "1" and parts[4]
            // is "3", so the tip is "Waiting" plus a line with the position string for 3; fewer
            // than five parts or any other parts[3] shows only parts[0], and empty content gives
            // one empty part.
            String text = parts[0];
            if (parts.length > 4 && "1".equals(parts[3])) {
                text = text + "\n" + getResources().getString(R.string.nt_row_queue_position, parts[4]);
            }
            showTip(text);
        } else if ("goodsinfo".equals(msg.msgID)) {
            showGoods(content);
        } else {
            // Any other msgID shows the raw content as a tip.
            showTip(content);
        }
        // Always returns this row itself.
        return this;
    }

    private void showTip(String text) {
        tvTip.setVisibility(VISIBLE);
        tvTip.setText(text);
    }

    /**
     * 商品 {name, price, image, url}; 宿主设置了 CustomGoodsUICallback 时显示它的界面
     */
    private void showGoods(String content) {
        CustomGoodsUICallback callback = NSDKMsgUtils.getInstance()._customGoodsUICallback;
        // With a host callback its view replaces the built-in card entirely and the goods JSON is
        // never read; a null view leaves the row empty.
        if (callback != null) {
            View view = callback.setCustomUI();
            if (view != null) {
                // A view can have only one parent, so it is detached from its previous one before
                // being added here.
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                customGoods = view;
                flContent.addView(view);
            }
            return;
        }
        final JSONObject goods;
        try {
            // Content that is not a JSON object is shown as plain text instead.
            goods = new JSONObject(content);
        } catch (JSONException e) {
            showTip(content);
            return;
        }
        llGoods.setVisibility(VISIBLE);
        // optString yields empty strings for missing keys, so a partial object still produces a
        // card.
        tvGoodsName.setText(goods.optString("name"));
        tvGoodsPrice.setText(goods.optString("price"));
        String image = goods.optString("image");
        msgTools.loadPicture(2, msgTools.globalUtil.picthumbdir + MD5Util.encode(image) + ".jpg", image, ivGoods,
                R.drawable.nt_pic_download_default);
        llGoods.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The url is read at click time; without one the click does nothing, otherwise it
                // opens in XNExplorerActivity under the urlintextmsg extra.
                String url = goods.optString("url");
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                Intent intent = new Intent(getContext(), XNExplorerActivity.class);
                intent.putExtra("urlintextmsg", url);
                getContext().startActivity(intent);
            }
        });
    }
}
