/*
 * Holds the state of one replace task as plain mutable data: operator and status fields,
 * per-source summaries, and lists of instances, targets and machine groups. Lombok's @Data
 * generates getters, setters, equals, hashCode and toString for the outer class and each nested
 * class. The nested types share fields such as physicalKey, machineId and sourceKey, but nothing
 * here checks that they match.
 */
package weaver.monitor.rule.common.ui.services.configcenter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import lombok.Data;

@Data
public class ConfigCenterReplaceTask {
  private String taskId;
  private String batchId;
  private String requestId;
  private String operator;
  private String operatorIp;
  private String status;
  private String message;
  private String bundlePath;
  private long createdAt;
  private long updatedAt;
  /**
   * LinkedHashMap keeps sources in insertion order when iterated; the collection fields start
   * empty rather than null, but the generated setters can still set them to null.
   */
  private Map<String, SourceSummary> sources = new LinkedHashMap<>();
  private List<Instance> instances = new ArrayList<>();
  private List<Target> targets = new ArrayList<>();
  private List<MachineGroup> machineGroups = new ArrayList<>();

  @Data
  public static class SourceSummary {
    private String sourceKey;
    private String digest;
    private int fileCount;
    private int directoryCount;
    private long totalBytes;
  }

  @Data
  public static class Instance {
    private String instanceId;
    private String serverName;
    private String machineId;
    private String ip;
    private String installPath;
    private String rawTargetPath;
    private String physicalKey;
    private String status;
    private String message;
  }

  @Data
  public static class Target {
    private String physicalKey;
    private String machineId;
    private String ip;
    private boolean local;
    private String canonicalPath;
    private String sourceKey;
    private List<String> instanceIds = new ArrayList<>();
    private List<String> serverNames = new ArrayList<>();
    private String status;
    private String message;
    private String backupPath;
    /**
     * The manifest maps have no default value, so they stay null until set.
     */
    private Map<String, Object> beforeManifest;
    private Map<String, Object> afterManifest;
    private Map<String, Object> rollbackManifest;
  }

  @Data
  public static class MachineGroup {
    private String machineId;
    private String ip;
    private boolean local;
    private String status;
    private String message;
    private List<String> physicalKeys = new ArrayList<>();
  }
}
