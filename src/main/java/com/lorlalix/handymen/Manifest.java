package com.lorlalix.handymen;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name built from the app package. It must match the manifest declaration.
         */
        public static final String C2D_MESSAGE="com.lorlalix.handymen.permission.C2D_MESSAGE";
    }
}
