package com.torviro.troopim.model;

/**
 * One message found by the server's message search (MessageSearchApi); its fields are those the
 * screens read.
 */
public class SearchMessageData {
}
