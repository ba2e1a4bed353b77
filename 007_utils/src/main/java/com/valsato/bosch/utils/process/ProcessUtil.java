package com.valsato.bosch.utils.process;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessUtil.class);

    /**
     * Runs the command and waits at most timeout milliseconds. Its output goes to temporary files
     * while it runs, so a full pipe cannot stall it. On timeout the process is destroyed, and exit
     * code -1000 comes with whatever output it had written.
     */
    public Execution execute(long timeout, String... command) throws IOException {

        File outFile = File.createTempFile("process", ".out");
        File errFile = File.createTempFile("process", ".err");
        try {
            String logInfo = String.format("Execute: '%s' with timeout of '%d' ms", (Object) command, timeout);
            LOGGER.info(logInfo);

            // Build process from command
            Process process = new ProcessBuilder(command).redirectOutput(outFile).redirectError(errFile).start();

            // Wait for the process to end
            if (process.waitFor(timeout, TimeUnit.MILLISECONDS)) {

                // Combine results
                Execution execution = new Execution(process.exitValue(),
                        FileUtils.readFileToString(outFile, Charset.defaultCharset()),
                        FileUtils.readFileToString(errFile, Charset.defaultCharset())
                );

                // Logging
                logInfo = String.format("Executed with result: '%s'", execution.toString());
                LOGGER.info(logInfo);
                return execution;

            } else {
                LOGGER.info("Timeout in execution");
                process.destroy();
                return new Execution(-1000, FileUtils.readFileToString(outFile, "UTF-8"), FileUtils.readFileToString(errFile, "UTF-8"));
            }

        } catch (InterruptedException ex) {
            LOGGER.warn("Thread interrupted during execution.");
            // Restores the interrupt flag before rethrowing as an unchecked exception, so callers
            // can still detect the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Thread was interrupted");
        } catch (IOException ex) {
            LOGGER.error("Execution failed", ex);
            throw ex;
        } finally {
            outFile.delete();
            errFile.delete();
        }
    }


    /**
     * outConsumer gets the error stream, not standard output, and runs on this thread before the
     * wait. Standard output is discarded, so it cannot fill up and stall the process. The returned
     * Execution holds only the exit code.
     */
    public Execution execute(Consumer<InputStream> outConsumer, String... command)  throws InterruptedException, IOException{
        Process process = null;
        try {
            LOGGER.trace("Execute: '{}'", (Object[]) command);
            // Build process from command
            process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();

            outConsumer.accept(process.getErrorStream());
            process.waitFor();

            return new Execution(process.exitValue(),"","");
        } catch (InterruptedException ex) {
            LOGGER.warn("Thread interrupted during execution");
            // process is set here because only waitFor throws InterruptedException. Writing 'q' to
            // its input asks it to quit. It is not destroyed.
            if(process.isAlive()){
                LOGGER.info("Thread interrupted, quit process...");
                OutputStream os = process.getOutputStream();
                os.write('q');
                os.flush();
            }
            throw ex;
        } catch (IOException ex){
            LOGGER.error("Execution failed", ex);
            throw ex;
        }
    }
}
