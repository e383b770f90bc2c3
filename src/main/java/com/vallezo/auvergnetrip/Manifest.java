/*
 * Holds permission name strings as static constants, each prefixed with the app package name.
 */
package com.vallezo.auvergnetrip;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.vallezo.auvergnetrip.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE="com.vallezo.auvergnetrip.permission.MAPS_RECEIVE";
		
	}
}
