package com.vellatra.cbinfo.servlet.adminservlet;

import java.util.ArrayList;

/**
 * Defines an AdminServlet2 UI command button.  The command button specifies
 * a command code, optional extra arguments, a display title and a tooltip
 * (the command code is used to form the 'command' element of the outgoing
 * web request).
 * 
 * CommandButtons have to be passed the correct context to generate their Html.
 */
public class CommandButton {
    private static final boolean DUMMY = true;  // Selects the protected constructor.
    protected final String title;
    protected final String tooltip;
    protected final String command;    // The command code.  Can be blank.
    protected final String arguments;  // addl args. to pass with the command.
    protected int privilegebits;   // The command ID bits.

    /**
     * Gen a command button without any arguments.
     */
    public CommandButton(String title, String tooltip, String command) {
        this(title, tooltip, command, null, DUMMY);
        assert title != null : "Null parameter not allowed";
        assert tooltip != null : "Null parameter not allowed";
        assert command != null : "Null parameter not allowed";
    }

    /**
     * Gen a command button with extra arguments.  Arguments are concatenated
     * into the html generated.
     */
    public CommandButton(String title, String tooltip, String command, String arguments) {
        this(title, tooltip, command, arguments, DUMMY);
        assert title != null : "Null parameter not allowed";
        assert tooltip != null : "Null parameter not allowed";
        assert command != null : "Null parameter not allowed";
        assert arguments != null : "Null parameter not allowed";
    }
    
    protected CommandButton(String title, String tooltip,
                            String command, String arguments, boolean dummy) {
        assert title != null : "Null parameter not allowed";
        
        this.title    = title;
        this.tooltip  = tooltip;
        this.command  = command;
        this.arguments = arguments;
    }
    
    /** User visible title text. */
    public String getTitle() {
        return title;
    }
    
    /** User visible tooltip text. */
    public String getTooltip() {
        return tooltip;
    }
    
    /** The command code. */
    public String getCommand() {
        return command;
    }

    /** Additional arguments passed with the command. */
    public String getArguments() {
        return arguments;
    }
    
    /**
     * Get the privilege bits value.  Note that this is specific to the
     * command and it processor.
     */
    public int getPrivilegeBits() {
        return privilegebits;
    }

    /**
     * Set the privilege bits value.  Note that this is specific to the
     * command and it processor.
     */
    public CommandButton setPrivilegeBits(int bits) {
        privilegebits = bits;
        return this;
    }
    
    /** Generates the html button string. */
    public String genHtml(String querycontext) {
        assert querycontext != null : "Null parameter not allowed";
        return genHtml(querycontext, false);
    }

    public String genHtml(String querycontext, boolean selected) {
        assert querycontext != null : "Null parameter not allowed";
        return genHtml(querycontext, selected, false);
    }
    
    public String genHtml(String querycontext, boolean selected, boolean disabled) {
        assert querycontext != null : "Null parameter not allowed";
        return genHtml(querycontext, selected, "myButton", disabled);
    }
    
    public String genHtml(String querycontext, boolean selected, String classname) {
        assert querycontext != null : "Null parameter not allowed";
        assert classname != null : "Null parameter not allowed";
        return genHtml(querycontext, selected, classname, false);
    }
    
    /**
     * Generate the html for the button, optionally marked as selected
     * and/or disabled.
     */
    public String genHtml(String querycontext, boolean selected, String classname, boolean disabled) {
        assert querycontext != null : "Null parameter not allowed";
        assert classname != null : "Null parameter not allowed";
        
        StringBuilder sb = new StringBuilder();
        AVP[] add = new AVP[] {
                            new AVP("command", getCommand())
                        };
        String command = "docommand('"+
	    		         QueryStringEncoder.join(
	    		          QueryStringEncoder.join(
	    		           QueryStringEncoder.encode(add),
	    		           querycontext),
	    		          arguments) 
	    		        +"');";
	String buttonclass = selected ? (classname + " " + "selected") : classname;

	AVP[] attr = null;
	if (disabled) {
            attr = new AVP[] {
                        new AVP("type",    "button"),
                        new AVP("class",   buttonclass),
                        new AVP("name",    "command"),
                        new AVP("value",   getCommand()),
                        new AVP("title",   getTooltip()),
                        new AVP("onclick", command),
                        new AVP("disabled", "disabled")
                    };
	} else {
            attr = new AVP[] {
                        new AVP("type",    "button"),
                        new AVP("class",   buttonclass),
                        new AVP("name",    "command"),
                        new AVP("value",   getCommand()),
                        new AVP("title",   getTooltip()),
                        new AVP("onclick", command)
                    };
	}
        HtmlUtils.genHtmlElement(sb, "button", attr);
        if (selected)
            sb.append("");
        sb.append(HtmlUtils.htmlescape(getTitle()));
        if (selected)
            sb.append("");
        sb.append("</button>");
        return sb.toString();
    }

    /**
     * Generate a list of buttons and return it as a string.
     */
    public static String genHtmlButtons(String context, ArrayList<CommandButton> vec) {
        StringBuilder sb = new StringBuilder();
        return genHtmlButtons(sb, context, vec).toString();
    }

    /**
     * Generate a list of buttons and append it to sb.
     */
    public static StringBuilder genHtmlButtons(StringBuilder sb, String context, ArrayList<CommandButton> vec) {
        assert sb != null : "Null parameter not allowed";
        assert context != null : "Null parameter not allowed";
        assert vec != null : "Null parameter not allowed";
        for (int i=0; i<vec.size(); i++) {
            sb.append(vec.get(i).genHtml(context));
            sb.append(' ');
        }
        return sb;
    }
}
