package me.obnonia.rk.util;

public class DatabaseContentDecodeException extends RuntimeException {
    private final int dbFormat;

    public DatabaseContentDecodeException(String message) {
        this(message, 0);
    }

    public DatabaseContentDecodeException(String message, int dbFormat) {
        super(message);
        this.dbFormat = dbFormat;
    }

    public int getDbFormat() {
        return dbFormat;
    }
}
