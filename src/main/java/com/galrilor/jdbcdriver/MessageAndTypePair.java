package com.galrilor.jdbcdriver;

import org.apache.thrift.TBase;

/**
 * This class pairs up a message and its tag.  Useful when either
 * the driver or the analytics platform can return one of several different
 * types of message objects, and we need to know which type of message was
 * actually returned.
 *
 */
public class MessageAndTypePair {
    /**
     * type is the tag telling which concrete message class message holds; callers select the cast
     * by it.
     */
    public final TBase message;
    public final int type;

    public MessageAndTypePair (TBase message, int type) {
        this.message = message;
        this.type = type;
    }
}
