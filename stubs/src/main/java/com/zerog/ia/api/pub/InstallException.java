/*
 * Stand-in for the installer program's exception that an action may throw to fail its step.
 */
package com.zerog.ia.api.pub;

public class InstallException extends Exception
{
    public InstallException(String message)
    {
        super(message);
    }
}
