/*
 * Checks how SQLDiagnostic collects errors and warnings. Added exceptions are chained and thrown
 * together by checkErrors, which then has nothing left to throw. Error and warning responses
 * become SQLException and SQLWarning objects whose message joins the text and the stack trace with
 * a newline, keeping state and code.
 */
package com.galrilor.jdbcdriver;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galrilor.wirelineprotocol.messages.v4.ErrorResponse;
import com.galrilor.wirelineprotocol.messages.v4.WarningResponse;
import java.sql.SQLException;
import org.junit.jupiter.api.Test;

class SQLDiagnosticTest {

    @Test
    void checkErrorsThrowsTheChainOnce() {
        SQLDiagnostic diagnostic = new SQLDiagnostic();
        diagnostic.addException(new SQLException("first"));
        diagnostic.addException(new SQLException("second"));
        SQLException e = assertThrows(SQLException.class, diagnostic::checkErrors);
        // The first exception added is the head of the chain, and the second hangs off it as its
        // next exception.
        assertEquals("second", e.getNextException().getMessage());
        assertDoesNotThrow(diagnostic::checkErrors);
    }

    @Test
    void stackTraceIsAppendedOnANewLine() {
        SQLDiagnostic diagnostic = new SQLDiagnostic();
        diagnostic.addWarning(new WarningResponse("careful", "01000", 1).setStackTrace("at w"));
        diagnostic.addException(new ErrorResponse("bad", "42000", 7).setStackTrace("at e"));
        assertEquals("careful\nat w", diagnostic.getWarnings().getMessage());
        SQLException e = assertThrows(SQLException.class, diagnostic::checkErrors);
        assertEquals("bad\nat e", e.getMessage());
        assertEquals("42000", e.getSQLState());
        assertEquals(7, e.getErrorCode());
    }
}
