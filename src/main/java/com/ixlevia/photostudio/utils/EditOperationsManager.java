/*
 * A subclass of OperationsManager that adds no members of its own.
 */
package com.ixlevia.photostudio.utils;

public class EditOperationsManager extends OperationsManager {

}
