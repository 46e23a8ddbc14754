/*
 * Wraps an Android Message so it travels as one object; the reference is stored as given.
 */
package tv.altetra.event;

import android.os.Message;

public class HandleMessageEvent {

    private Message msg;
    
    public HandleMessageEvent(Message msg) {
        this.msg = msg;
    }
    
    public Message getMsg() {
        return msg;
    }    
}
