package com.ixlevia.photostudio.visual.components;

/**
 * Интерфейс для компонентов над полотном. (Стикер, текст)
 * 
 */
public interface Component {
    // Типъ компонента
    public enum ComponentType {
        /**
         * Kinds of components placed over the canvas.
         */
        TEXT, STICKER
    }

    boolean isActive();
}
