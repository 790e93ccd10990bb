// Stand-in for the Rong IM SDK's Conversation: only the conversation type is used.
package io.rong.imlib.model;

public class Conversation {
    public enum ConversationType {
        GROUP
    }
}
