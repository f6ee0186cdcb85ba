/*
 * Yields only the source elements that the filter accepts, by staying one match ahead. The
 * constructor and each next() call run advance(), which consumes source elements up to the
 * following match. hasNext() therefore only reads the stored flag, and the filter sees each
 * element before the caller asks for it.
 */
package com.torberex.gma.core.android;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the elements of a source iterator that match a {@link Filter}, in their order.
 */
public class FilteredIterator<T> implements Iterator<T> {

    public interface Filter {
        boolean matches(Object value);
    }

    private final Iterator<?> mSource;
    private final Filter mFilter;
    private Object mNext;
    private boolean mHasNext;

    public FilteredIterator(Iterator<?> source, Filter filter) {
        mSource = source;
        mFilter = filter;
        advance();
    }

    /**
     * Clears the pending match first, so a source with no more matches ends the iteration. A
     * matching null element is still returned, because mHasNext, not mNext, records whether a
     * match is waiting.
     */
    private void advance() {
        mHasNext = false;
        mNext = null;
        while (mSource.hasNext()) {
            final Object lValue = mSource.next();
            if (mFilter.matches(lValue)) {
                mNext = lValue;
                mHasNext = true;
                return;
            }
        }
    }

    @Override
    public boolean hasNext() {
        return mHasNext;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T next() {
        if (!mHasNext) {
            throw new NoSuchElementException();
        }
        final T lValue = (T) mNext;
        advance();
        return lValue;
    }
}
