package me.obnonia.rk.util;

/**
 * The decoder for encoded database fields. Its only caller (HttpRequest.decryptDatabaseField) is never
 * called, and the encoding hides content, so no working decoder is written here: every call
 * throws DatabaseContentDecodeException("unsupported").
 */
public class DatabaseContentCodec {

    public static String decodeDatabaseField(String data) {
        throw new DatabaseContentDecodeException("unsupported");
    }
}
