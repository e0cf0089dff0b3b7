/*
 * Names two camera choices: main and front.
 */
package com.soltania.avlib;

public enum CamType {

    MAIN,

    FRONT
}
