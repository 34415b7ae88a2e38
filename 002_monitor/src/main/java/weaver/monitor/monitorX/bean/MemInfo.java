package weaver.monitor.monitorX.bean;

import java.util.Map;

import lombok.Data;

/**
 * JVM 内存采样：S(幸存区)、E(Eden)、T(老年代)、P(永久代)、M(元空间) 的已提交/已使用量，GC 次数与耗时
 */
@Data
public class MemInfo {
    private long SCommitted;
    private long SUsed;
    private long ECommitted;
    private long EUsed;
    private long TCommitted;
    private long TUsed;
    private long PCommitted;
    private long PUsed;
    private long Mc;
    private long Mu;
    private long YGC;
    private long YGCT;
    private long FGC;
    private long FGCT;
    private long CurrentTime;

    /**
     * 由 e-cology 接口返回的 data（键同字段名）构造，缺失的键为 0
     */
    public static MemInfo mapToMemInfo(Map<String, String> map) {
        MemInfo memInfo = new MemInfo();
        memInfo.setSCommitted(toLong(map, "SCommitted"));
        memInfo.setSUsed(toLong(map, "SUsed"));
        memInfo.setECommitted(toLong(map, "ECommitted"));
        memInfo.setEUsed(toLong(map, "EUsed"));
        memInfo.setTCommitted(toLong(map, "TCommitted"));
        memInfo.setTUsed(toLong(map, "TUsed"));
        memInfo.setPCommitted(toLong(map, "PCommitted"));
        memInfo.setPUsed(toLong(map, "PUsed"));
        memInfo.setMc(toLong(map, "Mc"));
        memInfo.setMu(toLong(map, "Mu"));
        memInfo.setYGC(toLong(map, "YGC"));
        memInfo.setYGCT(toLong(map, "YGCT"));
        memInfo.setFGC(toLong(map, "FGC"));
        memInfo.setFGCT(toLong(map, "FGCT"));
        memInfo.setCurrentTime(toLong(map, "CurrentTime"));
        return memInfo;
    }

    private static long toLong(Map<String, ?> map, String key) {
        Object value = map.get(key);
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return 0;
        }
        return (long) Double.parseDouble(String.valueOf(value).trim());
    }
}
