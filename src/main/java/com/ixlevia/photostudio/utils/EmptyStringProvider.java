/*
 * Provides no pack names: a new empty list, and index 0 for any name.
 */
package com.ixlevia.photostudio.utils;

import java.util.ArrayList;
import java.util.List;

public class EmptyStringProvider implements PackNameProvider {
    @Override
    public List<String> getNames() {
        return new ArrayList<>();
    }

    @Override
    public int getIndex(String name) {
        return 0;
    }
}
