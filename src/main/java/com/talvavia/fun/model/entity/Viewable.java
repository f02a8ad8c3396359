package com.talvavia.fun.model.entity;

/**
 *
 * 类描述：抽象类，所有可被查看的信息models
 *
 */
public abstract class Viewable extends WPModel {
}
