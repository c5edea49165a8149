/*
 * Stand-in for the installer program's variable store: $NAME$ variables, services and locale
 * text. There is no locale file here, so getValue gives the key itself.
 */
package com.zerog.ia.api.pub;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallerProxy
{
    private static final Pattern VARIABLE = Pattern.compile("\\$(\\w+)\\$");
    private final Map<String, Object> variables = new HashMap<String, Object>();

    /**
     * Replaces every $NAME$ with that variable's value, itself substituted; an unset name gives "".
     */
    public String substitute(String text)
    {
        Matcher m = VARIABLE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            Object value = variables.get(m.group(1));
            m.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : substitute(value.toString())));
        }
        m.appendTail(result);
        return result.toString();
    }

    /** Takes the name with or without its enclosing $ signs. */
    public void setVariable(String name, Object value)
    {
        variables.put(name.replace("$", ""), value);
    }

    public Object getVariable(String name)
    {
        return variables.get(name.replace("$", ""));
    }

    public Object getService(Class service)
    {
        return service == CustomError.class ? new CustomError() : null;
    }

    public String getValue(String key)
    {
        return key;
    }
}
