/*
 * Callback contract between a text editor and its host. It reports text and size changes, signals
 * when editing starts and ends, and answers whether editing is in progress and what the current
 * int value is.
 */
package com.ixlevia.photostudio.listeners;

public interface EditorCallback {
    /**
     * Text changed
     * @param text new text
     */
    void onTextChanged(String text);

    /**
     * Textsize changed
     * @param size new size
     */
    void onSizeChanged(int size);

    /**
     * Check if currently editing
     * @return true if editing
     */
    boolean isEditing();

    int getCurrentValue();

    /**
     * Start editing
     */
    void onEditStart();

    /**
     * Finish editing
     */
    void onEditEnd();
}
