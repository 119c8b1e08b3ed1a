/*
 * Callback that gets a message id and a flag for whether it is an update.
 */
package com.torviro.troopim;

public interface NewMessageListener {

  void  addNewMessage(String id, boolean isupdate);
}
