/*
 * Stand-in for the installer program's error service: collects what an action reports and, on
 * log(), writes it to IASys.err.
 */
package com.zerog.ia.api.pub;

public class CustomError
{
    private String logDescription;
    private String remedialText;
    private final StringBuilder errors = new StringBuilder();

    public void setLogDescription(String logDescription)
    {
        this.logDescription = logDescription;
    }

    public void setRemedialText(String remedialText)
    {
        this.remedialText = remedialText;
    }

    public void appendError(String error, int level)
    {
        errors.append("  [").append(level).append("] ").append(error).append('\n');
    }

    public void log()
    {
        IASys.err.print("ERROR: " + logDescription + "\n  remedy: " + remedialText + "\n" + errors);
    }
}
