/*
 * Turns a timezone detection result into a dashboard popup warning: from builds a MainWarningVO
 * with a stable ID, a title and an HTML description. warningId hashes an identity into a
 * name-based UUID, so the same issue keeps the same ID from scan to scan. compact splits the
 * message into lines and pulls out a title. It then merges paired fields into combined lines and
 * keeps at most two lines as a summary, with the rest as details. The helpers all change the
 * caller's lists in place, so their order inside compact decides which lines reach the summary.
 */
package weaver.monitor.rule.common.ui.dashBoardCards;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.rule.common.commondetect.util.ScanForSystemIssues;
import weaver.monitor.rule.common.entity.ServerDetInfo;
import weaver.monitor.rule.common.mainWarning.vo.MainWarningVO;

final class TimezoneWarningPayload {
    /**
     * Matches a whole line made of a fixed prefix, a zone ID containing a slash, an alphabetic
     * abbreviation and a signed two-digit hour with optional colon before two minute digits; e.g.
     * "<prefix>Asia/Shanghai CST +0800" yields groups Asia/Shanghai, CST, +08 and 00.
     */
    private static final Pattern SERVER_OBSERVATION = Pattern.compile(
            "^\u5f53\u524d\uff1a([^ ]+/[^ ]+) ([A-Za-z]+) ([+-][0-9]{2}):?([0-9]{2})$");

    private TimezoneWarningPayload() {
    }

    /**
     * The caller's now becomes INFO_TIME, and contacts is left null.
     */
    static MainWarningVO from(ServerDetInfo warning, long now) {
        PopupText text = compact(warning);
        return MainWarningVO.builder()
                .ID(warningId(warning))
                .IP(warning.getIp())
                .warn_name(text.title)
                .EVENT_DESC(text.description)
                .contacts(null)
                .INFO_TIME(now)
                .build();
    }

    /**
     * A null message counts as empty. Without an IP, the trimmed lines starting with either config
     * prefix are joined and tagged "config:". If there are none, the whole message is tagged
     * "issue:", so any change to its text gives a new ID. With an IP, the tag depends on the
     * message's first prefix, and lines with the connection prefix are appended. nameUUIDFromBytes
     * is deterministic, and its lowercase form matches the pattern that
     * TimezoneWarningSnooze.delay checks.
     */
    static String warningId(ServerDetInfo warning) {
        String message = warning.getMsg() == null ? "" : warning.getMsg();
        String identity = warning.getIp();
        if (identity == null || identity.trim().isEmpty()) {
            List<String> configIdentity = new ArrayList<>();
            for (String line : message.split("\n")) {
                if (line.startsWith("\u914d\u7f6e\u6587\u4ef6\uff1a") || line.startsWith("\u914d\u7f6e\u9879\uff1a")) {
                    configIdentity.add(line.trim());
                }
            }
            identity = configIdentity.isEmpty() ? "issue:" + message : "config:" + String.join("\n", configIdentity);
        } else {
            identity = (message.startsWith("\u6570\u636e\u5e93IP\uff1a") ? "database:" : "server:") + identity;
            for (String line : message.split("\n")) {
                if (line.startsWith("\u8fde\u63a5\uff1a")) {
                    identity = identity + "\n" + line.trim();
                }
            }
        }
        return "timezone:" + UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8));
    }

    private static PopupText compact(ServerDetInfo warning) {
        String message = warning.getMsg() == null ? "" : warning.getMsg();
        // CRLF is normalized before splitting, and the fixed-size Arrays.asList view is copied
        // because lines are removed later.
        List<String> lines = new ArrayList<>(Arrays.asList(message.replace("\r\n", "\n").split("\n")));
        // Lines that only repeat this warning's own IP are dropped, since the IP travels in its
        // own field.
        lines.removeIf(entry -> entry.equals("\u670d\u52a1\u5668IP\uff1a" + warning.getIp())
                || entry.equals("\u6570\u636e\u5e93IP\uff1a" + warning.getIp()));
        // extractTitle removes the title line, so it must run before the first blank line is
        // located.
        String title = extractTitle(lines);
        // The first block runs up to the first blank line, or to the end if there is none.
        // Everything after it, minus blank lines, becomes trailing detail.
        int blockEnd = lines.size();
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).trim().isEmpty()) {
                blockEnd = i;
                break;
            }
        }
        List<String> firstBlock = new ArrayList<>(lines.subList(0, blockEnd));
        List<String> remaining = new ArrayList<>(lines.subList(blockEnd, lines.size()));
        remaining.removeIf(entry -> entry.trim().isEmpty());
        List<String> summary = new ArrayList<>();
        // Only for this title, the combined zone-and-offset line is split in two so the prefix
        // loop below can move its parts separately.
        if ("\u670d\u52a1\u5668\u65f6\u533a\u4e0d\u4e00\u81f4".equals(title)) {
            splitServerObservation(firstBlock);
        }
        // For the default title, a leading line without a full-width colon is taken as free-text
        // summary.
        if ("\u65f6\u533a\u68c0\u6d4b\u544a\u8b66".equals(title) && !firstBlock.isEmpty() && !firstBlock.get(0).contains("\uff1a")) {
            summary.add(firstBlock.remove(0));
        }
        combine(firstBlock, summary, "\u5f53\u524d\uff1a", "\u670d\u52a1\u5668\u57fa\u51c6\uff1a", "\u5f53\u524d ", "\uff1b\u57fa\u51c6 ");
        combine(firstBlock, summary, "\u5f53\u524d\u503c\uff1a", "\u670d\u52a1\u5668\u57fa\u51c6\uff1a", "\u5f53\u524d ", "\uff1b\u57fa\u51c6 ");
        combine(firstBlock, summary, "\u5f53\u524d\u5730\u533a\uff1a", "\u670d\u52a1\u5668\u57fa\u51c6\uff1a", "\u5f53\u524d ", "\uff1b\u57fa\u51c6 ");
        combine(firstBlock, summary, "\u5b9e\u9645\u504f\u79fb\uff1a", "\u670d\u52a1\u5668\u57fa\u51c6\u504f\u79fb\uff1a", "\u504f\u79fb ", "\uff1b\u57fa\u51c6 ");
        combine(firstBlock, summary, "\u5168\u5c40\u5b9e\u9645\u504f\u79fb\uff1a", "\u5f53\u524d\u8fde\u63a5\u5b9e\u9645\u504f\u79fb\uff1a", "\u5168\u5c40 ", "\uff1b\u5f53\u524d\u8fde\u63a5 ");
        combine(firstBlock, summary, "\u5f53\u524d\u503c\uff1a", "\u539f\u56e0\uff1a", "\u5f53\u524d ", "\uff1b\u539f\u56e0 ");
        combine(firstBlock, summary, "\u914d\u7f6e\u503c\uff1a", "\u539f\u56e0\uff1a", "\u914d\u7f6e ", "\uff1b\u539f\u56e0 ");
        // Single fields are then moved in this priority order, each only while the summary has
        // fewer than two lines.
        for (String prefix : Arrays.asList("\u539f\u56e0\uff1a", "\u5f53\u524d\u503c\uff1a", "\u5f53\u524d\uff1a", "\u5f53\u524d\u504f\u79fb\uff1a", "\u8981\u6c42\uff1a", "\u68c0\u67e5\u8303\u56f4\uff1a", "\u53c2\u6570\uff1a", "\u5b9e\u9645\u504f\u79fb\uff1a", "\u914d\u7f6e\u503c\uff1a", "\u9ed8\u8ba4\uff1a")) {
            moveSummaryField(firstBlock, summary, prefix);
        }
        List<String> location = new ArrayList<>();
        // Config file and config item merge into one location line with no left label, kept apart
        // from the summary.
        combine(firstBlock, location, "\u914d\u7f6e\u6587\u4ef6\uff1a", "\u914d\u7f6e\u9879\uff1a", "", "\uff1a");
        // The one exception is a single location equal to exactly this property file and key,
        // which joins the summary if there is room.
        if (summary.size() < 2 && location.size() == 1 && location.get(0).equals("weaver.properties\uff1aweaver.time-zone")) {
            summary.add(location.remove(0));
        }
        // Remaining non-config lines fill the summary up to two. i advances only on a skip,
        // because a removal shifts the next line into slot i.
        for (int i = 0; i < firstBlock.size() && summary.size() < 2; ) {
            String line = firstBlock.get(i);
            if (line.startsWith("\u914d\u7f6e\u6587\u4ef6\uff1a") || line.startsWith("\u914d\u7f6e\u9879\uff1a")) {
                i++;
            } else {
                summary.add(firstBlock.remove(i));
            }
        }
        firstBlock.addAll(location);
        List<String> overflow = new ArrayList<>();
        // The combine calls append without checking size, so the summary can exceed two lines. The
        // extras lead the overflow, ahead of the first block's leftovers and the remaining lines.
        if (summary.size() > 2) {
            overflow.addAll(summary.subList(2, summary.size()));
            summary = new ArrayList<>(summary.subList(0, 2));
        }
        overflow.addAll(firstBlock);
        overflow.addAll(remaining);
        List<String> details = new ArrayList<>(summary);
        details.addAll(overflow);
        details.add("\u5efa\u8bae\u8054\u7cfb\uff1a\u56fd\u9645\u5316\u5f00\u53d1\u7ec4\u5f20\u4e09");
        // After formatting, a double break before a link is collapsed into one.
        String description = ScanForSystemIssues.formatTimezoneWarningDescription(String.join("\n", details)).replace("<br/><br/><a ", "<br/><a ");
        return new PopupText(title, description);
    }

    /**
     * The search covers only the first block. A title line has no full-width colon, at most 35
     * characters, one of three leading prefixes and one of two keywords. It is removed from the
     * list and shortened by three replacements. Otherwise the default title is returned, which
     * compact tests for.
     */
    private static String extractTitle(List<String> lines) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.trim().isEmpty()) {
                break;
            }
            if (!line.contains("\uff1a") && line.length() <= 35 && (line.startsWith("\u670d\u52a1\u5668") || line.startsWith("\u5e94\u7528") || line.startsWith("\u6570\u636e\u5e93")) && (line.contains("\u65f6\u533a") || line.contains("\u590f\u4ee4\u65f6"))) {
                lines.remove(i);
                return line.replace("\u4e0e\u670d\u52a1\u5668\u57fa\u51c6\u4e0d\u4e00\u81f4", "\u4e0d\u4e00\u81f4").replace("\u4e0e\u57fa\u51c6\u65f6\u533a\u4e0d\u4e00\u81f4", "\u4e0d\u4e00\u81f4").replace("\u4e0e\u57fa\u51c6\u4e0d\u4e00\u81f4", "\u4e0d\u4e00\u81f4");
            }
        }
        return "\u65f6\u533a\u68c0\u6d4b\u544a\u8b66";
    }

    /**
     * Moves only the first line with the prefix. Nothing changes when the summary is full or no
     * line matches.
     */
    private static void moveSummaryField(List<String> lines, List<String> summary, String prefix) {
        if (summary.size() >= 2) {
            return;
        }
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith(prefix)) {
                summary.add(lines.remove(i));
                return;
            }
        }
    }

    /**
     * Only the first matching line changes: it becomes the zone line, and an offset line is
     * inserted right after it. For "+0800 CST" the offset reads "+08:00" followed by CST in
     * full-width parentheses; for UTC the abbreviation is omitted.
     */
    private static void splitServerObservation(List<String> lines) {
        for (int i = 0; i < lines.size(); i++) {
            Matcher value = SERVER_OBSERVATION.matcher(lines.get(i));
            if (!value.matches()) {
                continue;
            }
            lines.set(i, "\u5f53\u524d\uff1a" + value.group(1));
            String abbreviation = "UTC".equals(value.group(2)) ? "" : "\uff08" + value.group(2) + "\uff09";
            lines.add(i + 1, "\u5f53\u524d\u504f\u79fb\uff1a" + value.group(3) + ":" + value.group(4) + abbreviation);
            return;
        }
    }

    /**
     * Takes the first line for each key and needs both, or nothing changes. The merged line is
     * leftLabel + left value + rightLabel + right value. remove(Object) deletes the first equal
     * entry.
     */
    private static void combine(List<String> lines, List<String> summary, String leftKey, String rightKey, String leftLabel, String rightLabel) {
        String left = null;
        String right = null;
        for (String line : lines) {
            if (left == null && line.startsWith(leftKey)) {
                left = line;
            }
            if (right == null && line.startsWith(rightKey)) {
                right = line;
            }
        }
        if (left == null || right == null) {
            return;
        }
        summary.add(leftLabel + left.substring(leftKey.length()) + rightLabel + right.substring(rightKey.length()));
        lines.remove(left);
        lines.remove(right);
    }

    private static final class PopupText {
        final String title;
        final String description;

        PopupText(String title, String description) {
            this.title = title;
            this.description = description;
        }
    }
}
