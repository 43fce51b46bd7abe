/*
 * An empty class with no fields, methods or behavior.
 */
package com.larvalabs.widgets;

public class ScrollAdapter {

}
