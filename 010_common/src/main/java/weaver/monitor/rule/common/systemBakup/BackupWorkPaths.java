/*
 * Chooses where a backup writes its temporary files: the caller's backup path on a backup node,
 * otherwise a fixed subfolder of the monitor root.
 */
package weaver.monitor.rule.common.systemBakup;

/**
 * Resolves the temporary work directory used for backups.
 */
public final class BackupWorkPaths {

    private BackupWorkPaths() {
    }

    /**
     * On a backup node the given backup path is used as is; otherwise
     * tempDir/ecology-backup under the monitor installation root.
     */
    public static String resolve(boolean backupNode, String backupPath, String monitorRoot) {
        if (backupNode) {
            return backupPath;
        }
        if (monitorRoot == null || monitorRoot.trim().isEmpty()) {
            throw new IllegalArgumentException("运维平台安装目录为空，无法确定备份临时目录");
        }
        // Backslashes become slashes, and a separator is added only when one is missing:
        // "D:\monitor\" gives "D:/monitor/tempDir/ecology-backup".
        String root = monitorRoot.replace('\\', '/');
        return root + (root.endsWith("/") ? "" : "/") + "tempDir/ecology-backup";
    }
}
