/*
 * Maps each angle unit to the int stored in preferences and back, and cycles through the units in
 * declaration order.
 */
package units;

/**
 * Units an angle is shown in. The int value is what the screens store in their *_UNIT_MODE
 * preferences.
 */
public enum AngleUnit {
    DEGREE(0),
    PERCENT(1),
    DEGREE_DEC(2),
    PERCENT_DEC(3);

    private final int value;

    AngleUnit(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** An unknown value gives DEGREE. */
    public static AngleUnit fromValue(int value) {
        for (AngleUnit unit : values()) {
            if (unit.value == value) {
                return unit;
            }
        }
        return DEGREE;
    }

    public static AngleUnit next(AngleUnit unit) {
        // Wraps around: PERCENT_DEC, ordinal 3, gives (3 + 1) % 4 = 0, which is DEGREE.
        return values()[(unit.ordinal() + 1) % values().length];
    }
}
