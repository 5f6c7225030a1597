/*
 * Declares a one-method contract for parsed records that return text via getNFCText.
 */
package com.lorvavo.wsandroidmd.util.record;

public interface ParsedNdefRecord {
    /**
     * The contract sets no rule on null, empty or formatting.
     */
    String getNFCText();
}
