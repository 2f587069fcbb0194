/*
 * Wrapper that holds one value and copies it through Java serialization, recording the serialized
 * length in size, which MemoryCache's LRU uses as the entry's weight. getInputStream turns the
 * value into bytes, decodeFrom(InputStream) reads such bytes back into a value, and decodeFrom(T)
 * does both in memory to get a deep copy. Failures are printed and leave the held value as it was.
 */
package com.dalnorix.data.acquisition.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 缓存的实体对象，用于缓存用户的各种对象界
 */
public class ObjectEntity<T> implements Serializable {

    /**
     * Byte length of the last serialized or read form, 0 on a new entity.
     */
    private int size;
    private T obj = null;

    protected int sizeOf() {
        return size;
    }

    public T get() {
        return obj;
    }

    protected final void setObj(T obj) {
        this.obj = obj;
    }

    /**
     * Returns null when no value is held or serialization throws; otherwise a stream over the
     * serialized bytes, with size updated as a side effect.
     */
    protected InputStream getInputStream() {
        if (obj == null) {
            return null;
        }

        ByteArrayInputStream byteInputStream = null;
        ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
        try {
            ObjectOutputStream os = new ObjectOutputStream(byteOutStream);
            os.writeObject(obj);
            byte[] buff = byteOutStream.toByteArray();
            size = buff.length;
            os.flush();
            os.close();

            byteInputStream = new ByteArrayInputStream(buff);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (byteOutStream != null) {
                try {
                    byteOutStream.flush();
                    byteOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return byteInputStream;
    }

    /**
     * Reads the stream to its end in 1024-byte chunks before deserializing, e.g. 2,500 bytes
     * arrive as 1024, 1024 and 452, giving size 2,500; a null stream changes nothing.
     */
    public void decodeFrom(InputStream is) {
        if (is != null) {
            //decode object from input stream;
            ByteArrayOutputStream outputStream = null;
            ObjectInputStream objStream = null;
            try {
                outputStream = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len;
                while ((len = is.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }
                buf = outputStream.toByteArray();
                size = buf.length;
                objStream = new ObjectInputStream(new ByteArrayInputStream(buf));
                // The cast to T is unchecked, so a stored object of another type is only caught
                // where the caller uses the result.
                setObj((T) objStream.readObject());
                outputStream.flush();
                outputStream.close();
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (objStream != null) {
                    try {
                        objStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The caller's stream is closed here, even on failure, so it cannot be read again
                // afterwards.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * A null argument leaves the entity unchanged, so a fresh entity keeps a null value and size
     * 0.
     */
    public void decodeFrom(T obj) {
        if (obj != null) {
            //copy object through serialization;
            ByteArrayOutputStream outputStream = null;
            ObjectInputStream objStream = null;
            try {
                outputStream = new ByteArrayOutputStream();
                ObjectOutputStream os = new ObjectOutputStream(outputStream);
                os.writeObject(obj);
                byte[] buf = outputStream.toByteArray();
                size = buf.length;
                // Reading the bytes back yields a new object graph, unlinked from the argument.
                objStream = new ObjectInputStream(new ByteArrayInputStream(buf));
                setObj((T) objStream.readObject());
                os.flush();
                os.close();
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (objStream != null) {
                    try {
                        objStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
