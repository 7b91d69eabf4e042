package com.evrino.hugo.util;

/**
 * An EventBus event between the link and the screens. Codes: 1 the link to P2Pcid was lost,
 * 2 and 3 stop the floating window, 4 close the live-video screen.
 */
public class MessageEvent {
    private final Message message;

    public MessageEvent(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }

    public static class Message {
        private int code;
        private String P2Pcid;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getP2Pcid() {
            return P2Pcid;
        }

        public void setP2Pcid(String p2Pcid) {
            P2Pcid = p2Pcid;
        }
    }
}
