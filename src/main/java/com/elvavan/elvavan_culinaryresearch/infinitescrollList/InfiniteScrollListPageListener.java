/*
 * Declares two no-argument callbacks, hasMore and endOfList, for paged-list listeners.
 */
package com.elvavan.elvavan_culinaryresearch.infinitescrollList;

public interface InfiniteScrollListPageListener {
    public void hasMore();
    public void endOfList();
}
