/*
 * Contract for loading operation pairs by id, releasing the source, and reporting whether it is
 * remote.
 */
package com.ixlevia.photostudio.utils.operations;

import com.ixlevia.photostudio.utils.OperationsManager;

public interface OperationsSource {
    OperationsManager.Pair loadPair(String id);
    void release();
    boolean isRemote();
}
