/*
 * open returns this same object as the connection. Its newMessage makes a bare Text whatever the
 * type and address, and its send appends the text payload to the static sent list. receive gives
 * null, and listeners are ignored.
 */
package org.microemu.cldc.paidsms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Test-only SMS connection for "paidsms://" addresses, which MicroEmulator's Connector looks up by
 * protocol: every send succeeds and is recorded, so a test can make a purchase go through.
 */
public class Connection implements ClosedConnection, MessageConnection {

    /**
     * Static, so it gathers every send of the JVM run; nothing here clears it, and tests compare
     * its whole contents.
     */
    public static final java.util.List<String> sent = new java.util.ArrayList<>();

    public javax.microedition.io.Connection open(String name) {
        return this;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public Message newMessage(String type, String address) {
        return new Text();
    }

    public void send(Message message) {
        // A message that is not a TextMessage throws ClassCastException here.
        sent.add(((TextMessage) message).getPayloadText());
    }

    public Message receive() {
        return null;
    }

    public void setMessageListener(MessageListener listener) {
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public void close() {
    }

    /**
     * Holds only the payload: the address is dropped and the timestamp is null.
     */
    static final class Text implements TextMessage {
        private String text;

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String data) {
            text = data;
        }

        public String getAddress() {
            return null;
        }

        public void setAddress(String address) {
        }

        public java.util.Date getTimestamp() {
            return null;
        }
    }
}
