package backend;

import java.util.Map;

/** The stand-in backend's User methods (see StandInServer). */
class UserMethods {
	static void register(Map<String, StandInServer.Method> methods) {
	}
}
