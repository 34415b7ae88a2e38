package weaver.monitor.robot.upgrade;

import java.nio.file.Path;

import weaver.monitor.rule.backup.BackupTestDb;

/**
 * The robot home of the shared test environment (the robot reads its home and robot.properties
 * once per JVM).
 */
final class RobotTestHome {

    static final String SALT = BackupTestDb.ROBOT_SALT;
    static int port;

    private RobotTestHome() {
    }

    static synchronized Path init() throws Exception {
        BackupTestDb.init();
        port = BackupTestDb.robotPort;
        return BackupTestDb.robotHome;
    }
}
