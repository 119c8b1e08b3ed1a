package com.torviro.troopim.model;

public class SearchMessageData {
}
