/*
 * Base for persisted models: each subclass names its table and key column, returns its key as
 * text, and flattens itself into ContentValues.
 */
package com.talvavia.fun.model.entity;

import android.content.ContentValues;

import java.io.Serializable;

/**
 *
 * 类描述：项目内所有Model对象的基类
 *
 */
public abstract class WPModel implements Serializable {

	private static final long serialVersionUID = -2131666238713270927L;

	public abstract String getTableName();

	public abstract String getPrimaryKeyName();

	public abstract String getPrimaryKey();

	public abstract ContentValues toContentValues();
}
