/*
 * Keeps a fixed-size log of per-tick snapshots, oldest first, taken either from the owning robot
 * or from supplied values. Each record drops the oldest entry once the log is full, derives
 * acceleration from the previous entry only for records exactly one tick apart, and stamps the
 * robot's current time. Getters count back from the newest entry (index 0) and return 0 for
 * indexes older than what is stored.
 */
package app.surf;

import robocode.TeamRobot;

public class StateHistory {
  TeamRobot robot;
  private Snapshot history[];
  int capacity;
  private int count;
  private long lastTime;
  /**
   * Last non-zero velocity, so its sign keeps the direction of travel through stops; it is 0 after
   * construction and 1 after reset.
   */
  public double lastVelocity;
  public long directionChangeTime = 0;

  public StateHistory(TeamRobot robot, int capacity) {
    this.robot = robot;
    this.capacity = capacity;
    this.history = new Snapshot[this.capacity];
    count = 0;
    // -100 keeps the first record from counting as one tick after a previous one, so no
    // acceleration is read from an empty log.
    lastTime = -100;
  }

  public void reset() {
    count = 0;
    lastTime = -100;
    lastVelocity = 1;
  }

  public void recordRobot() {
    // When full, every entry shifts down one slot to drop the oldest.
    if (count == capacity) {
      for (int i = 1; i < capacity; i++) {
        history[i - 1] = history[i];
      }
      count--;
    }
    double acc = 0;
    long elapsed = robot.getTime() - lastTime;
    // Acceleration is the change in speed magnitude, taken only for consecutive ticks: stored
    // velocity 8 then -2 gives (2 - 8) / 1 = -6, and a gap of two or more ticks leaves 0.
    if (elapsed == 1) {
      acc = (Math.abs(robot.getVelocity()) - Math.abs(history[count - 1].velocity)) / elapsed;
    }
    // A sign flip against the last non-zero velocity, or a full stop, restarts the
    // direction-change clock.
    if (robot.getVelocity() * lastVelocity < 0 || robot.getVelocity() == 0) {
      directionChangeTime = robot.getTime();
    }
    if (robot.getVelocity() != 0) lastVelocity = robot.getVelocity();
    history[count] = new Snapshot(robot, lastVelocity, acc);
    // Only recordRobot sets this value; entries from recordValues keep 0, and recordValues leaves
    // directionChangeTime alone.
    history[count].timeSinceDirectionChange = robot.getTime() - directionChangeTime;
    count++;
    lastTime = robot.getTime();
  }

  public void recordValues(double x, double y, double heading, double velocity) {
    if (count == capacity) {
      for (int i = 1; i < capacity; i++) {
        history[i - 1] = history[i];
      }
      count--;
    }
    double acc = 0;
    long elapsed = robot.getTime() - lastTime;
    if (elapsed == 1) {
      acc = (Math.abs(velocity) - Math.abs(history[count - 1].velocity)) / elapsed;
    }
    if (velocity != 0) lastVelocity = velocity;
    history[count] = new Snapshot(x, y, heading, velocity, lastVelocity, acc);
    count++;
    lastTime = robot.getTime();
  }

  public double getX(long index) {
    // With count 5, index 0 reads slot 4, index 4 reads slot 0, and index 5 or more returns 0.
    int i = (int) (count - 1 - index);
    if (i < 0) return 0;
    return history[i].posX;
  }

  public double getY(long index) {
    int i = (int) (count - 1 - index);
    if (i < 0) return 0;
    return history[i].posY;
  }

  public double getHeading(long index) {
    int i = (int) (count - 1 - index);
    if (i < 0) return 0;
    return history[i].heading;
  }

  public double getVelocity(long index) {
    int i = (int) (count - 1 - index);
    if (i < 0) return 0;
    return history[i].velocity;
  }

  public double getLastVelocity(long index) {
    int i = (int) (count - 1 - index);
    if (i < 0) return 0;
    return history[i].lastVelocity;
  }

  public double getAcceleration(long index) {
    int i = (int) (count - 1 - index);
    if (i < 0) return 0;
    return history[i].acceleration;
  }

  public double getTimeSinceDirectionChange(long index) {
    int i = (int) (count - 1 - index);
    if (i < 0) return 0;
    return history[i].timeSinceDirectionChange;
  }

  public void dump() {
    robot.out.println("--- " + count + " ---");
    for (int i = 0; i < count; i++) {
      robot.out.println(
          history[i].posX
              + ", "
              + history[i].posY
              + ": "
              + history[i].velocity
              + ", "
              + history[i].acceleration);
    }
  }

  class Snapshot {
    double posX, posY, heading, velocity, lastVelocity, acceleration, timeSinceDirectionChange;

    public Snapshot(TeamRobot robot, double lastVelocity, double acceleration) {
      posX = robot.getX();
      posY = robot.getY();
      heading = StateHistory.this.robot.getHeading();
      velocity = StateHistory.this.robot.getVelocity();
      this.acceleration = acceleration;
      this.lastVelocity = lastVelocity;
    }

    public Snapshot(
        double x, double y, double heading, double velocity, double lastVelocity,
        double acceleration) {
      posX = x;
      posY = y;
      this.heading = heading;
      this.velocity = velocity;
      this.acceleration = acceleration;
      this.lastVelocity = lastVelocity;
    }
  }
}
