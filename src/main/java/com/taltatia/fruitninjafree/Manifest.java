/*
 * Empty holder class with a nested, empty permission class, and no members.
 */
package com.taltatia.fruitninjafree;

public final class Manifest {
    public static final class permission {
    }
}
