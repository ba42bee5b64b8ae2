/*
 * Supplies pack names and maps a name to its index.
 */
package com.ixlevia.photostudio.utils;

import java.util.List;

public interface PackNameProvider {
    List<String> getNames();
    int getIndex(String name);
}
