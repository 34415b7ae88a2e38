/*
 * Validates restore authorization codes. The current environment code and date code are taken from
 * EnvironmentAuthInfoGenerator, and AuthCodeSignatureVerifier is asked whether the code signs the
 * action "restore" with them. Every outcome, including exceptions, becomes a ValidationResult, so
 * callers never see a throw. ValidationResult carries a flag, a message and its creation time.
 */
package weaver.monitor.rule.common.util;

/**
 * 授权码验证器
 * 
 * 负责验证用户提供的授权码的有效性（签名验证）
 */
public class AuthCodeValidator {

    private static final String RESTORE_ACTION = "restore";
    private static volatile AuthCodeValidator instance;

    public static AuthCodeValidator getInstance() {
        if (instance == null) {
            synchronized (AuthCodeValidator.class) {
                if (instance == null) {
                    instance = new AuthCodeValidator();
                }
            }
        }
        return instance;
    }

    /**
     * 验证授权码
     * 
     * @param authCode
     *            用户输入的授权码
     * @return 验证结果
     */
    public ValidationResult validateAuthCode(String authCode) {
        try {
            if (authCode == null || authCode.trim().isEmpty()) {
                return ValidationResult.failure("授权码不能为空");
            }

            // The expected payload is rebuilt on every call, so a code only passes while the
            // generator yields the same environment and date codes the code was signed for.
            EnvironmentAuthInfoGenerator.EnvironmentAuthInfo currentAuthInfo =
                    EnvironmentAuthInfoGenerator.getInstance().generateAuthInfo();
            boolean valid = AuthCodeSignatureVerifier.getInstance().verify(
                    authCode,
                    RESTORE_ACTION,
                    currentAuthInfo.getEnvironmentCode(),
                    currentAuthInfo.getDateCode());

            if (valid) {
                LoggerUtil.writeInfoLog("Auth code validation successful");
                return ValidationResult.success("授权验证成功");
            }

            LoggerUtil.writeInfoLog("Auth code signature validation failed");
            return ValidationResult.failure("授权码无效或验签失败");

        } catch (IllegalStateException e) {
            LoggerUtil.writeErrorLog(e, "Auth code public key configuration error");
            return ValidationResult.failure("授权验证服务配置错误，请联系管理员");
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Auth code validation error");
            return ValidationResult.failure("验证过程出现错误");
        }
    }

    /**
     * 验证结果类
     */
    public static class ValidationResult {
        private final boolean success;
        private final String message;
        /**
         * Milliseconds since the epoch, taken when the result was created.
         */
        private final long timestamp;

        private ValidationResult(boolean success, String message) {
            this.success = success;
            this.message = message;
            this.timestamp = System.currentTimeMillis();
        }

        public static ValidationResult success(String message) {
            return new ValidationResult(true, message);
        }

        public static ValidationResult failure(String message) {
            return new ValidationResult(false, message);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public String toString() {
            return String.format("ValidationResult{success=%s, message='%s', timestamp=%d}",
                    success, message, timestamp);
        }
    }
}
