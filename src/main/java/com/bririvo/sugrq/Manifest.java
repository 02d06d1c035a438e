/*
 * Holds custom permission name strings for push messages and push providers, grouped in a nested
 * permission class. Code can refer to them as constants instead of repeating the literals.
 */
package com.bririvo.sugrq;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.bririvo.sugrq.permission.C2D_MESSAGE";
        public static final String MESSAGE = "com.bririvo.sugrq.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.bririvo.sugrq.permission.MIPUSH_RECEIVE";
        public static final String PROCESS_PUSH_MSG = "com.bririvo.sugrq.permission.PROCESS_PUSH_MSG";
        public static final String PUSH_PROVIDER = "com.bririvo.sugrq.permission.PUSH_PROVIDER";
        public static final String PUSH_WRITE_PROVIDER = "com.bririvo.sugrq.permission.PUSH_WRITE_PROVIDER";
    }
}
