package weaver.monitor.upgrade.infrastructure.convert;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.infrastructure.dataobject.ConfigVO;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileMapper;
import weaver.monitor.upgrade.microup.GCONSTUClient;

/**
 * 升级任务 -> 升级后某配置项的值。
 * 升级后的配置保存在 &lt;sqlExecuteRootPath&gt;public/configed/&lt;升级包编号&gt;/nacosFile/&lt;dataId&gt;。
 */
public class ConfigVOConvert {

    public static List<ConfigVO> convert(List<UpTaskDo> upTaskDoList, String key, String dataId) {
        List<ConfigVO> result = new ArrayList<>();
        if (upTaskDoList == null) {
            return result;
        }
        UpPackageFileMapper upPackageFileMapper = new UpPackageFileMapper();
        for (UpTaskDo upTaskDo : upTaskDoList) {
            ConfigVO configVO = new ConfigVO();
            configVO.setTaskId(upTaskDo.getTaskId());
            configVO.setUpdateTime(upTaskDo.getUpdateTime() == null ? upTaskDo.getCreateTime() : upTaskDo.getUpdateTime());
            configVO.setDataId(dataId);
            configVO.setKey(key);
            String lable = null;
            if (upTaskDo.getPgCodes() != null && !upTaskDo.getPgCodes().isEmpty()) {
                UpPackageFile pg = upPackageFileMapper.getByPgCodeInEm(upTaskDo.getPgCodes().split(",")[0]);
                if (pg != null) {
                    lable = pg.getLable();
                }
            }
            configVO.setLable(lable);
            if (lable != null) {
                File configFile = new File(GCONSTUClient.configedPath + lable + File.separator + "nacosFile" + File.separator + dataId);
                if (configFile.isFile()) {
                    configVO.setConfigPath(configFile.getAbsolutePath());
                    Properties properties = new Properties();
                    try (InputStreamReader reader = new InputStreamReader(new FileInputStream(configFile), StandardCharsets.UTF_8)) {
                        properties.load(reader);
                        configVO.setValue(properties.getProperty(key));
                    } catch (Exception e) {
                        configVO.setValue(null);
                    }
                }
            }
            result.add(configVO);
        }
        return result;
    }
}
