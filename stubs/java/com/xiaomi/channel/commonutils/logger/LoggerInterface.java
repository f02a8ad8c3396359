// Stand-in for the Xiaomi push SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.xiaomi.channel.commonutils.logger;

/**
 * Stand-in for the Xiaomi push SDK's logger hook: the app hands one to Logger.setLogger and the
 * stand-in writes its own log lines through it.
 */
public interface LoggerInterface {
    void setTag(String tag);

    void log(String content, Throwable t);

    void log(String content);
}
