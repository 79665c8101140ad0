/*
 * Wraps Jackson's deserializer for side-menu rows so each row is buffered as a tree and
 * deserialized from that copy. A failure is logged and turned into null instead of aborting the
 * enclosing list. newDelegatingInstance keeps this wrapper in place whenever Jackson rebuilds the
 * delegate.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;

/**
 * Reads a side-menu row with Jackson's own deserializer for SpotManRowNavDocument. A malformed
 * row becomes null, which NavDocument.getElements drops, so the other rows are still shown.
 */
public class SpotManRowNavDocDeserializer extends DelegatingDeserializer {
    private static final long serialVersionUID = 6946279135337602181L;

    protected static final String TAG = SpotManRowNavDocDeserializer.class.getSimpleName();

    public SpotManRowNavDocDeserializer(JsonDeserializer<?> deserializer) {
        super(deserializer);
    }

    @Override
    protected JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> newDelegatee) {
        return new SpotManRowNavDocDeserializer(newDelegatee);
    }

    @Override
    public Object deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        // The whole row is read first, so a failure inside it leaves the parser after the row.
        JsonNode row = parser.getCodec().readTree(parser);
        JsonParser rowParser = row.traverse(parser.getCodec());
        // A parser from traverse starts before the first token, so it is advanced onto the row's
        // opening token, which the delegate expects to be current.
        rowParser.nextToken();
        try {
            return _delegatee.deserialize(rowParser, context);
        } catch (IOException | RuntimeException e) {
            PrireRoLog.w(TAG, "Skipping malformed side menu row: " + row, e);
            return null;
        } finally {
            // Only the tree parser is closed; the outer parser stays open and is positioned after
            // the row.
            rowParser.close();
        }
    }
}
