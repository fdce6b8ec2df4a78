/*
 * Stand-in for the Unipos SDK's extra card data passed to CardObserver; the library reads none of it.
 */
package com.renratra.sdkservice;

public class CardMap {
}
