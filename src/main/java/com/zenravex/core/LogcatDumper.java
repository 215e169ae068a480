/*
 * Collects logcat lines written since ZenraVex.creationTime and drops lines by level and
 * consecutive repeats. The remaining lines go to EventSender.sendLogcatDump as a JSON array
 * fragment. Output is read line by line from a logcat child process. Each matching line is rebuilt
 * from its timestamp, level, tag and message, then escaped and appended. The dump is sent only if
 * at least one parsed line was kept, and the process is destroyed whether or not reading succeeds.
 */
package com.zenravex.core;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads recent logcat output since the sdk creation time,
 * filters by log level, deduplicates repeated messages, and sends the result to EventSender.
 * */

public final class LogcatDumper implements Runnable {
    @Override
    public final void run() {
        Process process = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            // The -t option with a time makes logcat print lines since that time and then exit, so
            // the read loop ends at end of stream.
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-t", dateFormat.format(ZenraVex.creationTime.getTime())});
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // This is a field fragment, not a whole object; sendLogcatDump appends it after its
            // own fields.
            StringBuilder log = new StringBuilder("\"data\": [");
            boolean firstLine = true;
            String lastMessage = "";
            String lastTime = "";
            int numIgnored = 0;
            int numRecorded = 0;
            while ((line = bufferedReader.readLine()) != null) {
                // Groups: date and time, then pid and tid (skipped), a one-letter level, the tag
                // up to the colon, and the message.
                Pattern logcatPattern = Pattern.compile("^([\\d-]+\\s+[\\d:.]+)\\s+\\d+\\s+\\d+\\s+([A-Z])\\s+(.*?)\\s*:\\s*(.*)");
                Matcher logcatMatch = logcatPattern.matcher(line);
                // Lines that do not match skip filtering and are appended as read, without adding
                // to numRecorded.
                if (logcatMatch.find()) {
                    String timestamp = logcatMatch.group(1);
                    String logLevel = logcatMatch.group(2);
                    String tag = logcatMatch.group(3);
                    String message = logcatMatch.group(4);
                    // Skip warning, debug and verbose lines; info and error lines are kept depending on logcatLevel
                    if (logLevel == null ||
                        logLevel.equals("W") ||
                        logLevel.equals("D") ||
                        logLevel.equals("V") ||
                        (EventSender.logcatLevel != 0 && (logLevel.equals("I") || EventSender.logcatLevel != 1 && logLevel.equals("E"))) ||
                        message == null ||
                        timestamp == null
                    ) {
                        continue;
                    }
                    // Ignore duplicates in a row
                    else if (message.equals(lastMessage) && !timestamp.equals(lastTime)) {
                        // A line counts as a repeat only when its message matches the last kept
                        // message and its timestamp differs; a repeat with the same timestamp is
                        // kept.
                        numIgnored++;
                        continue;
                    }
                    // The rebuilt line leaves out the pid and tid.
                    line = timestamp + " " + logLevel + " " + tag + ": " + message;
                    numRecorded++;
                    lastMessage = message;
                    lastTime = timestamp;
                }
                // Backslashes are escaped before quotes; the reverse order would double the
                // backslash just placed in front of each quote.
                line = line.replace("\\", "\\\\").replace("\"", "\\\"");
                if (!firstLine) {
                    log.append(",");
                }
                if (numIgnored > 0) {
                    // The skip count becomes its own array entry placed just before the next
                    // appended line, and is then reset.
                    log.append("\"Skipped ").append(numIgnored).append(" identical lines!\",");
                    numIgnored = 0;
                }
                log.append("\"").append(line).append("\"");
                firstLine = false;
            }
            log.append("]");

            // Only matched, kept lines count, so output made only of unmatched lines is not sent.
            if (numRecorded > 0){
                EventSender.sendLogcatDump(log);
            }
            else{
                SessionHelper.logDebug("Not sending LogCat dump, no data found!");
            }
        } catch (Exception e) {
            ErrorLogger.logException(e, new StringBuilder("Could not get LogCat dump, sad times. ").append(e.getClass().getName()).append(". "), "ZenraVex.Core");
        } finally {
            // Also closes the streams that the reader wraps.
            if (process != null) process.destroy();
        }
    }
}
