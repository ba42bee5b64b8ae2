/*
 * Checked exception with no state; allocateRgba throws it when creating an allocation fails.
 */
package com.ixlevia.cameraplus.algorithms;

public class FilterFailedException extends Exception {

}
