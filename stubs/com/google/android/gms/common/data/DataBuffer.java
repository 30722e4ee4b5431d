/*
 * Stand-in for Google Play services (it needs the Play services app and Google's servers, which
 * can't be had here): the buffers that place queries answer with.
 */
package com.google.android.gms.common.data;

import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

public class DataBuffer<T> implements Iterable<T> {

    private final List<T> items;

    public DataBuffer(List<T> items) {
        this.items = items;
    }

    public Status getStatus() {
        return new Status(true);
    }

    public int getCount() {
        return items.size();
    }

    public T get(int position) {
        return items.get(position);
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    /**
     * Does nothing here, where the real release frees the buffer's data.
     */
    public void release() {
    }
}
