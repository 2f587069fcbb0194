/*
 * Merges several UploadBean instances into one upload whose list joins all their elements in
 * order, while keeping each source bean so that retries go back to each source. Callers add beans
 * until addUploadBean reports that the batch is full, then send it, and can clear or clone it for
 * reuse.
 */
package com.dalnorix.data.acquisition.manager2.upload;

import com.dalnorix.data.acquisition.beanInternal.BaseBean_SDKPrivate;
import com.dalnorix.data.acquisition.manager2.IRetryManager;

import java.util.ArrayList;

public class BatchUploadBean extends UploadBean {
    /**
     * Source beans in the order they were added; addRetry walks this list, not the merged element
     * list.
     */
    ArrayList<UploadBean> uploadBeans = new ArrayList<>();

    public BatchUploadBean(Class batchClass) {
        list = new ArrayList<BaseBean_SDKPrivate>();
        cls = batchClass;//根据条件设置
    }

    public boolean addUploadBean(UploadBean bean) {
        uploadBeans.add(bean);
        //重新拼接
        for (BaseBean_SDKPrivate ele : bean.getList()) {
            list.add(ele);
        }
        // Tells the caller whether more beans fit: true while the merged size stays below 20. For
        // example, 15 elements plus 6 new ones gives 21 and returns false, but the bean has
        // already been added.
        return list.size() < 20;
    }

    @Override
    public void addRetry(IRetryManager retryManager) {
        for (UploadBean bean : uploadBeans) {
            if (bean.isNeedCache()) {
                bean.addRetry(retryManager);//分发到每个单独的batch中进行重试
            }
        }
    }

    public void clear() {
        uploadBeans.clear();
        list.clear();
    }

    @Override
    public BatchUploadBean clone() {
        // The clone gets new lists that hold the same bean and element references.
        BatchUploadBean cloneStrut = new BatchUploadBean(cls);
        cloneStrut.uploadBeans.addAll(this.uploadBeans);
        cloneStrut.list.addAll(this.list);
        return cloneStrut;
    }


}
