/*
 * Holds one role: its name, the label of its password configuration entry, and a privilege bitmask
 * that hasPrivilege tests against.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

public class RoleDefinition {

    private final String name;
    private final String passwdConfLabel;
    private final int privilegebits;


    public RoleDefinition(String name, String pwdconf, int bits) {
        // These asserts run only when assertions are enabled; otherwise null arguments are stored
        // as given.
        assert name!=null:"Null parameter not allowed";
        assert pwdconf!=null:"Null parameter not allowed";
        this.name=name;
        passwdConfLabel=pwdconf;
        privilegebits = bits;
    }

    /**
     * Returns true only when every bit of commandprivilege is set in the mask. For example, mask 6
     * holds privilege 4 (6&4=4) but not privilege 5 (6&5=4, which is not 5), and privilege 0 is
     * held by every role.
     */
    public boolean hasPrivilege(int commandprivilege) {
        return (privilegebits & commandprivilege) == commandprivilege;
    }


    public String getName() {
        return name;
    }


    public String getPasswdConfLabel() {
        return passwdConfLabel;
    }


    public int getPrivilegeBits() {
        return privilegebits;
    }


}
