/*
 * Declares an empty package-private final class with no fields or methods.
 */
package com.lannerix.protocol;

final class Placeholder {
}
