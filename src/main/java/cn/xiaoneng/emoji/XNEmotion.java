/*
 * Maps bracketed text codes to emoji drawables. The parallel CODES and IDS arrays feed both the
 * lookup map built in the constructor and the panel pages built by initEmotionFunction, where each
 * page ends with a delete cell. getExpressionString overlays known codes in text with image spans,
 * addFace wraps a single code, and both size the image through faceDrawable.
 */
package cn.xiaoneng.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.xiaoneng.xnchatui.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情: 代码表, 表情面板的分页数据, 文字中的代码替换成图片
 */
public class XNEmotion {

    /** 每页20个表情, 最后一格是删除 */
    private static final int PAGE_SIZE = 20;

    /**
     * CODES and IDS are parallel arrays in which entry i of one pairs with entry i of the other,
     * so both must keep the same length and order.
     */
    private static final String[] CODES = {
            "[微笑]", "[撇嘴]", "[色]", "[发呆]", "[得意]", "[流泪]", "[害羞]", "[闭嘴]",
            "[睡]", "[大哭]", "[尴尬]", "[发怒]", "[调皮]", "[呲牙]", "[惊讶]", "[难过]",
            "[酷]", "[冷汗]", "[抓狂]", "[吐]", "[偷笑]", "[愉快]", "[白眼]", "[傲慢]"};

    private static final int[] IDS = {
            R.drawable.nt_emoji_01, R.drawable.nt_emoji_02, R.drawable.nt_emoji_03, R.drawable.nt_emoji_04,
            R.drawable.nt_emoji_05, R.drawable.nt_emoji_06, R.drawable.nt_emoji_07, R.drawable.nt_emoji_08,
            R.drawable.nt_emoji_09, R.drawable.nt_emoji_10, R.drawable.nt_emoji_11, R.drawable.nt_emoji_12,
            R.drawable.nt_emoji_13, R.drawable.nt_emoji_14, R.drawable.nt_emoji_15, R.drawable.nt_emoji_16,
            R.drawable.nt_emoji_17, R.drawable.nt_emoji_18, R.drawable.nt_emoji_19, R.drawable.nt_emoji_20,
            R.drawable.nt_emoji_21, R.drawable.nt_emoji_22, R.drawable.nt_emoji_23, R.drawable.nt_emoji_24};

    /** 方括号中的一个代码 */
    private static final Pattern CODE_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");

    private static XNEmotion instance;

    /** 表情面板的每一页 */
    public List<List<ChatEmojiBody>> emojiLists = new ArrayList<>();

    /**
     * Filled once in the constructor. A bracketed string that is not in CODES looks up as null and
     * is left as plain text.
     */
    private final Map<String, Integer> codeToId = new HashMap<>();

    private XNEmotion() {
        for (int i = 0; i < CODES.length; i++) {
            codeToId.put(CODES[i], IDS[i]);
        }
    }

    public static synchronized XNEmotion getInstance() {
        if (instance == null) {
            instance = new XNEmotion();
        }
        return instance;
    }

    /**
     * 生成表情分页; 代码表是固定的, 不需要context (EmojiFragment首次创建时传入的是null)
     */
    public void initEmotionFunction(Context context) {
        // Returns early once pages exist, so repeated calls do not append duplicate pages.
        if (!emojiLists.isEmpty()) {
            return;
        }
        List<ChatEmojiBody> page = null;
        for (int i = 0; i < CODES.length; i++) {
            // With 24 codes and pages of 20, indexes 0 to 19 form page one, which gets its delete
            // cell after index 19. Indexes 20 to 23 form page two, which gets its delete cell
            // after the last code. That gives 21 and 5 cells.
            if (i % PAGE_SIZE == 0) {
                page = new ArrayList<>();
                emojiLists.add(page);
            }
            page.add(new ChatEmojiBody(IDS[i], CODES[i]));
            if (i % PAGE_SIZE == PAGE_SIZE - 1 || i == CODES.length - 1) {
                page.add(new ChatEmojiBody(R.drawable.nt_emoji_del_icon, ""));
            }
        }
    }

    /**
     * 表情代码, 显示为图片 (与文字一样大)
     */
    public static SpannableString addFace(Context context, int drawableId, String character) {
        SpannableString face = new SpannableString(character);
        face.setSpan(new ImageSpan(faceDrawable(context, drawableId)), 0, character.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return face;
    }

    /**
     * 把文字中所有已知的表情代码显示为图片, 返回传入的同一个对象
     */
    public SpannableStringBuilder getExpressionString(Context context, SpannableStringBuilder text) {
        // Matching runs on a String copy, so span offsets refer to the unchanged builder. Nested
        // brackets are excluded; in "a[微笑]b" the match covers offsets 1 to 5.
        Matcher matcher = CODE_PATTERN.matcher(text.toString());
        while (matcher.find()) {
            Integer id = codeToId.get(matcher.group());
            if (id != null) {
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps the image from spreading over text inserted at
                // either edge.
                text.setSpan(new ImageSpan(faceDrawable(context, id)), matcher.start(), matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    private static Drawable faceDrawable(Context context, int drawableId) {
        Drawable drawable = context.getResources().getDrawable(drawableId);
        // Square bounds from the nt_op_emoji_size dimension set the drawn size, so the emoji keeps
        // that size regardless of the drawable's own dimensions.
        int size = context.getResources().getDimensionPixelSize(R.dimen.nt_op_emoji_size);
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }
}
