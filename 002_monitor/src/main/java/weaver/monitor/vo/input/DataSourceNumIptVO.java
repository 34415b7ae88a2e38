package weaver.monitor.vo.input;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>系统设置的入参与出参VO</p>
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DataSourceNumIptVO implements Serializable {

    private Integer datasourceNum;

    private String agentUpgrade;

    private Boolean autoUpgrade;

    private Integer openStatus;

    private Integer temporaryUpDown;

    private Integer autoRestart;

    private Boolean h2ConsoleEnable;

    private Integer batchStartServerNum;

    private Boolean hostOpen;

    private List hostList;
}
