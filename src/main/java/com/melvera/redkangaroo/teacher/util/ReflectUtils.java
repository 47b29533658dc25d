package com.melvera.redkangaroo.teacher.util;

/**
 * Calls methods that may not exist on a device; every failure gives null.
 */
public class ReflectUtils {
	private ReflectUtils() {}

	public static final Object invokeMethod(Object target, String name, Class<?>[] types, Object[] args) {
		try {
			return target.getClass().getMethod(name, types).invoke(target, args);
		} catch (Exception e) {
			return null;
		}
	}

	public static final Object invokeStaticMethod(String className, String name, Class<?>[] types, Object[] args) {
		try {
			return Class.forName(className).getMethod(name, types).invoke(null, args);
		} catch (Exception e) {
			return null;
		}
	}
}
