package weaver.monitor.robot.e10.systemMigration.service;

import java.io.File;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.http.HttpRequest;
import weaver.monitor.robot.e10.util.SystemMigrationLogger;

/**
 * 迁移中的 Elasticsearch：按索引导出 mapping 与数据（_search），打成 migration/uuid/es.zip
 */
public class ElasticSearchService {

    public static String handlerDocker(String migrationUuid, String url) {
        File dir = new File(ZipFolderService.MIGRATION_DIR + File.separator + migrationUuid, "es");
        try {
            FileUtil.del(dir);
            dir.mkdirs();
            String mapping = HttpRequest.get(url + "/_mapping").timeout(30000).execute().body();
            JSONObject indices = JSON.parseObject(mapping);
            for (String index : indices.keySet()) {
                if (index.startsWith(".")) {
                    continue;
                }
                FileUtil.writeUtf8String(indices.getJSONObject(index).toJSONString(), new File(dir, index + "_mapping.json"));
                String data = HttpRequest.get(url + "/" + index + "/_search?size=10000&scroll=1m").timeout(60000).execute().body();
                data = fetchAllHits(url, data);
                FileUtil.writeUtf8String(data, new File(dir, index + "_data.json"));
            }
            File zip = new File(dir.getParentFile(), "es.zip");
            ZipUtil.zip(dir.getAbsolutePath(), zip.getAbsolutePath(), true);
            return zip.getAbsolutePath();
        } catch (Exception e) {
            SystemMigrationLogger.info("导出ES数据失败:" + e);
            return null;
        }
    }

    private static String fetchAllHits(String url, String firstPage) {
        JSONObject result = JSON.parseObject(firstPage);
        String scrollId = result.getString("_scroll_id");
        JSONObject hits = result.getJSONObject("hits");
        if (scrollId == null || hits == null || hits.getJSONArray("hits") == null) {
            return firstPage;
        }
        JSONArray all = hits.getJSONArray("hits");
        JSONArray page = all;
        while (scrollId != null && page != null && !page.isEmpty()) {
            JSONObject body = new JSONObject();
            body.put("scroll", "1m");
            body.put("scroll_id", scrollId);
            JSONObject next = JSON.parseObject(HttpRequest.post(url + "/_search/scroll")
                    .body(body.toJSONString(), "application/json").timeout(60000).execute().body());
            JSONObject nextHits = next.getJSONObject("hits");
            if (nextHits == null) {
                throw new IllegalStateException("scroll failed: " + next.toJSONString());
            }
            scrollId = next.getString("_scroll_id");
            page = nextHits.getJSONArray("hits");
            if (page != null) {
                all.addAll(page);
            }
        }
        if (scrollId != null) {
            JSONObject clear = new JSONObject();
            clear.put("scroll_id", scrollId);
            HttpRequest.delete(url + "/_search/scroll").body(clear.toJSONString(), "application/json").timeout(30000).execute();
        }
        result.remove("_scroll_id");
        return result.toJSONString();
    }
}
