/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.elvavan.elvavan_culinaryresearch;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "com.elvavan.elvavan_culinaryresearch.permission.C2D_MESSAGE";
	}
}
