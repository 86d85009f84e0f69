/*
 * Plain holder for one summary node, filled by SettingsManager.parseSummaryJson with children kept
 * as raw JSON text.
 */
package cn.xiaoneng.settings;

/**
 * 会话总结的一项, children 为下级各项的JSON数组串
 */
public class NConversationSummary {
    public String summaryid;
    public String content;
    public String children;
}
