/*
 * Stand-in for HMS's pending result.
 */
package com.huawei.hms.support.api.client;

public interface PendingResult<T> {
    T await();
}
