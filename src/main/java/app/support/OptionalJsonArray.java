/*
 * A JSON array that can report itself as null when empty, if it was created with rejectEmpty set.
 */
package app.support;

import org.json.JSONArray;

public class OptionalJsonArray extends JSONArray {
    private final boolean rejectEmpty;

    public OptionalJsonArray(boolean rejectEmpty) {
        this.rejectEmpty = rejectEmpty;
    }

    public OptionalJsonArray nullIfEmpty() {
        // With rejectEmpty false, the array is returned even when empty.
        if (rejectEmpty && this.length() <= 0)
            return null;
        return this;
    }
}
