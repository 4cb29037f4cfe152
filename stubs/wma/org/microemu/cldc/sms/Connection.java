// Stand-in for a phone's SMS device (Wireless Messaging API, JSR 120). MicroEmulator's
// Connector.open("sms://...") makes this class by its protocol name and calls open(name); sending
// prints the address and the text to the console instead of reaching a network.
package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    public javax.microedition.io.Connection open(String name) {
        return this;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) {
        Text text = (Text) message;
        System.out.println("SMS to " + text.address + ": " + text.payload);
    }

    public void close() {
    }

    static class Text implements TextMessage {
        String address;
        String payload;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}
