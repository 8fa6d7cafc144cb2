package com.vellatra.jdaf.servlet;

/**
 * A button of the admin console that runs a command.
 */
public class AdminQuickCommand {

    protected String command;
    protected String label;
    protected String description;

    /**
     * @param command The command the button runs.
     * @param label The text of the button.
     * @param description The tooltip of the button.
     */
    public AdminQuickCommand(String command, String label, String description) {
        this.command = command;
        this.label = label;
        this.description = description;
    }

    public String getCommand() {
        return command;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }
}
