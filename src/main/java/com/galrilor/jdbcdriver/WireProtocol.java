/*
 * Frames messages over a pair of byte streams. write sends an i32 tag, then the Thrift struct,
 * then a flush. read takes the tag and checks it against the caller's allowed list, then creates
 * the matching empty struct and fills it from the stream. Both ends must agree on the tag
 * constants below.
 */
package com.galrilor.jdbcdriver;

import com.galrilor.wirelineprotocol.messages.v4.ConnectRequest;
import com.galrilor.wirelineprotocol.messages.v4.ConnectResponse;
import com.galrilor.wirelineprotocol.messages.v4.ErrorResponse;
import com.galrilor.wirelineprotocol.messages.v4.ExecuteRequest;
import com.galrilor.wirelineprotocol.messages.v4.ExecuteResponse;
import com.galrilor.wirelineprotocol.messages.v4.WarningResponse;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TIOStreamTransport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The v4 wire protocol: every message is an i32 type tag followed by its Thrift struct, in
 * Thrift's binary protocol.
 */
public class WireProtocol {
    /**
     * Tag values are written as raw i32s, so changing one breaks agreement with the peer.
     */
    public static final int CONNECT_REQUEST = 1;
    public static final int CONNECT_RESPONSE = 2;
    public static final int EXECUTE_REQUEST = 3;
    public static final int EXECUTE_RESPONSE = 4;
    public static final int ERROR_RESPONSE = 5;
    public static final int WARNING_RESPONSE = 6;

    private final TProtocol protocol;

    public WireProtocol(InputStream in, OutputStream out) throws IOException {
        try {
            // Both directions are buffered, which is why write must flush.
            protocol = new TBinaryProtocol(new TIOStreamTransport(
                    new BufferedInputStream(in), new BufferedOutputStream(out)));
        } catch (TException e) {
            throw new IOException(e);
        }
    }

    public void write(int type, TBase message) throws IOException {
        try {
            protocol.writeI32(type);
            message.write(protocol);
            // Without the flush, the message could sit in the buffer while the caller blocks
            // waiting for an answer.
            protocol.getTransport().flush();
        } catch (TException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads one message, which must carry one of the expected tags.
     */
    public MessageAndTypePair read(int... expected) throws IOException, ProtocolException {
        try {
            int type = protocol.readI32();
            TBase message = null;
            // The whole list is scanned, so duplicate tags are harmless.
            for (int tag : expected) {
                if (tag == type) {
                    message = newMessage(type);
                }
            }
            // A tag outside the list fails before its struct body is read, which leaves those
            // bytes in the stream.
            if (message == null) {
                throw new ProtocolException("Unexpected message type " + type);
            }
            message.read(protocol);
            return new MessageAndTypePair(message, type);
        } catch (TException e) {
            throw new IOException(e);
        }
    }

    private static TBase newMessage(int type) {
        switch (type) {
            case CONNECT_REQUEST: return new ConnectRequest();
            case CONNECT_RESPONSE: return new ConnectResponse();
            case EXECUTE_REQUEST: return new ExecuteRequest();
            case EXECUTE_RESPONSE: return new ExecuteResponse();
            case ERROR_RESPONSE: return new ErrorResponse();
            case WARNING_RESPONSE: return new WarningResponse();
            // Returns null for a tag it does not know, and read reports that as an unexpected
            // message type.
            default: return null;
        }
    }
}
