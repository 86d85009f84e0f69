/*
 * Declares one-bit flags for layout attributes, so several can be combined into one int with
 * bitwise OR and tested with AND.
 */
package cn.xiaoneng.auto_layout.attr;

public interface Attrs {
    int WIDTH = 0x1;
    int HEIGHT = 0x1 << 1;
    int TEXTSIZE = 0x1 << 2;
    int PADDING = 0x1 << 3;
    int MARGIN = 0x1 << 4;
    int MARGIN_LEFT = 0x1 << 5;
    int MARGIN_TOP = 0x1 << 6;
    int MARGIN_RIGHT = 0x1 << 7;
    int MARGIN_BOTTOM = 0x1 << 8;
    int PADDING_LEFT = 0x1 << 9;
    int PADDING_TOP = 0x1 << 10;
    int PADDING_RIGHT = 0x1 << 11;
    int PADDING_BOTTOM = 0x1 << 12;
}
