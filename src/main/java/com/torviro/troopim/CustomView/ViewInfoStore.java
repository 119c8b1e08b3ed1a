/*
 * Declares a package-private class with no fields, constructors or methods, visible only within
 * this package.
 */
package com.torviro.troopim.CustomView;

class ViewInfoStore {
}
