/*
 * A LinkedList that keeps a running byte total of its elements and refuses additions that would
 * push the total past a fixed maximum. Element size comes from size(Object): string bytes, array
 * length or file length, with every other type counted as 0. currentSize changes only in add,
 * addFirst, addAll, remove(Object) and pollFirst, so other list operations leave it as it is. Key
 * lookups treat RequestData elements specially and compare keys without regard to case.
 */
package com.dalnorix.data.acquisition.cache.report;

import android.text.TextUtils;

import com.dalnorix.data.acquisition.retry.RequestData;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;

public class ReportQueue<E> extends LinkedList<E> {

    private long maxSize = 0;
    private long currentSize = 0;

    public ReportQueue(long _maxSize) {
        maxSize = _maxSize;
    }

    @Override
    public boolean add(E e) {
        long currentDataSize = size(e);
        boolean success = true;
        // Example: maxSize 10 and currentSize 8, adding "abc" needs 3 bytes, 11 > 10, so it is
        // refused and false is returned.
        if (currentSize + currentDataSize > maxSize) {
            success = false;
        } else {
            super.add(e);
            currentSize += currentDataSize;
        }
        return success;
    }

    @Override
    public void addFirst(E e) {
        long currentDataSize = size(e);
        // Unlike add, a refused element is dropped without any signal to the caller.
        if (currentSize + currentDataSize > maxSize) {
        } else {
            super.addFirst(e);
            currentSize += currentDataSize;
        }
    }


    @Override
    public boolean addAll(Collection<? extends E> c) {
        long totalDataSize = 0;
        for (E e : c) {
            totalDataSize += size(e);
        }
        // All or nothing: the summed size of the whole collection is checked first, so either
        // every element is added or none is.
        if (currentSize + totalDataSize > maxSize) {
            return false;
        }
        boolean success = super.addAll(c);
        if (success) {
            currentSize += totalDataSize;
        }
        return success;
    }

    @Override
    public boolean remove(Object o) {
        long currentDataSize = size(o);

        boolean success = super.remove(o);
        if (success) {
            currentSize -= currentDataSize;
        }
        return success;
    }

    public boolean remove(String key) {
        boolean res = false;
        if(TextUtils.isEmpty(key)){
            return false;
        }
        E object = null;
        // The whole list is scanned and the last match is kept, whereas get(String) returns the
        // first match.
        for (int i = 0; i < size(); i++) {
            Object memData = get(i);
            if(memData instanceof RequestData){
                if(((RequestData) memData).getKey().equalsIgnoreCase(key)){
                    object = (E) memData;
                }
            }
        }
        if(object != null){
            // Goes through remove(Object), which subtracts the element's size when it is removed.
            res = remove(object);
        }
        return res;
    }

    public Object get(String key) {
        for (int i = 0; i < size(); i++) {
            Object memData = get(i);
            if(memData instanceof RequestData){
                if(((RequestData) memData).getKey().equalsIgnoreCase(key)){
                    return memData;
                }
            }
        }
        return null;
    }


    @Override
    public E get(int _id) {
        // Out-of-range indexes return null instead of throwing.
        if(_id <= -1 || _id >= size()){
            return null;
        }
        return super.get(_id);
    }

    @Override
    public E pollFirst() {
        E memData = super.pollFirst();
        // On an empty list super.pollFirst gives null, whose size is 0, so the total is unchanged.
        currentSize -= size(memData);
        return memData;
    }

    public long getCurrentMemSize() {
        return currentSize;
    }


    private long size(Object _data) {
        long size = 0;
        if (_data instanceof String) {
            // getBytes uses the platform default charset, so the count depends on it; "abc" counts
            // 3.
            size = ((String) _data).getBytes().length;
        } else if (_data instanceof byte[]) {
            size = ((byte[]) _data).length;
        } else if (_data instanceof File) {
            // The file length is read from disk at the time of the call.
            size = ((File) _data).length();
        }else if(_data instanceof RequestData){
        }
        return size;
    }
}
