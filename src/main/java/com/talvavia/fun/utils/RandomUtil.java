package com.talvavia.fun.utils;

import java.util.UUID;

/**
 * Random names for files.
 */
public class RandomUtil {

    // 32个十六进制字符，可直接用作文件名
    public static String getRandomString() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
