// Stand-in for the Xiaomi push SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Xiaomi push SDK's message: a content string and string extras (the app reads
 * extra "type"). It travels in intents under the extra "key_message".
 */
public class MiPushMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String content;
    private final HashMap<String, String> extra = new HashMap<String, String>();

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    @Override
    public String toString() {
        return "MiPushMessage{content=" + content + ", extra=" + extra + "}";
    }
}
