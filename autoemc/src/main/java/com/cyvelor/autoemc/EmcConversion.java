/*
 * Mutable record of one conversion: the mapper and entry that produced it, the output id with its
 * count, and the typed, counted inputs. Strings default to empty and counts to 1.
 */
package com.cyvelor.autoemc;

import java.util.ArrayList;
import java.util.List;

public final class EmcConversion {
    public String mapperId = "";
    public String conversionId = "";
    public String output = "";
    public int outputCount = 1;
    public final List<Input> inputs = new ArrayList<>();

    public static final class Input {
        public String type = "";
        public String id = "";
        public int count = 1;

        public Input(String type, String id, int count) {
            this.type = type;
            this.id = id;
            this.count = count;
        }
    }
}
