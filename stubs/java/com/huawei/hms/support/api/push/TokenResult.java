/*
 * Stand-in for HMS's token result; the token itself would come by broadcast from HMS.
 */
package com.huawei.hms.support.api.push;

public class TokenResult {
}
