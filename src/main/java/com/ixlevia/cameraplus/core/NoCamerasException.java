/*
 * Checked exception that carries no message or data of its own.
 */
package com.ixlevia.cameraplus.core;

public class NoCamerasException extends Exception {
    private static final long serialVersionUID = 1L;
}
