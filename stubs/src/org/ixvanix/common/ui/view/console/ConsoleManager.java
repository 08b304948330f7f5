/* Stand-in for the IDE's launch console (not served by any registry): a message console in the Console view. */
package org.ixvanix.common.ui.view.console;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;

public class ConsoleManager {
    private final MessageConsole console;

    public ConsoleManager(String name) {
        console = new MessageConsole(name, null);
        ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
    }

    public void show() {
        ConsolePlugin.getDefault().getConsoleManager().showConsoleView(console);
    }
}
