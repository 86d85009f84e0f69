/*
 * Static decoder that replaces each [e]hex[/e] tag in the text with the character for that code
 * point.
 */
package cn.xiaoneng.uiview;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 手机表情 (emoji) 在文字中写作 "[e]十六进制码点[/e]", 如 "[e]1f604[/e]";
 * decode把它们还原成表情字符
 */
public class NPhoneEmoji {

    /** 结束标记也接受JSON文字中转义的 "[\/e]" */
    private static final Pattern ESCAPE = Pattern.compile("\\[e\\]([0-9a-fA-F]{1,6})\\[\\\\?/e\\]");

    public static String decode(String text) {
        Matcher matcher = ESCAPE.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            // One to six hex digits always fit in an int. Example: "1f604" parses to 128516, which
            // is above 0xFFFF, so toChars returns a surrogate pair.
            int codePoint = Integer.parseInt(matcher.group(1), 16);
            // 不是有效码点的保持原样
            String replacement = Character.isValidCodePoint(codePoint)
                    ? new String(Character.toChars(codePoint)) : matcher.group();
            // quoteReplacement keeps a $ or \ in an unchanged tag from being read as a group
            // reference.
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
