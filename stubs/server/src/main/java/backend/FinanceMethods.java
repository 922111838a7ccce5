package backend;

import java.util.Map;

/** The stand-in backend's Finance methods (see StandInServer). */
class FinanceMethods {
	static void register(Map<String, StandInServer.Method> methods) {
	}
}
