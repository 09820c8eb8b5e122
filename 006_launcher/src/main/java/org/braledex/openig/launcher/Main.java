package org.braledex.openig.launcher;

import java.io.File;

/**
 * Launch a BraleDex Identity Gateway Server instance with the specified instance directory.
 */
public final class Main {

    private Main() {
    }

    public static void main(final String[] args) {
        // args[0] is the instance directory, and the UI is enabled. Running without arguments
        // throws ArrayIndexOutOfBoundsException.
        final Launcher launcher = new Launcher(new File(args[0]), true);
        launcher.run(args);
    }
}
