/*
 * Holds a Timer together with a remaining life count and last timestamp.
 */
package com.talvavia.fun.module.snap;

import java.util.Timer;

/**
 * 计时器
 */
public class LifeTimer {
    public Timer timer;
    public int life;
    public long lastTimeStamp;
}
