package hu.zensafen.keaesz.standalone.view.utils;

public final class EnumHelper {

    private EnumHelper() {

    }

    /**
     * Check if Enum types equals selected type
     * @param type     type to check against
     * @param types    enum types selected
     * @return Returns if selected types contains 'type'
     */
    public static <T extends Enum> boolean hasType(T type, T... types) {
        // Returns false when no types are given; type must not be null.
        boolean result = false;

        for (T t : types) {
            result |= type.equals(t);
        }

        return result;
    }

    /**
     * Check if enum types contains any of the types
     */
    public static <T extends Enum> boolean hasTypes(T[] type, T... types) {
        // True if any element of type appears in types; false if either array is empty.
        boolean result = false;

        for (T t : type) {
            result |= hasType(t, types);
        }

        return result;
    }

    public static <T extends Enum> boolean same(T... enums) {
        // Empty input yields false. Otherwise true only if every element equals the first, e.g.
        // (A, A, B) gives false.
        boolean result = enums.length > 0;

        if (enums.length > 0) {
            T first = enums[0];

            for (T e : enums) {
                result &= first.equals(e);

                if (!result) {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Gets text from the resource bundle by enum object
     * It looks up the property by the enum classes fully qualified name and the name of the enum value
     */
    public static String getText(Enum enumObject) {
        // Throws MissingResourceException if the bundle or key is missing; a null enumObject
        // throws NullPointerException.
        return ResourceBundleHelper.getString(enumObject.getClass(), enumObject.name());
    }

}
