package com.dalnorix.data.acquisition.manager2.processor;

public interface IDataProcessor<I, O> {
    void process(I i);

    O getResult();
}
