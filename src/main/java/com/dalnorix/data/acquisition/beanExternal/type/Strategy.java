/*
 * Picks how many reports each upload request carries.
 */
package com.dalnorix.data.acquisition.beanExternal.type;

/**
 * 上报策略：IMMEDIATE 每次请求一条，BATCH 每次请求一批
 */
public enum Strategy {
    IMMEDIATE,
    BATCH
}
