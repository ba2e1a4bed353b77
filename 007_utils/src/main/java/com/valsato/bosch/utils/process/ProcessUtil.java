package com.valsato.bosch.utils.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessUtil.class);

    /**
     * Runs the command and waits at most timeout milliseconds. On timeout it returns exit code
     * -1000 with whatever output was already buffered.
     */
    public Execution execute(long timeout, String... command) throws IOException {

        try {
            String logInfo = String.format("Execute: '%s' with timeout of '%d' ms", (Object) command, timeout);
            LOGGER.info(logInfo);

            // Build process from command
            Process process = new ProcessBuilder(command).start();

            // Wait for the process to end
            if (process.waitFor(timeout, TimeUnit.MILLISECONDS)) {

                // Combine results
                Execution execution = new Execution(process.exitValue(),
                        IOUtils.toString(process.getInputStream()),
                        IOUtils.toString(process.getErrorStream())
                );

                // Logging
                logInfo = String.format("Executed with result: '%s'", execution.toString());
                LOGGER.info(logInfo);
                return execution;

            } else {
                LOGGER.info("Timeout in execution");
                // The process may still be running, so only bytes already available are read.
                // Reading to end of stream could block.
                int outAvailable = process.getInputStream().available();
                byte[] outBuffer = new byte[outAvailable];
                IOUtils.read(process.getInputStream(), outBuffer, 0, outAvailable);

                int errAvailable = process.getErrorStream().available();
                byte[] errBuffer = new byte[errAvailable];
                IOUtils.read(process.getErrorStream(), errBuffer, 0, errAvailable);

                return new Execution(-1000, IOUtils.toString(outBuffer, "UTF-8"), IOUtils.toString(errBuffer, "UTF-8"));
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
        }
    }


    /**
     * outConsumer gets the error stream, not standard output, and runs on this thread before the
     * wait. The returned Execution holds only the exit code.
     */
    public Execution execute(Consumer<InputStream> outConsumer, String... command)  throws InterruptedException, IOException{
        Process process = null;
        try {
            LOGGER.trace("Execute: '{}'", (Object[]) command);
            // Build process from command
            process = new ProcessBuilder(command).start();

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
