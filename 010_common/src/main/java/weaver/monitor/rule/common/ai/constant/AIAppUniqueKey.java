package weaver.monitor.rule.common.ai.constant;

/**
 * AI 应用标识：发给 AI 服务的 appUniqueKey
 */
public class AIAppUniqueKey {
    /** 从自然语言中解析 IP / 网段 */
    public static final String SAAS_APPUNIQUEKEY_IPREQUEST = "ipRequest";
    /** 告警解决方案 */
    public static final String SAAS_APPUNIQUEKEY_AKARNSOLUTION = "akarnSolution";
}
