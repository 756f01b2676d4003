package com.elleza.bancaanxu2017;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission named after this package, used for its GCM messages.
     */
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.elleza.bancaanxu2017.permission.C2D_MESSAGE";
    }
}
