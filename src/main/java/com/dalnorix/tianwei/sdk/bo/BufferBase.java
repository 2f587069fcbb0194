/*
 * Contract for a line-based log buffer: isOver lets a caller test the limit before addAndZip, copy
 * takes a snapshot, and unzip returns the text with an ANR flag.
 */
package com.dalnorix.tianwei.sdk.bo;

import android.util.Pair;

import java.io.ByteArrayOutputStream;

/**
 * 日志缓冲区：按行追加并压缩保存
 */
public abstract class BufferBase
{
	/**
	 * 追加该行后是否超出缓冲区上限
	 */
	public abstract boolean isOver(String line);

	/**
	 * 追加一行并压缩保存
	 */
	public abstract boolean addAndZip(String line);

	public abstract void reset();

	/**
	 * 深拷贝
	 */
	public abstract BufferBase copy();

	/**
	 * 解压出全部日志文本；second 为是否缓存过ANR日志行
	 */
	public abstract Pair<ByteArrayOutputStream, Boolean> unzip();
}
