/*
 * Performance log record for one CPU usage sample, tagged with log type "performance". The
 * constructor rounds both rates half-up to two decimals before storing them as doubles.
 */
package com.dalnorix.data.acquisition.beanInternal;

import com.dalnorix.data.acquisition.data2.STCDataShareCenter;

import java.math.BigDecimal;

/**
 * 内部性能日志对象（CPU使用率）
 */
public class CPURate_SDKPrivate extends BaseBean_SDKPrivate {
    private long t;// 抽样时间
    private double total;// 总CPU利率
    private double user;// 用户CPU利率

    public CPURate_SDKPrivate(STCDataShareCenter dataShareCenter, long t, float total, float user) {
        super(dataShareCenter);
        this.t = t;
        // Zero skips the BigDecimal path; any other value is widened from float first, so 0.125f,
        // which is exact in binary, becomes 0.13. NaN or infinity makes the BigDecimal constructor
        // throw NumberFormatException. The setters store values unrounded.
        this.total = total == 0 ? 0 : new BigDecimal(total).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        this.user = user == 0 ? 0 : new BigDecimal(user).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        log_type = "performance";
    }

    public long getT() {
        return t;
    }

    public void setT(long t) {
        this.t = t;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getUser() {
        return user;
    }

    public void setUser(double user) {
        this.user = user;
    }
}
