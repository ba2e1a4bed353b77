package com.valsato.bosch.utils.process;

/**
 * Result of a command execution: its exit code and what it wrote to standard output and error.
 */
public class Execution {

    private final int exitCode;
    private final String out;
    private final String err;

    public Execution(final int exitCode, final String out, final String err) {
        this.exitCode = exitCode;
        this.out = out;
        this.err = err;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getOut() {
        return out;
    }

    public String getErr() {
        return err;
    }

    @Override
    public String toString() {
        return "exitCode=" + this.exitCode +
                ", out='" + out + '\'' +
                ", err='" + err + '\'';
    }
}
