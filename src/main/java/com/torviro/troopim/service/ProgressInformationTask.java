/*
 * Runnable that, when run, passes its stored message list to the stored service's
 * sendTheProgressInformationToChatPage, so that call runs wherever the task is executed.
 */
package com.torviro.troopim.service;

import java.util.List;

class ProgressInformationTask implements Runnable {
    final UnreadMessagesSentService service;
    final List messageList;

    ProgressInformationTask(UnreadMessagesSentService service, List list) {
        this.service = service;
        messageList = list;
    }

    @Override
    public void run() {
        service.sendTheProgressInformationToChatPage(messageList);
    }

}
