package weaver.monitor.rule.common.ui.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 双因素认证(TOTP)请求/返回对象
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SecretDTO {
    /** 验证码 / 开关值 */
    private String code;
    private String username;
    private String secretKey;
    /** otpauth 地址 */
    private String url;
}
