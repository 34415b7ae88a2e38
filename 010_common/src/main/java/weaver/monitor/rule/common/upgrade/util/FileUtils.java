/*
 * The upgrade utilities' FileUtils: the same static copy methods as commons-io FileUtils
 * (copyDirectory with a filter and preserveFileDate, copyFileToDirectory), inherited unchanged.
 */
package weaver.monitor.rule.common.upgrade.util;

public class FileUtils extends org.apache.commons.io.FileUtils {
}
