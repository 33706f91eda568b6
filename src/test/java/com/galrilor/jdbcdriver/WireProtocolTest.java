/*
 * Writes an execute-request frame into a buffer and then reads it back while asking for a connect
 * response; ProtocolException is expected because the frame's tag differs from the one requested.
 */
package com.galrilor.jdbcdriver;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galrilor.wirelineprotocol.messages.v4.ExecuteRequest;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

class WireProtocolTest {

    @Test
    void unexpectedTagIsRefused() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This writer's empty input is never read; it exists only to produce bytes in out.
        new WireProtocol(new ByteArrayInputStream(new byte[0]), out)
                .write(WireProtocol.EXECUTE_REQUEST, new ExecuteRequest("select 1"));
        WireProtocol protocol = new WireProtocol(new ByteArrayInputStream(out.toByteArray()), out);
        assertThrows(ProtocolException.class, () -> protocol.read(WireProtocol.CONNECT_RESPONSE));
    }
}
