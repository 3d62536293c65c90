/*
 * A checked exception that JSONValue.parse throws, carrying json-simple's error text as its
 * message.
 */
package com.welrador.zinny.util.json.parser;

/**
 * Text that is not JSON.
 */
public class ParseException extends Exception {
    private static final long serialVersionUID = -7880698968187728547L;

    public ParseException(String message) {
        super(message);
    }
}
