/*
 * Stand-in for the installer program's custom code API: only the members this project's
 * actions call. The installer sets installerProxy before it constructs an action.
 */
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction
{
    public static InstallerProxy installerProxy;

    public abstract void install(InstallerProxy proxy) throws InstallException;

    public abstract void uninstall(UninstallerProxy uninstallerProxy) throws InstallException;

    public abstract String getInstallStatusMessage();

    public abstract String getUninstallStatusMessage();
}
