/*
 * Stand-in for Umeng's feedback SDK (not served). Called members only. The real SDK looks its
 * resources up by name under this package; the stand-in builds its screen in code and only keeps
 * the name.
 */
package com.umeng.fb.util;

public class Res {
	private static String packageName;

	public static void setPackageName(String name) {
		packageName = name;
	}
}
