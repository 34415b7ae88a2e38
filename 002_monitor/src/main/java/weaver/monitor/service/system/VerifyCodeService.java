package weaver.monitor.service.system;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.RandomUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.log.Logger;

/**
 * 危险操作的一次性验证码：generateKey 返回 verifyKey，验证码只写入服务端日志，
 * 操作人员从服务器日志中取得后随请求提交；5 分钟内有效，校验一次即作废。
 */
public class VerifyCodeService {
    private static final Logger logger = Logger.getLogger(VerifyCodeService.class);

    private static final long EXPIRE_MS = 5 * 60 * 1000L;

    private final Map<String, String[]> codes = new ConcurrentHashMap<>();

    private VerifyCodeService() {
    }

    private static class VerifyCodeServiceHolder {
        private static final VerifyCodeService INSTANCE = new VerifyCodeService();
    }

    public static VerifyCodeService getInstance() {
        return VerifyCodeServiceHolder.INSTANCE;
    }

    public Map<String, String> generateKey() {
        long now = System.currentTimeMillis();
        codes.entrySet().removeIf(e -> Long.parseLong(e.getValue()[1]) < now);
        String key = IdUtil.fastSimpleUUID();
        String code = RandomUtil.randomNumbers(6);
        codes.put(key, new String[]{code, String.valueOf(now + EXPIRE_MS)});
        logger.warn("控制台操作验证码 verifyKey={} code={} （5分钟内有效）", key, code);
        Map<String, String> result = new HashMap<>();
        result.put("verifyKey", key);
        result.put("msg", "验证码已写入监控服务日志，请查看后输入");
        return result;
    }

    public boolean verifyCode(String verifyKey, String verifyCode) {
        if (verifyKey == null || verifyCode == null) {
            return false;
        }
        String[] saved = codes.remove(verifyKey);
        if (saved == null || Long.parseLong(saved[1]) < System.currentTimeMillis()) {
            return false;
        }
        return saved[0].equals(verifyCode.trim());
    }
}
