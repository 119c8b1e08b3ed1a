/*
 * Adds nothing to androidx FileProvider; all behaviour is inherited from it.
 */
package com.torviro.troopim.Helper;

import androidx.core.content.FileProvider;

public class AppFileProvider extends FileProvider {

}
