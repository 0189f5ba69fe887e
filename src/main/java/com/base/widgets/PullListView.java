/*
 * Declares an empty class with no fields or methods.
 */
package com.base.widgets;

public class PullListView {
}
