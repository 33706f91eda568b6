/*
 * Collects warnings and errors as JDBC chains, appending each to the end through a kept tail
 * reference. Server warning and error responses are converted to SQLWarning and SQLException, with
 * any server stack trace appended after a newline. checkErrors throws the whole error chain once
 * and clears it, while getWarnings returns the warning chain for callers to read. NullDiagnostic
 * discards everything, so checkErrors on it never throws.
 */
package com.galrilor.jdbcdriver;

import com.galrilor.wirelineprotocol.messages.v4.ErrorResponse;
import com.galrilor.wirelineprotocol.messages.v4.WarningResponse;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Holds SQL warnings and error exceptions.
 */

class SQLDiagnostic {

    /**
     * Head and tail of each chain; the tail makes appending constant time, and a stale tail does
     * no harm because adding to an empty head starts a new chain.
     */
    private SQLException exceptions;
    private SQLException lastException;
    private SQLWarning warnings;
    private SQLWarning lastWarning;

    void addWarning(SQLWarning w) {
        if (w == null) {
            return;
        }
        if (warnings == null) {
            warnings = w;
        } else {
            lastWarning.setNextWarning(w);
        }
        lastWarning = w;
    }

    void addWarning(WarningResponse warningResponse) {
        String warnStr = warningResponse.getWarningString();
        if (warningResponse.isSetStackTrace()) {
            warnStr += "\n" + warningResponse.getStackTrace();
        }
        addWarning(new SQLWarning(warnStr, warningResponse.getSqlStateCode(),
                warningResponse.getWarningCode()));
    }

    void addException(SQLException e) {
        if (e == null) {
            return;
        }
        if (exceptions == null) {
            exceptions = e;
        } else {
            lastException.setNextException(e);
        }
        lastException = e;
    }

    void addException(ErrorResponse errorResponse) {
        String errStr = errorResponse.getErrorString();
        if (errorResponse.isSetStackTrace()) {
            errStr += "\n" + errorResponse.getStackTrace();
        }
        addException(new SQLException(errStr, errorResponse.getSqlStateCode(),
                errorResponse.getErrorCode()));
    }

    /**
     * Only warnings are cleared; pending errors still throw from checkErrors.
     */
    void clearWarnings() {
        warnings = null;
    }

    void clearAll() {
        warnings = null;
        exceptions = null;
    }

    /**
     * The chain is cleared before throwing so the same errors are not reported again on the next
     * check.
     */
    void checkErrors() throws SQLException {
        if (exceptions != null) {
            SQLException tmp = exceptions;
            exceptions = null;
            throw tmp;
        }
    }

    SQLWarning getWarnings() {
        return warnings;
    }

    SQLException getExceptions() {
        return exceptions;
    }

    public static class NullDiagnostic extends SQLDiagnostic {
        @Override void addWarning(SQLWarning w) {}
        @Override void addWarning(WarningResponse w) {}
        @Override void addException(SQLException e) {}
        @Override void addException(ErrorResponse errorResponse) {}
        @Override void clearWarnings() {}
        @Override void clearAll() {}
        @Override void checkErrors() {}
        @Override SQLWarning getWarnings() { return null; }
        @Override SQLException getExceptions() { return null; }
    }
}
