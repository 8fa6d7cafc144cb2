/*
 * Maps one command name to the name of the command it forwards to; getDescription always returns
 * null, and remove clears both names so the getters return null afterwards.
 */
package com.vellatra.cbinfo.datasource.impl.redirect.command;

import com.vellatra.cbinfo.datasource.interfaces.Command;

public class RedirectCommand implements Command {
    private String name = null;
    private String redirectToCommand = null;

    public RedirectCommand(String name, String redirectToCommand) {
        this.name = name;
        this.redirectToCommand = redirectToCommand;
    }

    public String getDescription() {
        return null;
    }

    public String getName() {
        return name;
    }

    public String getRedirectToCommand() {
        return redirectToCommand;
    }

    public void remove() throws Exception {
        name = null;
        redirectToCommand = null;
    }
}
