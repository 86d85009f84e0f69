/*
 * Receives the site's templates as a map from template id to template name.
 */
package cn.xiaoneng.manager.inf.outer;

import java.util.Map;

public interface NtalkerGetTemplateIdsCallbak {
    /**
     * 站点的模板: 模板id -> 模板名称
     */
    void onGetTemplateIds(Map<String, String> templateIds);
}
