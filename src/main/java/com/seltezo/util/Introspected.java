package com.seltezo.util;

/**
 * {@code Introspected} is a tag interface without members.
 */
public interface Introspected {
}
