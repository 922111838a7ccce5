package backend;

import java.util.Map;

/** The stand-in backend's Logistics methods (see StandInServer). */
class LogisticsMethods {
	static void register(Map<String, StandInServer.Method> methods) {
	}
}
