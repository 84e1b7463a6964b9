/*
 * Stand-in for the Xiaomi push SDK (not served here): the logger the app gives the SDK, which
 * receives the SDK's log lines.
 */
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {
    void log(String content);

    void log(String content, Throwable t);

    void setTag(String tag);
}
