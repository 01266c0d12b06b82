/*
 * Lets tests build a real TeamRobot outside a battle by giving it a dynamic proxy as its peer.
 * Each peer call is answered by method name from values, or else with the zero, false or null of
 * its return type. The argument of each single-argument call is kept in calls, so tests can read
 * back what a module asked the robot to do. isTeammate is answered from the teammates set.
 */
package app.surf;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import robocode.TeamRobot;
import robocode.robotinterfaces.peer.ITeamRobotPeer;

/**
 * A peer for a TeamRobot outside a battle: answers with the values set (headings in radians, as a
 * peer gives them) and keeps the last argument of each call.
 */
final class TestPeer implements InvocationHandler {
	final Map<String, Object> values = new HashMap<>();
	final Map<String, Object> calls = new HashMap<>();
	final Set<String> teammates = new HashSet<>();
	final TeamRobot robot = new TeamRobot();

	TestPeer(double x, double y, int others) {
		values.put("getX", x);
		values.put("getY", y);
		values.put("getOthers", others);
		// These defaults are full energy and an 800 by 600 field; a test overrides them with set.
		values.put("getEnergy", 100.0);
		values.put("getBattleFieldWidth", 800.0);
		values.put("getBattleFieldHeight", 600.0);
		values.put("getGunCoolingRate", 0.1);
		values.put("getTime", 0L);
		robot.setPeer((ITeamRobotPeer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ITeamRobotPeer.class}, this));
		// out is given a stream, so code that prints through the robot's out writes to the
		// console.
		robot.out = System.out;
	}

	void set(String name, Object value) {
		values.put(name, value);
	}

	double lastRadians(String call) {
		// Turn calls reach the peer in radians, so the value is shown in degrees. If the call
		// never happened, unboxing the null throws.
		return Math.toDegrees((Double) calls.get(call));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		if (method.getName().equals("isTeammate")) {
			return teammates.contains(args[0]);
		}
		// Only the latest argument is kept, and calls with no arguments or several are not
		// recorded.
		if (args != null && args.length == 1) {
			calls.put(method.getName(), args[0]);
		}
		Object value = values.get(method.getName());
		// A stored value must be the boxed form of the return type, so getTime is set as 28L. An
		// Integer there would fail the proxy's cast.
		if (value != null) {
			return value;
		}
		Class<?> type = method.getReturnType();
		if (type == double.class) {
			return 0.0;
		} else if (type == int.class) {
			return 0;
		} else if (type == long.class) {
			return 0L;
		} else if (type == boolean.class) {
			return false;
		}
		return null;
	}
}
