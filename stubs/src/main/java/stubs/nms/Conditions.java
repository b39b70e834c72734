/*
 * query() keeps the objects for which matches() finds every condition true, reading each data
 * field through property() and judging it with holds(), then sorts with compareValues(). A
 * property the bean lacks throws IllegalArgumentException. An operator outside the listed ones
 * throws only when both values are non-null; otherwise the object does not match.
 */
package stubs.nms;

import com.brireria.core.dto.BaseFilterConditionDTO;
import com.brireria.core.dto.FilterSettingsDTO;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Part of the NMS server stand-in: answers a FilterSettingsDTO query on objects held in memory.
 * Every condition must hold; a condition's data field is a bean property path such as
 * "parentDevice.deviceId". STRING_CONTAINS takes an SQL LIKE pattern ("%" any text, "_" any
 * character) that must match the whole text, as the rules write them ("%" + text + "%"). The result is sorted by sortBy and cut to firstResult and maxResults
 * (a maxResults of 0 or none means all).
 */
class Conditions {

	static <T> List<T> query(Collection<T> objects, FilterSettingsDTO settings) {
		List<T> result = new ArrayList<T>();
		for (T object : objects) {
			if (matches(object, settings)) {
				result.add(object);
			}
		}
		if (settings != null && settings.getSortBy() != null) {
			final String sortBy = settings.getSortBy();
			final int direction = settings.isSortAsc() ? 1 : -1;
			Collections.sort(result, new Comparator<T>() {
				public int compare(T a, T b) {
					return direction * compareValues(property(a, sortBy), property(b, sortBy));
				}
			});
		}
		if (settings != null) {
			// With 8 matches, firstResult 5 and maxResults 10: from is 5 and to is min(8, 15) = 8,
			// so three objects remain; a firstResult past the end gives an empty list.
			int from = settings.getFirstResult() == null ? 0 : (int) Math.min(settings.getFirstResult(), result.size());
			int to = settings.getMaxResults() == null || settings.getMaxResults() <= 0 ? result.size()
					: (int) Math.min(result.size(), from + settings.getMaxResults());
			result = new ArrayList<T>(result.subList(from, to));
		}
		return result;
	}

	static boolean matches(Object object, FilterSettingsDTO settings) {
		if (settings != null && settings.getFilterConditions() != null) {
			for (BaseFilterConditionDTO condition : settings.getFilterConditions()) {
				if (!holds(property(object, condition.getDataField()), condition.getOperator(), condition.getValue())) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean holds(Object actual, int operator, Object value) {
		if (operator == BaseFilterConditionDTO.IS_NULL) {
			return actual == null;
		} else if (operator == BaseFilterConditionDTO.IS_NOT_NULL) {
			return actual != null;
		} else if (operator == BaseFilterConditionDTO.EQ) {
			return compareValues(actual, value) == 0;
		} else if (operator == BaseFilterConditionDTO.NO_EQ) {
			return compareValues(actual, value) != 0;
		} else if (operator == BaseFilterConditionDTO.STRING_CONTAINS) {
			return actual != null && value != null && like(actual.toString(), value.toString());
		} else if (operator == BaseFilterConditionDTO.IN || operator == BaseFilterConditionDTO.NOT_IN) {
			boolean in = false;
			for (Object item : (Collection<?>) value) {
				in |= compareValues(actual, item) == 0;
			}
			return in == (operator == BaseFilterConditionDTO.IN);
		} else if (actual == null || value == null) {
			return false;
		}
		int comparison = compareValues(actual, value);
		if (operator == BaseFilterConditionDTO.GT) {
			return comparison > 0;
		} else if (operator == BaseFilterConditionDTO.LT) {
			return comparison < 0;
		} else if (operator == BaseFilterConditionDTO.GT_OR_EQ) {
			return comparison >= 0;
		} else if (operator == BaseFilterConditionDTO.LT_OR_EQ) {
			return comparison <= 0;
		}
		throw new IllegalArgumentException("Unsupported operator " + operator);
	}

	private static boolean like(String text, String pattern) {
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
	}

	/**
	 * Numbers by value, dates by time, other values by their text; null is the lowest.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		} else if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		} else if (a instanceof Date && b instanceof Date) {
			return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
		} else if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}

	static Object property(Object object, String path) {
		Object value = object;
		for (String name : path.split("\\.")) {
			if (value == null) {
				return null;
			}
			try {
				PropertyDescriptor found = null;
				for (PropertyDescriptor descriptor : Introspector.getBeanInfo(value.getClass()).getPropertyDescriptors()) {
					if (descriptor.getName().equals(name) && descriptor.getReadMethod() != null) {
						found = descriptor;
					}
				}
				if (found == null) {
					throw new IllegalArgumentException(value.getClass().getSimpleName() + " has no property " + name);
				}
				value = found.getReadMethod().invoke(value);
			} catch (IllegalArgumentException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return value;
	}
}
