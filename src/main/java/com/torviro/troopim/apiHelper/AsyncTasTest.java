/*
 * Declares an empty class with no members and no behavior.
 */
package com.torviro.troopim.apiHelper;

public class AsyncTasTest {
}
