/*
 * Bit-mixing helpers: rot rotates an int left, and rehash1 scrambles a hash through rotations,
 * xors and subtractions before a bucket is picked.
 */
package com.seltezo.util.closedhash;

/**
 * Used for generating good hash.
 */
public class ClosedHashUtil {

	/**
	 * Bits shifted out on the left re-enter on the right.
	 */
	public static int rot(int val, int turns) {
		return (val << turns) | (val >>> (32 - turns));
	}

	public static int rehash1(int arg) {
		int a, b, c;
		a = b = c = Integer.MIN_VALUE;
		a += arg;
		c ^= b;
		c -= rot(b, 14);
		a ^= c;
		a -= rot(c, 11);
		b ^= a;
		b -= rot(a, 25);
		c ^= b;
		c -= rot(b, 16);
		a ^= c;
		a -= rot(c, 4);
		b ^= a;
		b -= rot(a, 14);
		c ^= b;
		c -= rot(b, 24);
		return c;
	}

}
