/*
 * Loads the evaluation options for one site and template. Each getEvaluationConfigs call makes a
 * new NtHttp request and returns the options array, or null when the request fails with an I/O
 * error.
 */
package cn.xiaoneng.settings;

import org.json.JSONArray;

import java.io.IOException;

import cn.xiaoneng.http.NtHttp;
import cn.xiaoneng.network.utils.NLogger.NLogger;

/**
 * 站点(及模板)的评价选项
 */
public class NEvaluationConfig {

    private final String siteId;
    private final String templateId;

    public NEvaluationConfig(String siteId, String templateId) {
        this.siteId = siteId;
        this.templateId = templateId;
    }

    /**
     * 评价选项 [{value, text}], 取不到时为null
     */
    public JSONArray getEvaluationConfigs() {
        try {
            // optJSONArray also gives null when the reply has no options array, so callers cannot
            // tell that case from a failed request.
            return NtHttp.get("/evaluation", "siteid", siteId, "templateid", templateId).optJSONArray("options");
        } catch (IOException e) {
            NLogger.t("评价").i("evaluation options not loaded: %s", e.getMessage());
            return null;
        }
    }
}
