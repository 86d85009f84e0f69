/*
 * Immutable pair of a drawable resource id and the text code it stands for; the delete cell on
 * emoji pages uses an empty code.
 */
package cn.xiaoneng.emoji;

/**
 * 一个表情: id是图片的drawable id, character是文字中的代码, 如"[微笑]"
 */
public class ChatEmojiBody {

    private final int id;
    private final String character;

    public ChatEmojiBody(int id, String character) {
        this.id = id;
        this.character = character;
    }

    public int getId() {
        return id;
    }

    public String getCharacter() {
        return character;
    }
}
