/*
 * Stand-in for the installer program's part in running custom code actions: it loads the
 * variables, then for each step sets CustomCodeAction.installerProxy, constructs the action and
 * calls install or uninstall, keeping the variables across the steps.
 *
 * Usage: ActionRunner <variables.properties> (install|uninstall):<action class> ...
 */
package installer;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.FileReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Properties;

public class ActionRunner
{
    public static void main(String[] args) throws Exception
    {
        Properties variables = new Properties();
        try (Reader reader = new FileReader(args[0])) {
            variables.load(reader);
        }
        InstallerProxy proxy = new InstallerProxy();
        for (String name : variables.stringPropertyNames()) {
            proxy.setVariable(name, variables.getProperty(name));
        }
        run(proxy, Arrays.copyOfRange(args, 1, args.length));
    }

    public static void run(InstallerProxy proxy, String... steps) throws Exception
    {
        UninstallerProxy uninstallerProxy = new UninstallerProxy();
        for (String step : steps) {
            String[] modeAndClass = step.split(":", 2);
            System.out.println(step);
            CustomCodeAction.installerProxy = proxy;
            CustomCodeAction action = (CustomCodeAction) Class.forName(modeAndClass[1]).getDeclaredConstructor().newInstance();
            if (modeAndClass[0].equals("install")) {
                action.install(proxy);
            } else {
                action.uninstall(uninstallerProxy);
            }
        }
    }
}
