/*
 * Lets a filter bind its allocations to a FilterScript and report whether it is enabled.
 */
package com.ixlevia.renderscript;

public interface AllocationProcessor {
    void bindAllocations(FilterScript filterScript);

    boolean isEnabled();
}
