/*
 * Static hub that fans log calls out to every registered Logger. register() opens a logger and
 * stores it under its class name; unregister() closes it and removes it. While enabled is true,
 * each level method (plain, *Formatted or *Object) goes through dispatch() or dispatchFormatted().
 * Those walk the registry and call the matching per-level method on each logger. formatMessage()
 * is the helper loggers use to expand a format and to prefix the thread id and the caller.
 */
package app.log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class Log {

	private static final Logger defaultLogger = new DefaultLogger();
	
	/**
	 * @描述: 日志 标志, 项目是否要这个标志
	 */
	public static boolean enabled;
	public static final int LEVEL_VERBOSE = 2;
	public static final int LEVEL_DEBUG = 3;
	public static final int LEVEL_INFO = 4;
	public static final int LEVEL_WARN = 5;
	public static final int LEVEL_ERROR = 6;
	public static final int LEVEL_ASSERT = 7;
	
	/**
	 * Keyed by the logger's class name, so at most one logger of each class is held; iteration
	 * order follows the HashMap, not registration order.
	 */
	private static HashMap<String, Logger> loggers = new HashMap<String, Logger>();

	
	public static void register(Logger logger) {
		String key = logger.getClass().getName();
		// A second logger of an already registered class is ignored and never opened. open() runs
		// before the put, so dispatch only ever sees loggers that have been opened.
		if (!loggers.containsKey(key)) {
			logger.open();
			loggers.put(key, logger);
		}
	}

	public static String formatMessage(String pattern, Object... values) {
		try {
			String formattedMessage = pattern;
			// A null array leaves the pattern untouched; an empty varargs array is not null, so
			// String.format still runs. A pattern that String.format rejects, such as one with a
			// stray '%', throws, and the catch below turns that into an empty string.
			if (values != null) {
				formattedMessage = String.format(Locale.US, pattern, values);
			}
			Throwable throwable = new Throwable().fillInStackTrace();
			StackTraceElement[] stackTrace = throwable.getStackTrace();
			String caller = "<unknown>";
			// first frame outside this class names the caller
			for (int i = 2; i < stackTrace.length; i++) {
				if (!stackTrace[i].getClassName().equals(Log.class.getName())) {
					String clsName = stackTrace[i].getClassName();
					clsName = clsName.substring(clsName.lastIndexOf('.') + 1);
					clsName = clsName.substring(clsName.lastIndexOf('$') + 1);
					caller = clsName + "." + stackTrace[i].getMethodName();
					break;
				}
			}
			long threadId = Thread.currentThread().getId();
			// The result has the form "[threadId] Class.method: message", for example "[12]
			// Inner.run: x=5".
			return String.format(Locale.US, "[%d] %s: %s", new Object[] { Long.valueOf(threadId),
					caller, formattedMessage });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public static void debugObject(Object sender, String text){
		if (enabled) {
			logObject(Log.LEVEL_DEBUG, sender, text);
		}
	}
	
	public static void debug(String whereAmI, String text){
		if (enabled) {
			dispatch(Log.LEVEL_DEBUG, whereAmI, text);
		}
	}
	
	public static void debugFormatted(String whereAmI, String format, Object... values){
		if (enabled) {
			dispatchFormatted(Log.LEVEL_DEBUG, whereAmI, format, values);
		}
	}

	public static void errorObject(Object sender, String text){
		if (enabled) {
			logObject(Log.LEVEL_ERROR, sender, text);
		}
	}
	
	public static void error(String whereAmI, String text){
		if (enabled) {
			dispatch(Log.LEVEL_ERROR, whereAmI, text);
		}
	}
	
	public static void errorFormatted(String whereAmI, String format, Object... values){
		if (enabled) {
			dispatchFormatted(Log.LEVEL_ERROR, whereAmI, format, values);
		}
	}
	public static void infoObject(Object sender, String text){
		if (enabled) {
			logObject(Log.LEVEL_INFO, sender, text);
		}
	}
	
	public static void info(String whereAmI, String text){
		if (enabled) {
			dispatch(Log.LEVEL_INFO, whereAmI, text);
		}
	}
	
	public static void i(String whereAmI, String text){
		info(whereAmI, text);
	}

	public static void print(String whereAmI, String text){
		info(whereAmI, text);
	}

	public static void e(String whereAmI, String text){
		error(whereAmI, text);
	}

	public static void infoFormatted(String whereAmI, String format, Object... values){
		if (enabled) {
			dispatchFormatted(Log.LEVEL_INFO, whereAmI, format, values);
		}
	}
	
	/**
	 * Uses the last dot-separated part of the sender's class name as whereAmI: a.b.Player gives
	 * Player, while a nested class keeps its '$', as in Outer$Inner. The sender must not be null.
	 */
	private static void logObject(int level,Object sender, String text){
		String[] names = sender.getClass().getName().split("\\.");
		dispatch(level, names[names.length-1], text);
	}
	
	private static void dispatch(int level, String whereAmI, String text) {
		// log() has no enabled check of its own and relies on this one.
		if(enabled){
		Iterator<Map.Entry<String, Logger>> it = loggers.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Logger> pairs = it.next();
			Logger target = pairs.getValue();
			if (target != null) {
				routeToLogger(target, level, whereAmI, text);
			}
		}
		}
	}

	private static void dispatchFormatted(int level, String whereAmI,
			String format, Object... values) {
		if(enabled){
		Iterator<Map.Entry<String, Logger>> it = loggers.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,Logger> pairs = it.next();
			Logger target = pairs.getValue();
			if (target != null) {
				routeFormattedToLogger(target, level, whereAmI, format, values);
			}
		}
		}
	}

	private static void routeToLogger(Logger logger, int level,
			String whereAmI, String text) {
		// LEVEL_ASSERT and unknown levels match no case, so nothing is sent to the logger.
		switch (level) {
		case Log.LEVEL_VERBOSE:
			logger.v(whereAmI, text);
			break;
		case Log.LEVEL_DEBUG:
			logger.d(whereAmI, text);
			break;
		case Log.LEVEL_INFO:
			logger.i(whereAmI, text);
			break;
		case Log.LEVEL_WARN:
			logger.w(whereAmI, text);
			break;
		case Log.LEVEL_ERROR:
			logger.e(whereAmI, text);
			break;
		}
	}

	private static void routeFormattedToLogger(Logger logger, int level,
			String whereAmI, String format, Object... values) {
		switch (level) {
		case Log.LEVEL_VERBOSE:
			logger.verboseFormatted(whereAmI, format, values);
			break;
		case Log.LEVEL_DEBUG:
			logger.debugFormatted(whereAmI, format, values);
			break;
		case Log.LEVEL_INFO:
			logger.infoFormatted(whereAmI, format, values);
			break;
		case Log.LEVEL_WARN:
			logger.warnFormatted(whereAmI, format, values);
			break;
		case Log.LEVEL_ERROR:
			logger.errorFormatted(whereAmI, format, values);
			break;
		}
	}

	public static void log(int level, String whereAmI, String text) {
		dispatch(level, whereAmI, text);

	}
	
	/**
	 * Matches by class name, as register() does; the close() of the argument is called and then
	 * the entry for its class is removed. A logger whose class is not registered is left
	 * untouched.
	 */
	public static void unregister(Logger logger){
		String key = logger.getClass().getName();
		if (loggers.containsKey(key)) {
			logger.close();
			loggers.remove(key);
		}
	}

	public static void verboseObject(Object sender, String text){
		if (enabled) {
			logObject(Log.LEVEL_VERBOSE, sender, text);
		}
	}
	
	public static void verbose(String whereAmI, String text){
		if (enabled) {
			dispatch(Log.LEVEL_VERBOSE, whereAmI, text);
		}
	}
	
	public static void verboseFormatted(String whereAmI, String format, Object... values){
		if (enabled) {
			dispatchFormatted(Log.LEVEL_VERBOSE, whereAmI, format, values);
		}
	}
	public static void warnObject(Object sender, String text){
		if (enabled) {
			logObject(Log.LEVEL_WARN, sender, text);
		}
	}
	
	public static void warn(String whereAmI, String text){
		if (enabled) {
			dispatch(Log.LEVEL_WARN, whereAmI, text);
		}
	}
	
	public static void warnFormatted(String whereAmI, String format, Object... values){
		if (enabled) {
			dispatchFormatted(Log.LEVEL_WARN, whereAmI, format, values);
		}
	}
	
}
