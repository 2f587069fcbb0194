/*
 * Carries one A/B test item, its id and its tag, as a serializable value set in the constructor.
 */
package com.dalnorix.data.acquisition.beanExternal;

import java.io.Serializable;

/**
 * AB测试信息，作为 PageEventValue.ab_info 上报
 */
public class ABInfo implements Serializable {
    /**
     * The fields are public as well as exposed through getters, so callers can change them after
     * construction.
     */
    public String test_item_id;
    public String test_item_tag;

    public ABInfo(String test_item_id, String test_item_tag) {
        this.test_item_id = test_item_id;
        this.test_item_tag = test_item_tag;
    }

    public String getTest_item_id() {
        return test_item_id;
    }

    public String getTest_item_tag() {
        return test_item_tag;
    }

    @Override
    public String toString() {
        return "ABInfo{" +
                "test_item_id='" + test_item_id + '\'' +
                ", test_item_tag='" + test_item_tag + '\'' +
                '}';
    }
}
