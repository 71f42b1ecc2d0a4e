package hu.zensafen.keaesz.utils.enumeration;

import hu.zensafen.keaesz.utils.ResourceBundleHelper;

public final class EnumHelper {

	private EnumHelper() {
	}

	/**
	 * Has if some of types is equal with type
	 *
	 * @param <T> enum type
	 * @param type the value to look for
	 * @param types the values to compare with
	 * @return true if type equals any of types
	 */
	@SuppressWarnings("empty-statement")
	public static <T extends Enum> boolean hasType(T type, T... types) {
		// Empty types gives false; a null type throws NullPointerException once types is
		// non-empty.
		boolean result = false;
		for (T t : types) {
			// Does not stop at the first match; every element is compared.
			result |= type.equals(t);
		}
		return result;
	}

	/**
	 * Has type if types contains any member of type aray
	 *
	 * @param <T> enum type
	 * @param type the values to look for
	 * @param types the values to compare with
	 * @return true if any member of type is in types
	 */
	@SuppressWarnings("empty-statement")
	public static <T extends Enum> boolean hasTypes(T[] type, T... types) {
		// Empty type array gives false regardless of types.
		boolean result = false;
		for (T t : type) {
			result |= hasType(t, types);
		}
		return result;
	}

	/**
	 * Ha minden tagja megegyezik
	 *
	 * @param <T> enum type
	 * @param enums the values to compare
	 * @return true if not empty and all members are equal
	 */
	public static <T extends Enum> boolean same(T... enums) {
		// An empty argument list counts as not the same, so the result is false.
		boolean result = enums.length > 0;
		if (enums.length > 0) {
			T first = enums[0];
			for (T t : enums) {
				// The first element is compared with itself too, which is always true.
				result &= first.equals(t);
				if (!result) {
					return result;
				}
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Looks up the constant name as key in the bundle named after the enum class, using the
	 * default locale; throws if missing.
	 */
	public static String getText(Enum enumObject) {
		return ResourceBundleHelper.getString(enumObject.getClass(), enumObject.name());
	}
}
