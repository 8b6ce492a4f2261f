/*
 * Contract for a parsed reply: a success flag, message text and a settable timestamp.
 */
package com.solrolin.framework;

/**
 * A parsed server reply, as ApiProvider.buildResult gives it to the handlers.
 */
public interface Result<T> {

    boolean isSuccess();

    String getMessageText();

    void setTimestamp(long timestamp);
}
