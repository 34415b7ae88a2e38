package weaver.monitor.core;

/**
 * 规则记录：各规则包同在监控的类路径上，规则的类加载器即监控自身的类加载器
 */
public class RuleRecorder {

    private RuleRecorder() {
    }

    private static class RuleRecorderHolder {
        private static final RuleRecorder INSTANCE = new RuleRecorder();
    }

    public static RuleRecorder getInstance() {
        return RuleRecorderHolder.INSTANCE;
    }

    public RuleRecord getLatestRule(String ruleName) {
        return new RuleRecord(ruleName, RuleRecorder.class.getClassLoader());
    }

    public static class RuleRecord {
        private final String ruleName;
        private final ClassLoader ruleClassloader;

        public RuleRecord(String ruleName, ClassLoader ruleClassloader) {
            this.ruleName = ruleName;
            this.ruleClassloader = ruleClassloader;
        }

        public String getRuleName() {
            return ruleName;
        }

        public ClassLoader getRuleClassloader() {
            return ruleClassloader;
        }
    }
}
