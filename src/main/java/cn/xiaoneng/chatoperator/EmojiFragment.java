/*
 * An emoji panel, 210 dp high. The emoji pages from XNEmotion each become one seven-column
 * GridView inside a ViewPager, with a row of dots marking the current page. Tapping an emoji
 * appends its span and a space to the input box given through setChatArguments. Tapping the delete
 * icon removes either a bracketed code or a single character before the cursor. mCurrentPageIndex,
 * kept current by the pager listener, picks which page adapter resolves a tap.
 */
package cn.xiaoneng.chatoperator;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.xiaoneng.emoji.ChatEmojiBody;
import cn.xiaoneng.emoji.EmojiAdapter;
import cn.xiaoneng.emoji.XNEmotion;
import cn.xiaoneng.funcplus.ViewPagerAdapter;

import com.xiaoneng.xnchatui.R;

import java.util.ArrayList;
import java.util.List;

public class EmojiFragment extends BaseChatExtensionFragment {
    private ViewPager                  mVpEmoji;
    private LinearLayout               mPageIndicator;
    /**
     * One inner list per pager page, in page order.
     */
    private List<List<ChatEmojiBody>> mEmojiData;
    private List<View>                 mEmojiPageList;
    /**
     * Index matches mEmojiPageList, so the current page index picks the adapter.
     */
    private List<EmojiAdapter>         mEmojiAdapterList;
    private int                        mCurrentPageIndex;

    @Override
    public int getContainerHeight() {
        return 210;
    }

    @Override protected void initCustomData(Bundle bundle) {
        // Called from onCreate via the base class.
        XNEmotion.getInstance().initEmotionFunction(mContext);
        mEmojiData = XNEmotion.getInstance().emojiLists;
    }

    @Override protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nt_chat_operator_fragment_emoji, container, false);
        mVpEmoji = (ViewPager) view.findViewById(R.id.vp_contains);
        mPageIndicator = (LinearLayout) view.findViewById(R.id.iv_image);
        return view;
    }

    @Override protected void initListener() { }

    @Override
    protected void initData() {
        // Pages are built before the pager gets its adapter, and the dots come last because they
        // depend on the page count.
        initEmojiData();
        initEmojiPager();
        initIndicator();
    }

    @Override protected void recycle() {
    }

    private void initEmojiData() {
        mEmojiPageList = new ArrayList<>();
        mEmojiAdapterList = new ArrayList<>();
        // Builds one GridView and one adapter per emoji page, all sharing the same click listener.
        for (int i = 0; i < mEmojiData.size(); i++) {
            GridView view = new GridView(mContext);
            EmojiAdapter adapter = new EmojiAdapter(mContext, mEmojiData.get(i));
            view.setAdapter(adapter);
            mEmojiAdapterList.add(adapter);
            view.setOnItemClickListener(faceOnItemClickListener);

            view.requestFocus();
            view.setNumColumns(7);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setHorizontalSpacing(2);
            view.setVerticalSpacing(12);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(0);
            view.setPadding(0, 14, 10, 0);
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);
            mEmojiPageList.add(view);
        }
    }

    private void initEmojiPager() {
        mVpEmoji.setAdapter(new ViewPagerAdapter(mEmojiPageList));
        mVpEmoji.addOnPageChangeListener(new ViewPager
            .SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                mCurrentPageIndex = position;
                updateIndicatorByPosition(position);
            }
        });
        mVpEmoji.setCurrentItem(0);

        // 设置预加载所有的Emoji
        mVpEmoji.setOffscreenPageLimit(mEmojiPageList.size());
    }

    private void initIndicator() {
        // With no pages or a single page, no dots are added.
        if (null == mEmojiPageList || mEmojiPageList.size() <= 1) {
            // 只有一页就不显示Indicator
            return;
        }
        mPageIndicator.removeAllViews();
        // Raw pixel sizes: each dot is 12 by 12 px with 12 px on each side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(12, 12);
        params.leftMargin = 12;
        params.rightMargin = 12;
        for (int i = 0; i < mEmojiPageList.size(); i++) {
            ImageView pointImage = new ImageView(mContext);
            mPageIndicator.addView(pointImage, params);
        }
        // Highlights the page that was current before the rebuild, which is 0 on first load.
        updateIndicatorByPosition(mCurrentPageIndex);
    }

    private void updateIndicatorByPosition(int currentIndex) {
        for (int i = 0; i < mPageIndicator.getChildCount(); i++) {
            ImageView point = (ImageView) mPageIndicator.getChildAt(i);
            // The current page's dot uses point_2 and all others use point_1.
            if (i == currentIndex) {
                point.setImageResource(R.drawable.nt_emoji_point_2);
            } else {
                point.setImageResource(R.drawable.nt_emoji_point_1);
            }
        }
    }

    private AdapterView.OnItemClickListener faceOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The position is relative to the tapped page, so the item is taken from the
                // adapter at mCurrentPageIndex.
                ChatEmojiBody nie = (ChatEmojiBody) mEmojiAdapterList.get(mCurrentPageIndex).getItem(position);
                // The delete key is recognised by its drawable id, not by its character.
                if (nie.getId() == R.drawable.nt_emoji_del_icon) {
                    /*回退*/
                    int selection = mEditTextToControl.getSelectionStart();
                    String text = mEditTextToControl.getText().toString().trim();
                    // With the cursor past the first character, the code either deletes from the
                    // last '[' up to the cursor when the tail compare matches, or deletes the one
                    // character before the cursor.
                    if (selection > 1) {
                        String tail = text.substring(selection - 2);
                        if ("]".equals(tail)) {
                            int start = text.lastIndexOf("[");
                            int end = selection;
                            mEditTextToControl.getText().delete(start, end);
                            return;
                        } else {
                            mEditTextToControl.getText().delete(selection - 1, selection);
                        }
                    }
                    // A cursor at 1 deletes the first character; at 0 nothing is deleted.
                    if (selection == 1) {//光标位置为1时删除第一个字符
                        mEditTextToControl.getText().delete(selection - 1, selection);
                    }
                }
                // Items with an empty character are not inserted; each inserted emoji is followed
                // by a space.
                if (!TextUtils.isEmpty(nie.getCharacter())) {
                    SpannableString spannableString = XNEmotion.addFace(mContext, nie.getId(), nie.getCharacter());
                    mEditTextToControl.append(spannableString);
                    mEditTextToControl.append(" ");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
