/*
 * Stand-in for the installer program's output streams.
 */
package com.zerog.ia.api.pub;

import java.io.PrintStream;

public class IASys
{
    public static PrintStream err = System.err;
}
