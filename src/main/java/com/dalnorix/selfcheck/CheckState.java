/*
 * Outcome attached to each self-check entry: passed or failed.
 */
package com.dalnorix.selfcheck;

/**
 * 检测状态
 */
public enum CheckState {
    OK,
    ERROR
}
