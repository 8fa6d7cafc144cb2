/*
 * Gathers fixed strings and privilege masks as constants so each is spelled once: form and query
 * names, HTML attribute names and values, environment variable names such as PATH and HOSTNAME,
 * and Java system property keys such as file.encoding and java.vm.version. Each S_ name is its
 * literal with every character that cannot appear in a Java identifier turned into an underscore,
 * so "--hidden--" becomes S___hidden__ and "&nbsp;" becomes S__nbsp_. The PRIV_ values are int bit
 * masks that combine into role levels. Nothing here holds state, and the class cannot be
 * instantiated.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

/**
 * Every member is static final and set from a literal or constant expression, so each is a
 * compile-time constant whose value is copied into referencing classes; changing one needs those
 * classes recompiled.
 */
public class AdminConst {
    public static final String S___hidden__ = "--hidden--";
    public static final String S___unknown__ = "--unknown--";
    public static final String S_1252 = "1252";
    public static final String S_login = "login";
    public static final String S_command = "command";
    public static final String S_tab = "tab";
    public static final String S_message = "message";
    public static final String S_password = "password";
    public static final String S_sortcolumn = "sortcolumn";
    public static final String S__nbsp_ = "&nbsp;";
    public static final String S_top = "top";
    /**
     * S__top and S__bottom are S_top and S_bottom with a leading '#', the URL fragment form that
     * points at the element whose id or anchor name is top or bottom.
     */
    public static final String S__top = "#top";
    public static final String S_bottom = "bottom";
    public static final String S__bottom = "#bottom";
    public static final String S_HOSTNAME = "HOSTNAME";
    public static final String S_COMPUTERNAME = "COMPUTERNAME";
    public static final String S_GET = "GET";
    public static final String S_PATH = "PATH";
    public static final String S_PGCLIENTENCODING = "PGCLIENTENCODING";
    public static final String S_POST = "POST";
    public static final String S_NLS_LANG = "NLS_LANG";
    public static final String S_TNS_ADMIN = "TNS_ADMIN";
    public static final String S_ORACLE_HOME = "ORACLE_HOME";
    public static final String S_ORACLE_SID = "ORACLE_SID";
    public static final String S_abortsession = "abortsession";
    public static final String S_action = "action";
    public static final String S_active = "active";
    public static final String S_age = "age";
    public static final String S_all = "all";
    public static final String S_button = "button";
    public static final String S_catalina_base = "catalina.base";
    public static final String S_class = "class";
    public static final String S_datasource = "datasource";
    public static final String S_debuglevel = "debuglevel";
    public static final String S_delete = "delete";
    public static final String S_deletecache = "deletecache";
    public static final String S_dir = "dir";
    public static final String S_disabled = "disabled";
    public static final String S_endpoint = "endpoint";
    public static final String S_file = "file";
    public static final String S_file_encoding = "file.encoding";
    public static final String S_filter = "filter";
    public static final String S_filtersession = "filtersession";
    public static final String S_form = "form";
    public static final String S_full = "full";
    public static final String S_generatedownloads = "generatedownloads";
    public static final String S_hidden = "hidden";
    public static final String S_id = "id";
    public static final String S_input = "input";
    public static final String S_inputfilter = "inputfilter";
    public static final String S_java_runtime_name = "java.runtime.name";
    public static final String S_java_runtime_version = "java.runtime.version";
    public static final String S_java_vm_vendor = "java.vm.vendor";
    public static final String S_java_vm_version = "java.vm.version";
    public static final String S_key = "key";
    public static final String S_lastlines = "lastlines";
    public static final String S_layerdebuglevel = "layerdebuglevel";
    public static final String S_logging = "logging";
    public static final String S_marked = "marked";
    public static final String S_method = "method";
    public static final String S_myButton = "myButton";
    public static final String S_myButton2 = "myButton2";
    public static final String S_myButton3 = "myButton3";
    public static final String S_name = "name";
    public static final String S_nojquery = "nojquery";
    public static final String S_nonexpired = "nonexpired";
    public static final String S_notabs = "notabs";
    public static final String S_off = "off";
    public static final String S_on = "on";
    public static final String S_onclick = "onclick";
    public static final String S_operation = "operation";
    public static final String S_option = "option";
    public static final String S_param = "param";
    public static final String S_persistent = "persistent";
    public static final String S_pos = "pos";
    /**
     * Same text as S_POST despite the lower-case name. Equal string constants are interned, so
     * both fields refer to one String object.
     */
    public static final String S_post = "POST";
    public static final String S_profile = "profile";
    public static final String S_redirect = "redirect";
    public static final String S_removeexpired = "removeexpired";
    public static final String S_removesession = "removesession";
    public static final String S_requestfilter = "requestfilter";
    public static final String S_reset = "reset";
    public static final String S_restricted = "restricted";
    public static final String S_retype = "retype";
    public static final String S_sessionid = "sessionid";
    public static final String S_select = "select";
    public static final String S_selected = "selected";
    public static final String S_setparam = "setparam";
    public static final String S_sfsconfig_xml = "sfsconfig.xml";
    public static final String S_showfile = "showfile";
    public static final String S_showmapfile = "showmapfile";
    public static final String S_size = "size";
    public static final String S_source = "source";
    public static final String S_start = "start";
    public static final String S_stats = "stats";
    public static final String S_stop = "stop";
    public static final String S_submit = "submit";
    public static final String S_sun_arch_data_model = "sun.arch.data.model";
    public static final String S_target = "target";
    public static final String S_text = "text";
    public static final String S_title = "title";
    public static final String S_togglemark = "togglemark";
    public static final String S_transient = "transient";
    public static final String S_type = "type";
    public static final String S_value = "value";
    public static final String S_xmlfile = "xmlfile";
    public static final String S_xmlfilewithincludes = "xmlfilewithincludes";
    public static final String S_xmlresplog = "xmlresplog";

    public static final String SPATIALMAP_CONTEXT = "spatialmap";

    // Public static constants
    public static final int PRIV_PUBLIC = 0x0001;
    /**
     * PUBLIC, UNRESTRICTED, RESTRICTED and CHANGE each occupy one bit (1, 2, 4, 8), so a level is
     * a mask and a check takes the form (level & bit) != 0.
     */
    public static final int PRIV_UNRESTRICTED = 0x0002;
    public static final int PRIV_RESTRICTED = 0x0004;
    public static final int PRIV_SENSITIVE = 0x0004;
    public static final int PRIV_CHANGE = 0x0008;
    /**
     * Built with + rather than |. The two agree only because 1 and 2 share no bit, giving 3. With
     * overlapping operands + would carry into a higher bit (4 + 4 = 8, the CHANGE bit) where |
     * would not.
     */
    public static final int PRIV_USER = PRIV_PUBLIC + PRIV_UNRESTRICTED;
    /**
     * Worked: 3 | 4 | 4 = 7, since PRIV_SENSITIVE holds the same value as PRIV_RESTRICTED and |
     * leaves a repeated bit unchanged. This level therefore covers the public, unrestricted and
     * restricted bits.
     */
    public static final int PRIV_ROADMIN = PRIV_USER | PRIV_RESTRICTED | PRIV_SENSITIVE;
    /**
     * 7 + 8 = 15, the four low bits. The sum matches | only because PRIV_ROADMIN does not already
     * contain the 8 bit.
     */
    public static final int PRIV_ADMIN = PRIV_ROADMIN + PRIV_CHANGE;
    /**
     * No bits set, so masking it with any bit yields 0 and every test of the form (level & bit) !=
     * 0 fails.
     */
    public static final int PRIV_NONE = 0;
    /**
     * Every bit is set, so (PRIV_SUPER & m) == m holds for any mask m, including bits beyond the
     * defined ones. Comparing levels numerically would instead rank it below PRIV_NONE, because
     * the value is negative.
     */
    public static final int PRIV_SUPER = 0xFFFFFFFF; // With 2's complement, becomes -1

    /**
     * This is the only constructor and it is private, so no code outside the class can create an
     * instance. Any subclass constructor would have to call it, so no outside class can extend it
     * either.
     */
    private AdminConst() {
    }

}
