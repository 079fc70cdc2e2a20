/*
 * Lets an enum expose the int value it is written as in JSON.
 */
package com.telbetix.jardis.core;

public interface IntTypeEnum {

    int getValue();

}
