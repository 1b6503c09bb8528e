/*
 * Declares a final, empty class with no members; it cannot be subclassed.
 */
package com.ralsatix.algorithm.core;

public final class AlgorithmCore {
}
