/*
 * Holds one settings key and its value, set when the object is built and read through the two
 * getters.
 */
package mn.btgt.btgtbarimt.database;

/**
 * One row of the settings table: a key and its value.
 */
public class Settings {

    String _key;
    String _value;

    public Settings(String key, String value) {
        this._key = key;
        this._value = value;
    }

    public String get_key() {
        return _key;
    }

    public String get_value() {
        return _value;
    }
}
