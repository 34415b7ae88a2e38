/*
 * Request body for saving several configurations in one call, each item carrying an id plus
 * initial and maximum heap sizes as strings; Lombok generates the accessors, builders and
 * constructors.
 */
package weaver.monitor.vo.input;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>批量配置保存接口入参VO</p>
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class BatchConfigSaveVO implements Serializable {

    private List<ConfigItem> configs;

    /**
     * <p>配置项内部类</p>
     */
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ConfigItem implements Serializable {
        /**
         * 配置ID
         */
        private String id;

        /**
         * 初始堆内存
         */
        private String xms;

        /**
         * 最大堆内存
         */
        private String xmx;
    }
}
