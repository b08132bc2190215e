/*
 * Defines the kinds of mailbox recipient and an immutable recipient value; the constructor takes
 * the application but stores nothing.
 */
package com.weltenex.content.mailbox;

import com.weltenex.WelteNexApplication;

public class RecipientContent {
    /**
     * fromId maps 1 to User and 2 to Supervisor, and returns null for any other id.
     */
    public enum MailboxRecipientType {
        User(1),
        Supervisor(2);

        public final int typeId;
        MailboxRecipientType(int typeId) {
            this.typeId = typeId;
        }

        public static final MailboxRecipientType fromId(int typeId) {
            for (MailboxRecipientType item : MailboxRecipientType.values()) {
                if (item.typeId == typeId) { return item; }
            }
            return null;
        }
    }

    /**
     * Immutable recipient. toString calls recipientType.toString(), so a recipient built with a
     * null type throws there.
     */
    public static class MailboxRecipient {
        public final MailboxRecipientType recipientType;
        public final long recipientId;
        public final String name;

        public MailboxRecipient(MailboxRecipientType recipientType, long recipientId, String name) {
            this.recipientType = recipientType;
            this.recipientId = recipientId;
            this.name = name;
        }

        @Override
        public String toString() {
            return String.format("MailboxRecipient{type=%s,id=%d,name=%s}", recipientType.toString(), recipientId, name);
        }
    }

    public RecipientContent(WelteNexApplication app) {
    }
}
