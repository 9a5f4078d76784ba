/*
 * Timer task that broadcasts a status change for one local message after XmppConnection has marked
 * it failed and scheduled this task.
 */
package com.ixmevex.hoochat.model.chat;

import com.voip.api.Message;
import com.voip.api.MessagingApi;

import java.util.TimerTask;

class FailedMsgTask extends TimerTask {
    final Message localMsg;
    final XmppConnection owner;

    FailedMsgTask(XmppConnection owner,Message localMsg) {
        this.owner = owner;
        this.localMsg = localMsg;
    }

    @Override
    public void run() {
        MessagingApi.sendMessageStatusChangeBroadcast(localMsg);
    }

}
