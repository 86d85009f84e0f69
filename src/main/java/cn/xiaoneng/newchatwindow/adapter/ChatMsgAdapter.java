/*
 * Feeds a chat list with message views but shows only a window of the newest messages from the
 * list it was given. getCount caps the window size, getPosition maps each row to an index near the
 * end of the list, and getItemViewType picks a layout from each message's type and sender. getView
 * then builds or reuses the matching item view and hands each one the shared MsgTools, whose
 * refresh callback re-notifies this adapter. Text and hypermedia views are cached by message ID so
 * their content survives list refreshes. Every hypermedia WebView is collected so that destroy can
 * tear them down along with MsgTools.
 */
package cn.xiaoneng.newchatwindow.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.BaseAdapter;

import cn.xiaoneng.newchatwindow.adapter.bubble.BubbleTool;
import cn.xiaoneng.newchatwindow.adapter.itemview.CenterHyperMediaView;
import cn.xiaoneng.newchatwindow.adapter.itemview.LeftFileView;
import cn.xiaoneng.newchatwindow.adapter.itemview.LeftGifView;
import cn.xiaoneng.newchatwindow.adapter.itemview.LeftHyperMediaView;
import cn.xiaoneng.newchatwindow.adapter.itemview.LeftImageView;
import cn.xiaoneng.newchatwindow.adapter.itemview.LeftPreviewView;
import cn.xiaoneng.newchatwindow.adapter.itemview.LeftTextView;
import cn.xiaoneng.newchatwindow.adapter.itemview.LeftVoiceView;
import cn.xiaoneng.newchatwindow.adapter.itemview.MsgTools;
import cn.xiaoneng.newchatwindow.adapter.itemview.NSystemMsgView;
import cn.xiaoneng.newchatwindow.adapter.itemview.RightFileView;
import cn.xiaoneng.newchatwindow.adapter.itemview.RightGifView;
import cn.xiaoneng.newchatwindow.adapter.itemview.RightImageView;
import cn.xiaoneng.newchatwindow.adapter.itemview.RightTextView;
import cn.xiaoneng.newchatwindow.adapter.itemview.RightVideoView;
import cn.xiaoneng.newchatwindow.adapter.itemview.RightVoiceView;
import cn.xiaoneng.newchatwindow.adapter.itemview.UnknownView;
import cn.xiaoneng.uiview.XNListView;
import cn.xiaoneng.utils.NtLog;
import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;
import cn.xiaoneng.utils.entity.NMsg;

import com.xiaoneng.xnchatui.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class ChatMsgAdapter extends BaseAdapter {
	/**
	 * Row type codes returned by getItemViewType. The value -1 equals
	 * AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list does not recycle unknown rows. The values 6
	 * and 7 are not used.
	 */
	private final int UNKNOWN = -1;
	private final int LEFT_TEXT = 0;
	private final int RIGHT_TEXT = 1;
	private final int LEFT_PICTURE = 2;
	private final int RIGHT_PICTURE = 3;
	private final int LEFT_VOICE = 4;
	private final int RIGHT_VOICE = 5;
	private final int SYSTEM = 8;
	private final int LEFT_VIDEO = 9;
	private final int RIGHT_VIDEO = 10;
	private final int LEFT_GIF = 11;
	private final int RIGHT_GIF = 12;
	private final int LEFT_FILE = 13;
	private final int RIGHT_FILE = 14;
	private final int CENTER_HYPETEXT = 15;
	private final int LEFT_HYPETEXT = 16;
	//预测信息
	private final int LEFT_MSG_PREDICT = 17;

	/**
	 * The list passed to setData. It is held by reference and also handed to msgTools.refreshData,
	 * so later changes to it show on the next refresh.
	 */
	private List<NMsg> _coll;
	private Context _context;
	// 页面显示的消息条数(实际消息数)
	private int _displaymsgnum = 10; // 页面默认值为10
	// 页面需要显示的消息条数(设定的消息数)
	private int _setDisplaymsgnum = 14;
	/**
	 * Set only in the constructor. getView reads clientType and vistorIcon from it to choose the
	 * default avatars.
	 */
	private GlobalUtil globalUtil;
	// 存储超媒体的map，key ：消息ID， value:超媒体的整个界面的VIew;
	private Map<String, View> hyper2map = new HashMap<String, View>(20);

	// 语音播放时候的工具类
	private final MsgTools msgTools;
	/**
	 * Text item views cached by message ID. A text row is rebuilt only when its message has no
	 * entry here, so a refresh reuses the view that already shows that message.
	 */
	LinkedHashMap<String, View> rightTexts = new LinkedHashMap<String, View>();
	LinkedHashMap<String, View> leftTexts = new LinkedHashMap<>();
    /**
     * Bubble views set through setLeftBubble and setRightBubble and passed to each text view. The
     * boolean passed with them is true for a newly built view and false for a reused one.
     */
    private LeftTextView leftBubble;
    private RightTextView rightBubble;

	/**
	 * Every hypermedia WebView this adapter created. destroy() tears them down; other adapter
	 * instances keep theirs.
	 */
	public List<WebView> webViews = new ArrayList<WebView>();

	/**
	 * The last XNListView seen as getView's parent. Text views receive it in setData, so it stays
	 * null until getView first runs with that kind of parent.
	 */
	private XNListView listView;

	/**
	 * globalUtil stays null when context is null. The MsgTools listener lets an item view ask this
	 * adapter to redraw the whole list.
	 */
	public ChatMsgAdapter(Context context) {
		_context = context;
		if (_context != null)
			globalUtil = GlobalUtilFactory.getGlobalUtil();

		msgTools = new MsgTools(_context);
		msgTools.setOnToolListener(new MsgTools.OnToolListener() {

			@Override
			public void T_NotifyDataSetChanged() {
				ChatMsgAdapter.this.notifyDataSetChanged();
			}
		});
	}

	/**
	 * msgTools is refreshed before notifyDataSetChanged, so the item views rebuilt by that
	 * notification see the new list.
	 */
	public void setData(List<NMsg> listmsg) {
		_coll = listmsg;
		msgTools.refreshData(_coll);
		notifyDataSetChanged();
	}

	// 取这页的消息第一个在总消息数组的位置
	public int getPosition(int position) {
		// Offsets a row into the tail of _coll using _displaymsgnum as last computed by
		// getShowMsgNum. For example, with 30 messages and 14 shown, row 0 maps to index 16 and
		// row 13 maps to index 29, the last message.
		if (_coll != null)
			return _coll.size() - _displaymsgnum + position;
		else
			return 0;
	}

	// 设置页面显示的消息
	public void setShowMsgNum(int setdisplaymsgnum) {
		// This takes effect only on the next getShowMsgNum call, which clamps it to the list size.
		_setDisplaymsgnum = setdisplaymsgnum;
	}

	// 获取当前页面显示的消息
	public int getShowMsgNum() {
		// Clamps the requested count to the list size and stores the result for getPosition. For
		// example, 14 requested with 5 messages gives 5, so the rows map to indices 0 to 4.
		if (_coll == null) {
			return 0;
		} else {
			if (_setDisplaymsgnum <= _coll.size()) {
				_displaymsgnum = _setDisplaymsgnum;
			} else {
				_displaymsgnum = _coll.size();
			}
			return _displaymsgnum;
		}
	}


	public int getCount() {
		// The row count is the clamped window, not the size of the whole list.
		return getShowMsgNum();
	}

	public Object getItem(int position) {
		// Returns null only when no list has been set; otherwise it indexes through getPosition.
		if (_coll != null)
			return _coll.get(getPosition(position));
		else
			return null;
	}

	public long getItemId(int position) {
		// The id is the absolute index in _coll, so it shifts whenever messages are appended.
		return getPosition(position);
	}


    /**
     * Holds the type from the most recent getItemViewType call. getView switches on this field
     * rather than recomputing it, so it depends on the list asking for a row's type before it asks
     * for that row's view.
     */
    private int UIType = -1;
	@Override
	public int getItemViewType(int position) {
        // Computes the type from the message at the mapped index and stores it for getView.
        UIType = getMsgShowTpye(_coll, getPosition(position));
		return UIType;
	}

	@Override
	public int getViewTypeCount() {
		// The type codes run from 0 to 17, so 18 slots cover every non-negative code that is
		// returned.
		return 18;
	}

    @SuppressLint("JavascriptInterface")
    @SuppressWarnings("SpellCheckingInspection")
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any exception thrown while building a row falls to the catch below, which returns the
		// recycled view or a new UnknownView.
		try {
			if (parent instanceof XNListView) {
				listView = (XNListView) parent;
			}

			// Default avatar resources. A clientType of 2 or 1 selects different drawables, and
			// for 1 the left avatar uses vistorIcon when that value is non-zero. Any other
			// clientType leaves both values at 0.
			int leftdefaultheadiconid = 0;
			int rightdefaultheadiconid = 0;
			// 客户端为移动版则用移动头像，默认用网页头像
			if (globalUtil.clientType == 2) {
				leftdefaultheadiconid = R.drawable.nt_icon_portait_kefu_default;
				rightdefaultheadiconid = R.drawable.nt_icon_usericon_default;
			} else if (globalUtil.clientType == 1) {
				if (globalUtil.vistorIcon != 0) {
					leftdefaultheadiconid = globalUtil.vistorIcon;
				} else {
					leftdefaultheadiconid = R.drawable.nt_icon_web_light;
				}
				rightdefaultheadiconid = R.drawable.nt_icon_usericon_default;
			}

			int _position = getPosition(position);
			NMsg entity = _coll.get(_position);
			NtLog.i_logic(new String[] { "UI加载 ## UIType=" + UIType + ";msgType=" + entity.msgType + ";superMsgType=" + entity.superMsgType + ";msgContent=" + entity.msgContent + ";_position=" + _position });
			// LEFT_VIDEO and UNKNOWN both render as UnknownView with the right-side default
			// avatar. The hypertext and predict branches ignore the avatars, and LEFT_HYPETEXT
			// receives the row position rather than the message index.
			switch (UIType) {
				case LEFT_VIDEO:
				case UNKNOWN:
                    convertView = instantiateUnKnown(convertView, rightdefaultheadiconid, _position, entity);
                    break;
                case LEFT_FILE:
                    convertView = instantiateLeftFile(convertView, leftdefaultheadiconid, _position, entity);
                    break;
                case RIGHT_FILE:
                    convertView = instantiateRightFile(convertView, rightdefaultheadiconid, _position, entity);
                    break;
                case LEFT_TEXT:
                    convertView = instantiateLeftText(convertView, leftdefaultheadiconid, _position, entity);
                    break;
                case RIGHT_TEXT:
                    convertView = instantiateRightText(convertView, rightdefaultheadiconid, _position, entity);
                    break;
                case LEFT_PICTURE:
                    convertView = instantiateLeftPicture(convertView, leftdefaultheadiconid, _position, entity);
                    break;
                case RIGHT_PICTURE:
                    convertView = instantiateRightPicture(convertView, rightdefaultheadiconid, _position, entity);
                    break;
                case LEFT_VOICE:
                    convertView = instantiateLeftVoice(convertView, leftdefaultheadiconid, _position, entity);
                    break;
                case RIGHT_VOICE:
                    convertView = instantiateRightVoice(convertView, rightdefaultheadiconid, _position, entity);
                    break;
                case SYSTEM:
                    convertView = instantiateSystemMsg(convertView, rightdefaultheadiconid, _position, entity);
                    break;
                case RIGHT_VIDEO:
                    convertView = instantiateRightVideo(convertView, rightdefaultheadiconid, _position, entity);
                    break;
                case LEFT_GIF:
                    convertView = instantiateLeftGif(convertView, leftdefaultheadiconid, _position, entity);
                    break;
                case RIGHT_GIF:
                    convertView =  instantiateRightGif(convertView, rightdefaultheadiconid, _position, entity);
                    break;
				case CENTER_HYPETEXT:
					convertView = instantiateCenterHypetext(convertView, rightdefaultheadiconid, _position, entity);
					break;
				case LEFT_HYPETEXT:
					convertView = instantiateLeftHypetext(convertView, position, _position, entity);
					break;
				case LEFT_MSG_PREDICT:
					convertView = instaniateMsgPredict(convertView);
					break;

				default:
					break;
			}
			// Marks the message as rendered once its view is built.
			entity.isNewMsg = false;
			return convertView;
		} catch (Exception e) {
			if (convertView == null) {
				convertView = new UnknownView(_context, msgTools);
			}
			e.printStackTrace();
			return convertView;
		}
	}

    private View instantiateUnKnown(View convertView, int rightdefaultheadiconid, int position, NMsg msg) {
        // The picture, GIF, voice, file, video and system builders follow the same pattern. A
        // recycled view is reused only when it is already of the right class, otherwise a new one
        // is made, and setData refills it in either case.
        if (convertView == null || !(convertView instanceof UnknownView)) {
            convertView = new UnknownView(_context, msgTools);
        }
        UnknownView unknownView = (UnknownView) convertView;
        unknownView.setData(rightdefaultheadiconid, position, msg);
        return convertView;

    }

    private View instantiateLeftText(View convertView, int leftdefaultheadiconid, int _position, NMsg entity) {
        // When this message has a cached view, the cached view is returned instead of convertView,
        // so a text row keeps its own view even if the list offers another one. A new view is
        // built when nothing is cached or convertView is null. removeMoreView receives the cache
        // before the new entry is added.
        if (convertView == null || leftTexts.get(entity.msgID) == null) {
            convertView = new LeftTextView(_context, msgTools);
            msgTools.removeMoreView(leftTexts);
            LeftTextView leftTextView = (LeftTextView) convertView;
            leftTextView.setLeftBubble(leftBubble, true);
            leftTextView.setData(listView, leftdefaultheadiconid, _position, entity);
            leftTexts.put(entity.msgID, convertView);
            // The name is refreshed in both branches, so a reused view also shows the current
            // value.
            leftTextView.refreshKFName();

        } else {
            entity.isNewMsg = false;
            convertView = leftTexts.get(entity.msgID);
            LeftTextView leftTextView = (LeftTextView) convertView;
            leftTextView.setLeftBubble(leftBubble, false);
            leftTextView.refreshKFName();
        }
        return convertView;
    }

    /**
     * 自己的消息
     */
    private View instantiateRightText(View convertView, int rightdefaultheadiconid, int _position, NMsg entity) {

        // Works like instantiateLeftText, except that on reuse refreshStatus updates the cached
        // view from the entity instead of running setData again.
        if (convertView == null || rightTexts.get(entity.msgID) == null) {
            convertView = new RightTextView(_context, msgTools);
            msgTools.removeMoreView(rightTexts);
            RightTextView rightTextView = (RightTextView) convertView;
            rightTextView.setRightBubble(rightBubble, true);
            rightTextView.setData(listView, rightdefaultheadiconid, _position, entity);
            rightTexts.put(entity.msgID, convertView);
        } else {
            entity.isNewMsg = false;
            convertView = rightTexts.get(entity.msgID);
            RightTextView rightTextView = (RightTextView) convertView;
            rightTextView.setRightBubble(rightBubble, false);
            rightTextView.refreshStatus(entity);
        }
        return convertView;
    }

    /**
     * 预测信息
     *
     * @param convertView items拓展的view
     */
    private View instaniateMsgPredict(View convertView) {
        // Predict rows take no message data, so setData is called with no arguments.
        if (convertView == null || !(convertView instanceof LeftPreviewView)) {
            convertView = new LeftPreviewView(_context,msgTools);
        }
        LeftPreviewView predict = (LeftPreviewView) convertView;
        predict.setData();
        return convertView;
    }

    /**
     * 自己视频消息
     */
    private View instantiateRightVideo(View convertView, int rightdefaultheadiconid, int position, NMsg msg) {

        if (convertView == null || !(convertView instanceof RightVideoView)) {
            convertView = new RightVideoView(_context, msgTools);
        }
        RightVideoView rightVideoView = (RightVideoView) convertView;
        rightVideoView.setData(rightdefaultheadiconid, position, msg);
        return convertView;
    }

    /**
     * 对方图片消息
     */
    private View instantiateLeftPicture(View convertView, int leftdefaultheadiconid, int position, NMsg msg) {

        if (convertView == null || !(convertView instanceof LeftImageView)) {
            convertView = new LeftImageView(_context, msgTools);
        }
        LeftImageView leftImageView = (LeftImageView) convertView;
        leftImageView.setData(leftdefaultheadiconid, position, msg);
        return convertView;
    }

    /**
     * 自己图片消息
     */
    private View instantiateRightPicture(View convertView, int rightdefaultheadiconid, int position, NMsg msg) {

        if (convertView == null || !(convertView instanceof RightImageView)) {
            convertView = new RightImageView(_context, msgTools);
        }
        RightImageView rightImageView = (RightImageView) convertView;
        rightImageView.setData(rightdefaultheadiconid, position, msg);
        return convertView;
    }

    /**
     * 自己GIF
     */
    private View instantiateRightGif(View convertView, int rightdefaultheadiconid, int position, NMsg msg) {

        if (convertView == null || !(convertView instanceof RightGifView)) {
            convertView = new RightGifView(_context, msgTools);
        }
        RightGifView rightGifView = (RightGifView) convertView;
        rightGifView.setData(rightdefaultheadiconid, position, msg);
        return convertView;
    }

    /**
     * 对方GIF
     */
    private View instantiateLeftGif(View convertView, int leftdefaultheadiconid, int position, NMsg msg) {

        if (convertView == null || !(convertView instanceof LeftGifView)) {
            convertView = new LeftGifView(_context, msgTools);
        }
        LeftGifView leftGifView = (LeftGifView) convertView;
        leftGifView.setData(leftdefaultheadiconid, position, msg);
        return convertView;
    }

    /**
     * left超媒体<br>
     */
    private View instantiateLeftHypetext(View convertView, int position, int _position, NMsg entity) {
        NtLog.i_logic("超媒体test # hyperhtml!=null############" + position);
        // 保证刷新的时候不刷新webview、left超媒体View
        View lview = hyper2map.get(entity.msgID);
        // The cached view is used only when convertView is already a LeftHyperMediaView and the
        // message has a cache entry. Otherwise loadLeftWebView builds and caches a new view,
        // replacing any earlier entry for that ID.
        if (convertView == null || lview == null || !(convertView instanceof LeftHyperMediaView)) {
            convertView = loadLeftWebView(_position, entity);
        } else {
            NtLog.i_logic("超媒体test # hyperhtml!=null############convertView：" + convertView);
            convertView = lview;
        }
        return convertView;
    }

    /**
     * 加载左侧WebView，并把布局存入map中
     *
     * @param _position 在消息MAP的位置
     * @param entity    消息实例
     * @return 放有webView的View
     */
    @NonNull
    private View loadLeftWebView(int _position, NMsg entity) {
        // Each call creates a new view with its own WebView and adds that WebView to webViews, so
        // rebuilding the same message adds another entry there.
        LeftHyperMediaView leftHyperMediaView = new LeftHyperMediaView(_context, msgTools);
        leftHyperMediaView.setData(entity);
        hyper2map.put(entity.msgID, leftHyperMediaView);
        webViews.add(leftHyperMediaView.wv_left);
        NtLog.i_logic("超媒体的回收 ##  气泡内的_position=" + _position +";wv_center=" + leftHyperMediaView.wv_left);
        return leftHyperMediaView;
    }

    /**
     * center超媒体，先判断是否要存入hyper2map中，以及本次传入的消息是否就是之前缓存的消息
     */
    private View instantiateCenterHypetext(View convertView, int rightdefaultheadiconid, int _position, NMsg entity) {
        // 保证刷新的时候不刷新webview、center超媒体
        View centerview = hyper2map.get(entity.msgID);
        // Follows the same rule as the left hypermedia row, but checks for CenterHyperMediaView
        // and rebuilds through loadCenterWebview.
        if (convertView == null || centerview == null || !(convertView instanceof CenterHyperMediaView)) {
            // 中间超媒体
            convertView = loadCenterWebview(_position, entity);
        } else {
            convertView = centerview;
            NtLog.i_logic("超媒体测试，不是空；_position=" + _position + "convertView：" + ((CenterHyperMediaView) convertView).wv_center.getOriginalUrl());
        }
        return convertView;
    }

    /**
     * 加载CenterWebview，并把布局存入map中
     *
     * @param _position 在消息MAP的位置
     * @param entity    消息实例
     * @return 放有webView的View
     */
    @NonNull
    private View loadCenterWebview(int _position, NMsg entity) {
        CenterHyperMediaView centerHyperMediaView = new CenterHyperMediaView(_context, msgTools);
        centerHyperMediaView.setData(entity);
        hyper2map.put(entity.msgID, centerHyperMediaView);
        webViews.add(centerHyperMediaView.wv_center);
        NtLog.i_logic("超媒体的回收 ## 中间的_position=" + _position +";wv_center=" + centerHyperMediaView.wv_center);
        return centerHyperMediaView;
    }

    /**
     * 自己的文件消息
     */
    private View instantiateRightFile(View convertView, int rightdefaultheadiconid, int _position, NMsg entity) {
        if (convertView == null || !(convertView instanceof RightFileView)) {
            convertView = new RightFileView(_context, msgTools);
        }

        RightFileView rightFileView = (RightFileView) convertView;
        rightFileView.setData(rightdefaultheadiconid, _position, entity);
        return convertView;
    }

    /**
     * 对方的文件消息
     */
    private View instantiateLeftFile(View convertView, int leftdefaultheadiconid, int _position, NMsg entity) {
        if (convertView == null || !(convertView instanceof LeftFileView)) {

            convertView = new LeftFileView(_context, msgTools);
        }
        LeftFileView leftFileView = (LeftFileView) convertView;
        leftFileView.setData(leftdefaultheadiconid, _position, entity);

        return convertView;
    }

    private View instantiateSystemMsg(View convertView, int rightdefaultheadiconid, int position, NMsg msg) {
        if (convertView == null || !(convertView instanceof NSystemMsgView)) {
            convertView = new NSystemMsgView(_context, msgTools);
        }
        NSystemMsgView nSystemMsgView = (NSystemMsgView) convertView;
        // Uses the view returned by NSystemMsgView.setData, which may differ from the view it was
        // called on.
        convertView = nSystemMsgView.setData(rightdefaultheadiconid, position, msg);
        return convertView;
    }

    private View instantiateRightVoice(View convertView, int rightdefaultheadiconid, int position, NMsg msg) {

        if (convertView == null || !(convertView instanceof RightVoiceView)) {
            convertView = new RightVoiceView(_context, msgTools);
        }
        RightVoiceView rightVoiceView = (RightVoiceView) convertView;
        rightVoiceView.setData(rightdefaultheadiconid, position, msg);

        return convertView;
    }

    private View instantiateLeftVoice(View convertView, int leftdefaultheadiconid, int position, NMsg msg) {

        if (convertView == null || !(convertView instanceof LeftVoiceView)) {
            convertView = new LeftVoiceView(_context, msgTools);
        }
        LeftVoiceView leftVoiceView = (LeftVoiceView) convertView;
        leftVoiceView.setData(leftdefaultheadiconid, position, msg);

        return convertView;
    }

	private void recycleWebView(final ViewGroup parent, final WebView webView) {
	}

	/**
	 * 根据消息类型和发送方确定消息的显示类型
	 */
	private int getMsgShowTpye(List<NMsg> coll, int position) {

		// Maps msgType and superMsgType to a row code. For most message types a superMsgType of 1
		// selects the right-hand side.
		NMsg entity = coll.get(position);
		int UIType = UNKNOWN;
		int msgtype = entity.msgType;
		int usertype = entity.superMsgType;
		int hyperposition = entity.position;

		NtLog.i_logic("type类型，01,usertype=" + usertype + ";msgtype=" + msgtype + ";entity=" + entity);
		switch (msgtype) {
			case 11:
				if (usertype == 1) {
					// 自己发出的text消息
					UIType = RIGHT_TEXT;
				} else if (usertype == 0) {
					// 系统提示语消息
					UIType = SYSTEM;
				} else {
					// 收到的text消息
					UIType = LEFT_TEXT;
				}
				break;
			case 13:
				if (usertype == 1) {
					// 语音消息
					UIType = RIGHT_VOICE;
				} else {
					UIType = LEFT_VOICE;
				}
				break;
			case 12:
				if (usertype == 1) {

					UIType = RIGHT_PICTURE;
				} else {
					// 图片消息
					UIType = LEFT_PICTURE;
				}
				break;
			case 14:
				if (usertype == 1) {
					UIType = RIGHT_VIDEO;
				} else {
					UIType = LEFT_VIDEO;
				}

				break;
			case 17:
				// File messages need a superMsgType of 1 or 2; any other value leaves the row
				// UNKNOWN.
				if (usertype == 1) {

					UIType = RIGHT_FILE;
				} else if (usertype == 2) {
					UIType = LEFT_FILE;
				}

				break;
			// Hypermedia placement comes from entity.position: 0 places the row on the left and
			// any other value places it in the centre.
			case 15:
				// 超媒体消息
				if (hyperposition == 0) {
					UIType = LEFT_HYPETEXT;
				} else {
					UIType = CENTER_HYPETEXT;
				}

				break;
			// Selects the prediction row for any sender other than superMsgType 0, which the check
			// below overrides.
			case 10086:
				UIType = LEFT_MSG_PREDICT;
				break;
			default:
				UIType = UNKNOWN;
				break;
		}
		// A superMsgType of 0 overrides every msgType. For example, a msgType 12 image with
		// superMsgType 0 shows as SYSTEM.
		if (usertype == 0) {// 系统提示信息
			UIType = SYSTEM;
		}
		NtLog.i_logic("type类型，02,usertype=" + usertype + ";msgtype=" + msgtype + ";entity=" + entity);
		return UIType;
	}

	/**
	 * Stops MsgTools first, then destroys every WebView collected since this adapter was
	 * constructed.
	 */
	public void destroy() {
		if (getMsgTools() != null) {
			getMsgTools().destroy();
		}

		if (webViews != null) {
			for (WebView webView : webViews) {
				destroyWebview(webView);
			}
		}
	}

	@SuppressWarnings("SpellCheckingInspection")
	private void destroyWebview(WebView mWebView) {

		if (mWebView == null)
			return;
		// Detaches the WebView from its parent, then stops loading, disables JavaScript and clears
		// it, with destroy running last. Any Throwable from destroy is swallowed, so one failure
		// does not stop the loop in destroy().
		ViewParent parent = mWebView.getParent();
		if (parent != null) {
			((ViewGroup) parent).removeView(mWebView);// 从父View中移除WebView
		}
		mWebView.stopLoading();
		mWebView.getSettings().setJavaScriptEnabled(false); // 关闭javascrip脚本执行
		mWebView.clearHistory();
		mWebView.clearView();
		mWebView.removeAllViews();
		try {
			mWebView.destroy();
		} catch (Throwable ex) {

		}
	}



	public MsgTools getMsgTools() {
		return msgTools;
	}

	public void stopVoice() {
		msgTools.stopVoice();
	}

    public void setLeftBubble(LeftTextView leftBubble) {
        this.leftBubble = leftBubble;
    }

    public void setRightBubble(RightTextView rightBubble) {
        this.rightBubble = rightBubble;

    }

	/**
	 * Passed straight to msgTools; the adapter keeps no reference to it.
	 */
	public void setBubbleTool(BubbleTool bubbleTool) {
		msgTools.setBubbleTool(bubbleTool);
	}
}
