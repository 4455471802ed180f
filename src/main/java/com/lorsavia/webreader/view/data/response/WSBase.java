package com.lorsavia.webreader.view.data.response;

import java.io.Serializable;

/**
 * Base of every web-service reply: the status and message the server sends back. An error reply
 * is a bare WSBase with the error status and text.
 */
public class WSBase implements Serializable {

    private String status;

    private String message;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
