/*
 * Contract for turning a response body, as a stream or bytes, into T.
 */
package com.dalnorix.data.acquisition.net.dataparser;

import java.io.InputStream;

public interface IDataParser<T> {
    T parse(InputStream inputStream) throws Exception;

    T parse(byte[] bytes) throws Exception;
}
