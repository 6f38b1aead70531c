/*
 * Renders arbitrary objects as readable text and also holds shared date, number and stack-trace
 * formatting helpers. describe is the entry point: it formats numbers, strings, dates and booleans
 * directly and otherwise walks the readable bean properties reported by Commons BeanUtils. Maps,
 * collections and object arrays go to mapToString, collectionToString and arrayToString, which
 * call describe again on each element. The two static formatters are shared by every caller, so
 * the methods that use them are synchronized.
 */
package com.renletro.common;

import java.beans.PropertyDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

public class BeanFormatter {

	/**
	 * Shared by all threads; formatDate reapplies its pattern on every call, so no pattern carries
	 * over from an earlier caller.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat();
	private static DecimalFormat numberFormat = new DecimalFormat();
	
	public BeanFormatter() {
	}

	/**
	 * Returns an empty string for null and for Class instances, which isClassType keeps out of the
	 * property walk. Any other object that is not a leaf type becomes "(Class=pkg.Foo, a=1,
	 * b=(Class=...))", with one entry per readable property.
	 */
	public static String describe(Object bean) {
		if (bean == null) {
			return "";
		}
		PropertyDescriptor[] ds = PropertyUtils.getPropertyDescriptors(bean);
		StringBuffer sb = new StringBuffer();
		Class<?> c = bean.getClass();
		if (bean instanceof Number) {
			sb.append(formatNumber((Number) bean));
		} else if (bean instanceof String) {
			sb.append((String) bean);
		} else if (bean instanceof Date) {
			sb.append(formatDate((Date) bean, null));
		} else if (bean instanceof Boolean) {
			sb.append(String.valueOf(bean));
		} else if (!isClassType(c)) {
			sb.append("(");
			sb.append("Class=");
			sb.append(c.getName());
			for (int i = 0; i < ds.length; i++) {
				PropertyDescriptor d = ds[i];
				if (PropertyUtils.isReadable(bean, d.getName())) {
					sb.append(", ");
					sb.append(d.getName());
					sb.append("=");

					Object value;
					// A failing getter is rethrown unchecked and unwrapped, which aborts the whole
					// description.
					try {
						value = PropertyUtils.getSimpleProperty(bean, d
								.getName());
					} catch (Exception e) {
						// Passed on to the caller unchanged
						throw sneakyThrow(e);
					}

					// Simple-typed values go through String.valueOf, so a Date property prints
					// Date.toString output and a number prints unformatted, unlike the top-level
					// branches above.
					if (BeanFormatter.isSimpleType(d.getPropertyType())) {
						sb.append(String.valueOf(value));
					} else if (value instanceof Map) {
						sb.append(mapToString((Map) value));
					} else if (value instanceof Collection) {
						sb.append(collectionToString((Collection) value));
					} else if (value instanceof Object[]) {
						sb.append(arrayToString((Object[]) value));
					} else {
						// Any other value is described recursively; a null value yields an empty
						// string.
						sb.append(describe(value));
					}
				}
			}
			sb.append(")");
		}
		return sb.toString();
	}

	/**
	 * A null array gives "[]"; elements are joined with ", ", so {1, "a"} becomes "[1, a]".
	 */
	public static String arrayToString(Object[] os) {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		if (os != null) {
			for (int j = 0; j < os.length; j++) {
				if (j > 0) {
					sb.append(", ");
				}
				sb.append(describe(os[j]));
			}
		}
		sb.append("]");
		return sb.toString();
	}

	public static String collectionToString(Collection os) {
		if (os == null) {
			return "[]";
		}
		return arrayToString(os.toArray());
	}

	/**
	 * Entries appear in the map's own iteration order as "{k=v, k2=v2}"; a null map gives "{}".
	 */
	public static String mapToString(Map m) {
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		if (m != null) {
			int j = 0;
			for (Object key : m.keySet()) {
				if (j > 0) {
					sb.append(", ");
				}
				sb.append(describe(key));
				sb.append("=");
				sb.append(describe(m.get(key)));
				j++;
			}
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Matches exact classes only, so java.sql.Date or any other Date subclass apart from Timestamp
	 * is not simple; char and Character are not listed.
	 */
	public static boolean isSimpleType(Class javaType) {
		if (javaType.equals(int.class)) {
			return true;
		}
		if (javaType.equals(Integer.class)) {
			return true;
		}
		if (javaType.equals(long.class)) {
			return true;
		}
		if (javaType.equals(Long.class)) {
			return true;
		}
		if (javaType.equals(byte.class)) {
			return true;
		}
		if (javaType.equals(Byte.class)) {
			return true;
		}
		if (javaType.equals(short.class)) {
			return true;
		}
		if (javaType.equals(Short.class)) {
			return true;
		}
		if (javaType.equals(boolean.class)) {
			return true;
		}
		if (javaType.equals(Boolean.class)) {
			return true;
		}
		if (javaType.equals(float.class)) {
			return true;
		}
		if (javaType.equals(Float.class)) {
			return true;
		}
		if (javaType.equals(double.class)) {
			return true;
		}
		if (javaType.equals(Double.class)) {
			return true;
		}
		if (javaType.equals(String.class)) {
			return true;
		}
		if (javaType.equals(Date.class)) {
			return true;
		}
		if (javaType.equals(Timestamp.class)) {
			return true;
		}
		return false;
	}

	public static boolean isClassType(Class javaType) {
		if (javaType.equals(Class.class)) {
			return true;
		}
		return false;
	}

	/**
	 * A null date gives null rather than an empty string; an empty pattern falls back to
	 * yyyy-MM-dd.
	 */
	public static synchronized String formatDate(Date date, String pattern) {
		if (date == null) {
			return null;
		}

		if (IdGenerator.isEmpty(pattern)) {
			pattern = "yyyy-MM-dd";
		}
		dateFormat.applyPattern(pattern);
		return dateFormat.format(date);
	}

	/**
	 * The pattern keeps at most three fraction digits and drops trailing zeros, so 3.14159 gives
	 * "3.142" and 2.0 gives "2".
	 */
	public static synchronized String formatNumber(Number number) {
		numberFormat.applyPattern("##.###");
		return numberFormat.format(number);
	}

	public static String stackTraceToString(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();		
		return sw.toString();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
