package weaver.monitor.config;

import org.apache.commons.lang3.Strings;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

/**
 * 登录：全部页面与接口需登录（表单登录 / HTTP Basic），账号取 spring.security.user.*
 */
@Configuration
public class SecurityConfig {

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        http.authorizeRequests().anyRequest().authenticated()
                .and().formLogin()
                .and().httpBasic()
                // 跨站页面发不出 JSON 请求体（需预检），控制台页面 fetch 的 JSON POST 不带令牌
                .and().csrf().ignoringRequestMatchers(request -> request.getHeader("Authorization") != null
                        || Strings.CI.startsWith(request.getContentType(), MediaType.APPLICATION_JSON_VALUE));
        return http.build();
    }
}
