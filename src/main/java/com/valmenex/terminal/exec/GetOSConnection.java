package com.valmenex.terminal.exec;

/**
 * Exec command that prints the uname result and, on Linux, the release file contents as well.
 */
public class GetOSConnection extends ExecConnection {

    /**
     * HISTFILE is cleared first so the command is not kept in shell history.
     */
    private static final String SCRIPT =
        "HISTFILE=;" +
        "SA_OS_TYPE=\"Linux\"\n" +
        "REAL_OS_NAME=`uname`\n" +
        "if [ \"$REAL_OS_NAME\" != \"$SA_OS_TYPE\" ] ;\n" +
        "then\n" +
            "\techo `uname` \n" +
        "else\n" +
        "DISTRIB_ID=\\\"`cat /etc/*release`\\\"\n" +
            "\techo $REAL_OS_NAME;\n" +
            "\techo $DISTRIB_ID;\n" +
        "fi;\n" +
        "exit;\n" +
        "";

    public GetOSConnection(){
        super(SCRIPT);
    }
}
