/*
 * Stand-in for the maker's AMF helpers (ru.vallera.commons.amf.io), which are not published.
 * Written for this build from its caller in ServerConnector.
 */
package ru.vallera.commons.amf.io;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;

public class AmfValidator {

	/**
	 * Brings a value decoded from AMF (numbers as Integer or Double, arrays as Object[] or List)
	 * to the Java type named the way the generated stubs name it: "int", "java.lang.String",
	 * "java.lang.String[]".
	 */
	public static Object validate(Object value, String returnType) throws ClassNotFoundException {
		if (value == null || returnType.equals("void")) {
			return null;
		}
		if (returnType.endsWith("[]")) {
			String componentType = returnType.substring(0, returnType.length() - 2);
			List<?> items = value instanceof List ? (List<?>) value : Arrays.asList((Object[]) value);
			Object array = Array.newInstance(typeOf(componentType), items.size());
			for (int i = 0; i < items.size(); i++) {
				Array.set(array, i, validate(items.get(i), componentType));
			}
			return array;
		}
		if (value instanceof Number) {
			Number n = (Number) value;
			switch (returnType) {
				case "int": case "java.lang.Integer": return n.intValue();
				case "long": case "java.lang.Long": return n.longValue();
				case "double": case "java.lang.Double": return n.doubleValue();
				case "float": case "java.lang.Float": return n.floatValue();
				case "short": case "java.lang.Short": return n.shortValue();
				case "byte": case "java.lang.Byte": return n.byteValue();
			}
		}
		return value;
	}

	private static Class<?> typeOf(String name) throws ClassNotFoundException {
		switch (name) {
			case "int": return int.class;
			case "long": return long.class;
			case "double": return double.class;
			case "float": return float.class;
			case "short": return short.class;
			case "byte": return byte.class;
			case "boolean": return boolean.class;
			case "char": return char.class;
		}
		return name.endsWith("[]") ? Array.newInstance(typeOf(name.substring(0, name.length() - 2)), 0).getClass() : Class.forName(name);
	}
}
