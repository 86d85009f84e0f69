/*
 * Eager singleton that fetches agent-side site data over NtHttp. getSummarys turns the summary
 * array into NConversationSummary objects through parseSummaryJson, and getFastResponses returns
 * the raw responses array. Every call makes a fresh request, and I/O errors are logged and turned
 * into null.
 */
package cn.xiaoneng.settings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import cn.xiaoneng.http.NtHttp;
import cn.xiaoneng.network.utils.NLogger.NLogger;

/**
 * 客服端的站点数据: 会话总结, 快捷回复
 */
public class SettingsManager {

    private static final SettingsManager instance = new SettingsManager();

    public static SettingsManager getInstance() {
        return instance;
    }

    /**
     * 站点的会话总结树, 取不到或没有时为null
     */
    public List<NConversationSummary> getSummarys(String siteId) {
        try {
            JSONArray summaries = NtHttp.get("/summaries", "siteid", siteId).optJSONArray("summaries");
            // An empty array is folded into null, so callers only need to check for null, not for
            // an empty list.
            return summaries == null || summaries.length() == 0 ? null : parseSummaryJson(summaries);
        } catch (IOException e) {
            NLogger.t("会话总结").i("summaries not loaded: %s", e.getMessage());
            return null;
        }
    }

    /**
     * 站点的快捷回复 [{id, content}], 取不到时为null
     */
    public JSONArray getFastResponses(String siteId) {
        try {
            return NtHttp.get("/fastresponses", "siteid", siteId).optJSONArray("responses");
        } catch (IOException e) {
            NLogger.t("快捷回复").i("fast responses not loaded: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Converts only the top level into objects; each item's children array stays as its JSON
     * string, or null if absent. Entries that are not objects are skipped, so the list can be
     * shorter than the array. optString gives "" for a missing key.
     */
    public List<NConversationSummary> parseSummaryJson(JSONArray array) {
        List<NConversationSummary> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            NConversationSummary summary = new NConversationSummary();
            summary.summaryid = item.optString("summaryid");
            summary.content = item.optString("content");
            JSONArray children = item.optJSONArray("children");
            summary.children = children == null ? null : children.toString();
            list.add(summary);
        }
        return list;
    }
}
