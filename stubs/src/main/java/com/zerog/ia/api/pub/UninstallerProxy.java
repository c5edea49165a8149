/*
 * Stand-in for the installer program's uninstall-time proxy; the actions call none of its members.
 */
package com.zerog.ia.api.pub;

public class UninstallerProxy
{
}
