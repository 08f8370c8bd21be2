/*
 * Static logging facade that forwards info, error and warning calls to one shared LogSink, which
 * starts as DefaultLogSink and can be replaced through the public logger field.
 */
package unnamed;

public abstract class Log2 {
    public static LogSink logger;
    static {
        logger=new DefaultLogSink();
    }


    public static void logInfo(String info){
        logger.info(info);
    }

    public static void logError(String error, Throwable throwable){
        logger.error(error,throwable);
    }

    public static void logWarn(String warn){
        logger.warn(warn);
    }

    public static void logWarnWithThrowable(String warn, Throwable throwable){
        logger.warnWithThrowable(warn,throwable);
    }
}
