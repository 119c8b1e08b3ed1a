package com.torviro.troopim.FullScreen
