/*
 * Three gender options. MALE and FEMALE have ordinals 0 and 1, and ALL means both.
 */
package com.ixmevex.hoochat.common;

public enum GenderType {
    MALE,            //0
    FEMALE,          //1
    ALL              //全部
}
